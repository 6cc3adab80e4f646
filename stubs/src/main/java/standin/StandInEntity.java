// Stand-in for the Paper server (the host this plug-in runs on), not the real server.
package standin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

/** An entity that stands in its location's world from the moment it is made. */
public class StandInEntity implements Entity {

    private final EntityType type;
    private final UUID uuid = UUID.randomUUID();
    private final Set<String> tags;
    private final Location location;

    public StandInEntity(EntityType type, Location location, String... tags) {
        this.type = type;
        this.location = location;
        this.tags = new HashSet<>(List.of(tags));
        ((StandInWorld) location.getWorld()).entities.put(uuid, this);
    }

    @Override
    public EntityType getType() { return type; }

    @Override
    public Set<String> getScoreboardTags() { return tags; }

    @Override
    public UUID getUniqueId() { return uuid; }

    @Override
    public Location getLocation() { return location.clone(); }

    @Override
    public World getWorld() { return location.getWorld(); }
}
