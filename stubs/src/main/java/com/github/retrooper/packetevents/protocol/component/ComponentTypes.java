// Stand-in for the PacketEvents API, for running the plug-in without PacketEvents.
package com.github.retrooper.packetevents.protocol.component;

import com.github.retrooper.packetevents.protocol.component.builtin.item.ItemLore;
import com.github.retrooper.packetevents.protocol.component.builtin.item.ItemModel;
import com.github.retrooper.packetevents.protocol.nbt.NBTCompound;

/**
 * Defines only three component types, unlike PacketEvents, which defines many more.
 */
public final class ComponentTypes {

    public static final ComponentType<NBTCompound> CUSTOM_DATA = new ComponentType<>() {};
    public static final ComponentType<ItemModel> ITEM_MODEL = new ComponentType<>() {};
    public static final ComponentType<ItemLore> LORE = new ComponentType<>() {};

    private ComponentTypes() {}
}
