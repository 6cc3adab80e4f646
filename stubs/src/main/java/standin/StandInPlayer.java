// Stand-in for the Paper server (the host this plug-in runs on), not the real server.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

/** A player; what reached its client can be read from its fields. */
public class StandInPlayer extends StandInEntity implements Player {

    private final String name;
    public boolean op;
    public final Set<String> permissions = new HashSet<>();
    public final Set<Chunk> sentChunks = new HashSet<>();
    /** The fake blocks sent to this player, by "x,y,z". */
    public final Map<String, BlockData> fakeBlocks = new LinkedHashMap<>();
    public final List<Sound> sounds = new ArrayList<>();
    public final List<String> messages = new ArrayList<>();
    private final Map<Advancement, AdvancementProgress> progress = new HashMap<>();

    public StandInPlayer(String name, Location location) {
        super(EntityType.PLAYER, location);
        this.name = name;
    }

    @Override
    public String getName() { return name; }

    @Override
    public void sendMessage(String message) { messages.add(message); }

    @Override
    public boolean hasPermission(String permission) { return op || permissions.contains(permission); }

    @Override
    public void sendBlockChange(Location location, BlockData data) {
        fakeBlocks.put(location.getBlockX() + "," + location.getBlockY() + "," + location.getBlockZ(), data);
    }

    /**
     * Reports whatever is in sentChunks; Paper reports the chunks the server has actually sent to
     * this client.
     */
    @Override
    public Set<Chunk> getSentChunks() { return Set.copyOf(sentChunks); }

    /**
     * Always true here, even for a player removed from the server's list.
     */
    @Override
    public boolean isOnline() { return true; }

    /**
     * Records only the sound; the location, volume and pitch are dropped.
     */
    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) { sounds.add(sound); }

    @Override
    public AdvancementProgress getAdvancementProgress(Advancement advancement) {
        return progress.computeIfAbsent(advancement, a -> new Progress(new HashSet<>()));
    }

    private record Progress(Set<String> awarded) implements AdvancementProgress {

        @Override
        public Set<String> getAwardedCriteria() { return Set.copyOf(awarded); }

        /**
         * Any name is awarded here; Bukkit returns false for a criterion the advancement does not
         * have.
         */
        @Override
        public boolean awardCriteria(String criteria) { return awarded.add(criteria); }

        @Override
        public boolean revokeCriteria(String criteria) { return awarded.remove(criteria); }
    }
}
