// Stand-in for the PacketEvents API, for running the plug-in without PacketEvents.
package com.github.retrooper.packetevents.protocol.component.builtin.item;

import com.github.retrooper.packetevents.resources.ResourceLocation;

public class ItemModel {

    private final ResourceLocation modelLocation;

    public ItemModel(ResourceLocation modelLocation) {
        this.modelLocation = modelLocation;
    }

    public ResourceLocation getModelLocation() { return modelLocation; }
}
