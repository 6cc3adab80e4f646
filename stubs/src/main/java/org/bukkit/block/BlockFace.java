// Stand-in for the Paper server API, for running the plug-in without Paper.
package org.bukkit.block;

public enum BlockFace { NORTH, EAST, SOUTH, WEST, UP, DOWN }
