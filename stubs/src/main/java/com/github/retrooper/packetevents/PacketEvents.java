// Stand-in for the PacketEvents API, for running the plug-in without PacketEvents.
package com.github.retrooper.packetevents;

public final class PacketEvents {

    private static PacketEventsAPI api = new PacketEventsAPI();

    private PacketEvents() {}

    public static PacketEventsAPI getAPI() { return api; }

    public static void setAPI(PacketEventsAPI api) { PacketEvents.api = api; }
}
