// Stand-in for the PacketEvents API, for running the plug-in without PacketEvents.
package com.github.retrooper.packetevents.protocol.packettype;

public final class PacketType {

    private PacketType() {}

    public static final class Play {

        private Play() {}

        public enum Server { WINDOW_ITEMS, SET_SLOT, SOUND_EFFECT }
    }
}
