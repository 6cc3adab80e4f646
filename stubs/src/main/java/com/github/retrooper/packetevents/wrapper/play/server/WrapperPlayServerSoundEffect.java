// Stand-in for the PacketEvents API, for running the plug-in without PacketEvents.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.sound.Sound;

public class WrapperPlayServerSoundEffect {

    private final Sound sound;

    public WrapperPlayServerSoundEffect(Sound sound) {
        this.sound = sound;
    }

    /** Reads the event's packet; this wrapper then stands for it. */
    public WrapperPlayServerSoundEffect(PacketSendEvent event) {
        this(event.<WrapperPlayServerSoundEffect>getLastUsedWrapper().sound);
        event.setLastUsedWrapper(this);
    }

    public Sound getSound() { return sound; }
}
