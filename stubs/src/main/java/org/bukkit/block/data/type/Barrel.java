// Stand-in for the Paper server API, for running the plug-in without Paper.
package org.bukkit.block.data.type;

import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

public interface Barrel extends BlockData {
    BlockFace getFacing();
}
