// Stand-in for the Paper server API, for running the plug-in without Paper.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.UUID;
import java.util.function.Predicate;

import net.kyori.adventure.key.Keyed;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

/**
 * Declares only a handful of Bukkit's World methods.
 */
public interface World extends Keyed {
    Block getBlockAt(int x, int y, int z);
    Chunk getChunkAt(int x, int z);
    Entity getEntity(UUID uuid);
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z,
                                         Predicate<? super Entity> filter);
    String getName();
    File getWorldFolder();
}
