// Stand-in for the Paper server API, for running the plug-in without Paper.
package org.bukkit.entity;

import java.util.Set;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;

/**
 * Declares only a few of Paper's Player methods.
 */
public interface Player extends Entity, CommandSender {
    String getName();
    void sendBlockChange(Location location, BlockData data);
    Set<Chunk> getSentChunks();
    boolean isOnline();
    void playSound(Location location, Sound sound, float volume, float pitch);
    AdvancementProgress getAdvancementProgress(Advancement advancement);
}
