// Stand-in for the Paper server API, for running the plug-in without Paper.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

/**
 * Has no replaced block state, clicked block, hand or build flag, unlike Bukkit's BlockPlaceEvent.
 */
public class BlockPlaceEvent extends BlockEvent implements Cancellable {

    private final ItemStack itemInHand;
    private boolean cancelled;

    public BlockPlaceEvent(Block placed, ItemStack itemInHand, Player player) {
        super(placed, player);
        this.itemInHand = itemInHand;
    }

    public ItemStack getItemInHand() { return itemInHand; }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
