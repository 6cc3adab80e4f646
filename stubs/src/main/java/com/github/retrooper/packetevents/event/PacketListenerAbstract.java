// Stand-in for the PacketEvents API, for running the plug-in without PacketEvents.
package com.github.retrooper.packetevents.event;

public abstract class PacketListenerAbstract {

    private final PacketListenerPriority priority;

    protected PacketListenerAbstract(PacketListenerPriority priority) {
        this.priority = priority;
    }

    public PacketListenerPriority getPriority() { return priority; }

    public void onPacketSend(PacketSendEvent event) {}
}
