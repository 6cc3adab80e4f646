// Stand-in for the PacketEvents API, for running the plug-in without PacketEvents.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.item.ItemStack;

import java.util.List;

public class WrapperPlayServerWindowItems {

    private List<ItemStack> items;

    public WrapperPlayServerWindowItems(List<ItemStack> items) {
        this.items = items;
    }

    /** Reads the event's packet; this wrapper then stands for it. */
    public WrapperPlayServerWindowItems(PacketSendEvent event) {
        this(event.<WrapperPlayServerWindowItems>getLastUsedWrapper().items);
        event.setLastUsedWrapper(this);
    }

    public List<ItemStack> getItems() { return items; }
    public void setItems(List<ItemStack> items) { this.items = items; }
}
