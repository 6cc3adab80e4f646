// Stand-in for the PacketEvents API, for running the plug-in without PacketEvents.
package com.github.retrooper.packetevents.protocol.component;

/** An item component type whose values are of type T. */
public interface ComponentType<T> {}
