// Stand-in for the PacketEvents API, for running the plug-in without PacketEvents.
package com.github.retrooper.packetevents.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Keeps the registered listeners and passes each packet event through them by priority. */
public final class EventManager {

    private final List<PacketListenerAbstract> listeners = new ArrayList<>();

    public PacketListenerAbstract registerListener(PacketListenerAbstract listener) {
        listeners.add(listener);
        listeners.sort(Comparator.comparing(PacketListenerAbstract::getPriority));
        return listener;
    }

    public void unregisterListener(PacketListenerAbstract listener) {
        listeners.remove(listener);
    }

    public void callEvent(PacketSendEvent event) {
        for (PacketListenerAbstract listener : List.copyOf(listeners)) listener.onPacketSend(event);
    }
}
