// Stand-in for the Paper server (the host this plug-in runs on), not the real server.
package standin;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.kyori.adventure.key.Key;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;

public class StandInWorld implements World {

    private final String name;
    private final File folder;
    private final Key key;
    /** Block data by "x,y,z". */
    final Map<String, BlockData> blocks = new LinkedHashMap<>();
    final Map<UUID, Entity> entities = new LinkedHashMap<>();

    public StandInWorld(String name, File folder, Key key) {
        this.name = name;
        this.folder = folder;
        this.key = key;
        folder.mkdirs();
    }

    @Override
    public Key key() { return key; }

    @Override
    public String getName() { return name; }

    @Override
    public File getWorldFolder() { return folder; }

    @Override
    public Block getBlockAt(int x, int y, int z) { return new StandInBlock(this, x, y, z); }

    @Override
    public Chunk getChunkAt(int x, int z) { return new StandInChunk(this, x, z); }

    @Override
    public Entity getEntity(UUID uuid) { return entities.get(uuid); }

    /** The entities within x, y and z of the location that pass the filter. */
    @Override
    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z,
                                                Predicate<? super Entity> filter) {
        return entities.values().stream().filter(e -> {
            Location l = e.getLocation();
            // Compares entity positions only; Bukkit tests bounding boxes, so a large entity just
            // outside these bounds can still count there. A null filter, which Bukkit accepts as
            // matching all, throws here.
            return Math.abs(l.getX() - location.getX()) <= x && Math.abs(l.getY() - location.getY()) <= y
                    && Math.abs(l.getZ() - location.getZ()) <= z && filter.test(e);
        }).toList();
    }
}
