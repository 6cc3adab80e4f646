// Stand-in for the Paper server API, for running the plug-in without Paper.
package org.bukkit.entity;

import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    EntityType getType();
    Set<String> getScoreboardTags();
    UUID getUniqueId();
    Location getLocation();
    World getWorld();
}
