// Stand-in for the Paper server API, for running the plug-in without Paper.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND }
