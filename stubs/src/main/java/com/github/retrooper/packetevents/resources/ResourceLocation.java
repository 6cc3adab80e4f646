// Stand-in for the PacketEvents API, for running the plug-in without PacketEvents.
package com.github.retrooper.packetevents.resources;

public final class ResourceLocation {

    private final String namespace;
    private final String key;

    /** "namespace:key", or "key" in the minecraft namespace. */
    public ResourceLocation(String location) {
        int colon = location.indexOf(':');
        this.namespace = colon < 0 ? "minecraft" : location.substring(0, colon);
        this.key = location.substring(colon + 1);
    }

    public String getKey() { return key; }

    @Override
    public String toString() { return namespace + ":" + key; }
}
