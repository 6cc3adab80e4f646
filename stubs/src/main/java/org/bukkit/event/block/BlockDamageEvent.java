// Stand-in for the Paper server API, for running the plug-in without Paper.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public class BlockDamageEvent extends BlockEvent {

    public BlockDamageEvent(Player player, Block block) {
        super(block, player);
    }
}
