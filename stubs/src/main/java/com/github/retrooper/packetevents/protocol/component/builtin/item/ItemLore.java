// Stand-in for the PacketEvents API, for running the plug-in without PacketEvents.
package com.github.retrooper.packetevents.protocol.component.builtin.item;

import java.util.List;

import net.kyori.adventure.text.Component;

public class ItemLore {

    private final List<Component> lines;

    public ItemLore(List<Component> lines) {
        this.lines = lines;
    }

    public List<Component> getLines() { return lines; }
}
