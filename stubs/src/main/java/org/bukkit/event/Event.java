// Stand-in for the Paper server API, for running the plug-in without Paper.
package org.bukkit.event;

public abstract class Event {}
