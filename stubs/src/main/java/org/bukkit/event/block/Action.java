// Stand-in for the Paper server API, for running the plug-in without Paper.
package org.bukkit.event.block;

public enum Action { LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK }
