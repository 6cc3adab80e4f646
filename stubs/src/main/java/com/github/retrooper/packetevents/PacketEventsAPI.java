// Stand-in for the PacketEvents API, for running the plug-in without PacketEvents.
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.EventManager;

public class PacketEventsAPI {

    private final EventManager eventManager = new EventManager();

    public EventManager getEventManager() { return eventManager; }
}
