// Stand-in for the PacketEvents API, for running the plug-in without PacketEvents.
package com.github.retrooper.packetevents.protocol.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public final class NBTCompound extends NBT {

    private final Map<String, NBT> tags = new LinkedHashMap<>();

    public NBT getTagOrNull(String name) { return tags.get(name); }

    public NBTCompound getCompoundTagOrNull(String name) {
        return tags.get(name) instanceof NBTCompound compound ? compound : null;
    }

    public void setTag(String name, NBT tag) { tags.put(name, tag); }
}
