// Stand-in for the Paper server API, for running the plug-in without Paper.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    Material getType();
    int getX();
    int getY();
    int getZ();
    World getWorld();
    Location getLocation();
    BlockData getBlockData();
    void setBlockData(BlockData data);
}
