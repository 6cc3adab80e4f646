// Stand-in for the PacketEvents API, for running the plug-in without PacketEvents.
package com.github.retrooper.packetevents.protocol.item.type;

import com.github.retrooper.packetevents.resources.ResourceLocation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A part of Minecraft's item registry: the types named here exist, no others. */
public final class ItemTypes {

    private static final Map<String, ItemType> BY_NAME = new HashMap<>();

    public static final ItemType AIR = define("air");
    public static final ItemType COOKED_COD = define("cooked_cod");

    static {
        List.of("barrel", "player_head", "compass", "ender_pearl", "map", "paper", "name_tag",
                "barrier", "arrow", "lodestone", "stone").forEach(ItemTypes::define);
    }

    private ItemTypes() {}

    private static ItemType define(String key) {
        ResourceLocation name = new ResourceLocation(key);
        ItemType type = () -> name;
        BY_NAME.put(name.toString(), type);
        return type;
    }

    /** The type of "key" or "namespace:key"; null when no such item type exists. */
    public static ItemType getByName(String name) {
        return BY_NAME.get(new ResourceLocation(name).toString());
    }
}
