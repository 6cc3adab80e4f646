// Stand-in for the PacketEvents API, for running the plug-in without PacketEvents.
package com.github.retrooper.packetevents.protocol.nbt;

public final class NBTByte extends NBT {

    private final byte value;

    public NBTByte(byte value) {
        this.value = value;
    }

    public byte getAsByte() { return value; }
}
