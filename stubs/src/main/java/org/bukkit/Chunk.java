// Stand-in for the Paper server API, for running the plug-in without Paper.
package org.bukkit;

public interface Chunk {
    int getX();
    int getZ();
    World getWorld();
}
