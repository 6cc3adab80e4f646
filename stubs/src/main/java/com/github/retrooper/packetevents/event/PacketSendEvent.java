// Stand-in for the PacketEvents API, for running the plug-in without PacketEvents.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;

/**
 * A packet on its way to a player. The packet is held as the wrapper that last read it: a
 * listener's wrapper made from this event takes its place, so changes to it are what is sent.
 */
public class PacketSendEvent {

    private final PacketType.Play.Server packetType;
    private final Object player;
    private Object lastUsedWrapper;
    private boolean cancelled;
    private boolean reEncode;

    public PacketSendEvent(PacketType.Play.Server packetType, Object player, Object packet) {
        this.packetType = packetType;
        this.player = player;
        this.lastUsedWrapper = packet;
    }

    public PacketType.Play.Server getPacketType() { return packetType; }

    @SuppressWarnings("unchecked")
    public <T> T getPlayer() { return (T) player; }

    @SuppressWarnings("unchecked")
    public <T> T getLastUsedWrapper() { return (T) lastUsedWrapper; }

    public void setLastUsedWrapper(Object wrapper) { this.lastUsedWrapper = wrapper; }

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }

    public boolean needsReEncode() { return reEncode; }
    public void markForReEncode(boolean reEncode) { this.reEncode = reEncode; }
}
