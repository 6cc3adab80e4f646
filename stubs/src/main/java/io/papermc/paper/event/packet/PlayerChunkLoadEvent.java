// Stand-in for the Paper server API, for running the plug-in without Paper.
package io.papermc.paper.event.packet;

import org.bukkit.Chunk;
import org.bukkit.entity.Player;
import org.bukkit.event.world.ChunkEvent;

/** Fired once a player's client has been sent a chunk. */
public class PlayerChunkLoadEvent extends ChunkEvent {

    private final Player player;

    public PlayerChunkLoadEvent(Chunk chunk, Player player) {
        super(chunk);
        this.player = player;
    }

    public Player getPlayer() { return player; }
}
