// Stand-in for the PacketEvents API, for running the plug-in without PacketEvents.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.item.ItemStack;

public class WrapperPlayServerSetSlot {

    private final int slot;
    private ItemStack item;

    public WrapperPlayServerSetSlot(int slot, ItemStack item) {
        this.slot = slot;
        this.item = item;
    }

    /** Reads the event's packet; this wrapper then stands for it. */
    public WrapperPlayServerSetSlot(PacketSendEvent event) {
        this(event.<WrapperPlayServerSetSlot>getLastUsedWrapper().slot, event.<WrapperPlayServerSetSlot>getLastUsedWrapper().item);
        event.setLastUsedWrapper(this);
    }

    public int getSlot() { return slot; }
    public ItemStack getItem() { return item; }
    public void setItem(ItemStack item) { this.item = item; }
}
