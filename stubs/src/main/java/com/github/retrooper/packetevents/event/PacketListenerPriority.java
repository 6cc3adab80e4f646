// Stand-in for the PacketEvents API, for running the plug-in without PacketEvents.
package com.github.retrooper.packetevents.event;

public enum PacketListenerPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
