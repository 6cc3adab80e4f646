package com.talvaren.sync.listener;

import com.talvaren.sync.TalvaRenCompanionPlugin;
import com.talvaren.sync.waystone.WaystoneEntry;

import io.papermc.paper.event.packet.PlayerChunkLoadEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Marker;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.event.world.EntitiesUnloadEvent;
import org.geysermc.floodgate.api.FloodgateApi;

/**
 * Watches chunk load/unload events and pushes waystone block visuals
 * to Bedrock players via per-player client-side block packets.
 *
 * Also handles marker lifecycle:
 *   EntitiesLoadEvent / EntitiesUnloadEvent track which waystones are
 *   in loaded chunks. PlayerChunkLoadEvent -- Paper-specific -- fires only
 *   after the player's client has actually received the chunk data, so the
 *   visual packets land on a valid chunk.
 */
public final class VisualListener implements Listener {

    // Chunk key -> list of marker entity UUIDs in that chunk
    private final Map<String, List<UUID>> waystonesByChunk = new ConcurrentHashMap<>();
    private final TalvaRenCompanionPlugin plugin;

    public VisualListener(TalvaRenCompanionPlugin plugin) {
        this.plugin = plugin;
    }

    // ── Marker lifecycle tracking ─────────────────────────────────────────────
    // EntitiesLoadEvent / EntitiesUnloadEvent are used to track waystone marker
    // entities as their chunks enter and leave server-side memory. These do NOT
    // drive Bedrock visual sends -- PlayerChunkLoadEvent does that (see below).

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntitiesLoad(EntitiesLoadEvent event) {
        for (Entity entity : event.getEntities()) {
            if (entity.getType() != EntityType.MARKER) continue;
            if (!entity.getScoreboardTags().contains(WaystoneEntry.CONTROLLER_TAG)) continue;

            String key = chunkKey(event.getChunk());
            waystonesByChunk.computeIfAbsent(key, k -> new ArrayList<>())
                    .add(entity.getUniqueId());

            if (plugin.isLogChunkTracking()) {
                plugin.getLogger().info(String.format(
                        "[EntitiesLoad] Waystone chunk tracked — chunk (%d, %d) in '%s' | entity %s",
                        event.getChunk().getX(), event.getChunk().getZ(),
                        event.getChunk().getWorld().getName(), entity.getUniqueId()));
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntitiesUnload(EntitiesUnloadEvent event) {
        for (Entity entity : event.getEntities()) {
            if (entity.getType() != EntityType.MARKER) continue;
            if (!entity.getScoreboardTags().contains(WaystoneEntry.CONTROLLER_TAG)) continue;

            String key = chunkKey(event.getChunk());
            List<UUID> ids = waystonesByChunk.get(key);
            if (ids != null) {
                ids.remove(entity.getUniqueId());
                if (ids.isEmpty()) waystonesByChunk.remove(key);
            }

            if (plugin.isLogChunkTracking()) {
                plugin.getLogger().info(String.format(
                        "[EntitiesUnload] Waystone chunk untracked — chunk (%d, %d) in '%s' | entity %s",
                        event.getChunk().getX(), event.getChunk().getZ(),
                        event.getChunk().getWorld().getName(), entity.getUniqueId()));
            }
        }
    }

    // ── Chunk subscription -- Bedrock visual sends ──────────────────────────
    // PlayerChunkLoadEvent fires only after the player's client has received
    // the chunk data, so the block change packets arrive on a valid chunk.

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerChunkLoad(PlayerChunkLoadEvent event) {
        if (!plugin.isVisualsEnabled()) return;
        var player = event.getPlayer();
        if (!FloodgateApi.getInstance().isFloodgatePlayer(player.getUniqueId())) return;

        String key = chunkKey(event.getChunk());
        if (!waystonesByChunk.containsKey(key)) return;

        if (plugin.isLogChunkTracking()) {
            plugin.getLogger().info(String.format(
                    "[PlayerChunkLoad] Bedrock player '%s' received chunk (%d, %d) containing a waystone",
                    player.getName(), event.getChunk().getX(), event.getChunk().getZ()));
        }
        sendVisualsForChunk(player, key, event.getChunk());
    }

    // ── Visual sending (per-player, client-side block packets) ───────────────

    private void sendVisualsForChunk(Player player, String key, Chunk bukkitChunk) {
        List<UUID> ids = waystonesByChunk.get(key);
        if (ids == null) return;

        // Full namespaced dimension key, e.g. "minecraft:overworld"
        String dimension = bukkitChunk.getWorld().key().toString();

        for (UUID markerId : ids) {
            Entity entity = bukkitChunk.getWorld().getEntity(markerId);
            if (entity == null) {
                plugin.getLogger().warning(String.format(
                        "[Visual] Marker %s not found in world — skipping visual for '%s'",
                        markerId, player.getName()));
                continue;
            }

            // Marker entity sits one block above the controller block
            int baseX = entity.getLocation().getBlockX();
            int baseY = entity.getLocation().getBlockY() - 1;
            int baseZ = entity.getLocation().getBlockZ();

            plugin.getDataManager()
                    .findByLocation(baseX, baseY, baseZ, dimension)
                    .ifPresentOrElse(
                            entry -> {
                                Location loc = new Location(
                                        bukkitChunk.getWorld(), baseX, baseY, baseZ);
                                plugin.getBedrockPlayerManager()
                                        .showWaystoneVisual(player, loc, entry.getVariant());
                                if (plugin.isLogVisualSend()) {
                                    plugin.getLogger().info(String.format(
                                            "[Visual] Chunk load sent '%s' to '%s' at %d, %d, %d",
                                            entry.getVariant(), player.getName(), baseX, baseY, baseZ));
                                }
                            },
                            () -> plugin.getLogger().warning(String.format(
                                    "[Visual] Marker %s at %d, %d, %d in %s has no matching cache entry — waystone may not have been scanned yet",
                                    markerId, baseX, baseY, baseZ, dimension)));
        }
    }

    // ── Marker tracking ──────────────────────────────────────────────────────

    /**
     * Manually tracks a marker entity that may not yet be registered through
     * EntitiesLoadEvent. Also sends visuals to any online Bedrock player whose
     * sent chunks already include this chunk, covering the case where
     * PlayerChunkLoadEvent fired before the marker entity was tracked.
     */
    public void trackMarker(Marker marker) {
        Chunk chunk = marker.getLocation().getChunk();
        String key = chunkKey(chunk);
        waystonesByChunk.computeIfAbsent(key, k -> new ArrayList<>()).add(marker.getUniqueId());

        if (plugin.isLogChunkTracking()) {
            plugin.getLogger().info(String.format(
                    "[Lifecycle] Manually tracked waystone marker %s in chunk (%d, %d)",
                    marker.getUniqueId(), chunk.getX(), chunk.getZ()));
        }

        // Send visuals to any online Bedrock players whose client has already
        // received this chunk.
        for (var online : plugin.getServer().getOnlinePlayers()) {
            if (!FloodgateApi.getInstance().isFloodgatePlayer(online.getUniqueId())) continue;
            if (!online.getWorld().equals(chunk.getWorld())) continue;
            if (!online.getSentChunks().contains(chunk)) continue;
            sendVisualsForChunk(online, key, chunk);
        }
    }

    // ── Refresh visuals for a single player -- called from waystone GUI hooks ─

    /**
     * Refreshes the wall block visual for a single player.
     * Called 2 ticks after the waystone GUI opens.
     */
    public void refreshSingleBlock(Player player, WaystoneEntry entry, Location loc) {
        if (!plugin.isVisualsEnabled()) return;
        plugin.getBedrockPlayerManager().refreshWallBlock(player, loc, entry.getVariant());
        if (plugin.isLogVisualSend()) {
            plugin.getLogger().info(String.format(
                    "[Visual] Wall refreshed '%s' for '%s'",
                    entry.getVariant(), player.getName()));
        }
    }

    /**
     * Resends the full waystone visual to a single player.
     * Called 2 ticks after the waystone GUI closes.
     */
    public void refreshVisualForEntry(Player player, WaystoneEntry entry, Location base) {
        plugin.getBedrockPlayerManager().showWaystoneVisual(player, base, entry.getVariant());
        if (plugin.isLogVisualSend()) {
            plugin.getLogger().info(String.format(
                    "[Visual] Full refresh '%s' for '%s'",
                    entry.getVariant(), player.getName()));
        }
    }

    // ── Bulk push ─────────────────────────────────────────────────────────────

    /**
     * Pushes waystone visuals to all online Bedrock players for every cached
     * waystone in their current dimension whose chunk the player has already received.
     */
    public void pushVisualsForOnlinePlayers() {
        for (var player : plugin.getServer().getOnlinePlayers()) {
            if (!FloodgateApi.getInstance().isFloodgatePlayer(player.getUniqueId())) continue;
            String dimension = player.getWorld().key().toString();
            for (var entry : plugin.getDataManager().getCachedEntries()) {
                if (!entry.getDimension().equals(dimension)) continue;
                Location base = new Location(
                        player.getWorld(), entry.getX(), entry.getY(), entry.getZ());
                Chunk chunk = base.getChunk();
                if (!player.getSentChunks().contains(chunk)) continue;
                plugin.getBedrockPlayerManager().showWaystoneVisual(
                        player, base, entry.getVariant());
            }
        }
    }

    // ── Real block restore ───────────────────────────────────────────────────

    /**
     * Sends the real block state to every online Bedrock player for every cached
     * waystone in their current dimension whose chunk they have received: the
     * block below the waystone position, the position itself and the two above.
     */
    public void restoreRealBlocksForOnlinePlayers() {
        for (var player : plugin.getServer().getOnlinePlayers()) {
            if (!FloodgateApi.getInstance().isFloodgatePlayer(player.getUniqueId())) continue;
            String dimension = player.getWorld().key().toString();
            for (var entry : plugin.getDataManager().getCachedEntries()) {
                if (!entry.getDimension().equals(dimension)) continue;
                World world = player.getWorld();
                Location base = new Location(world, entry.getX(), entry.getY(), entry.getZ());
                Chunk chunk = base.getChunk();
                if (!player.getSentChunks().contains(chunk)) continue;

                sendRealBlock(player, world, entry.getX(), entry.getY() - 1, entry.getZ());
                sendRealBlock(player, world, entry.getX(), entry.getY(),     entry.getZ());
                sendRealBlock(player, world, entry.getX(), entry.getY() + 1, entry.getZ());
                sendRealBlock(player, world, entry.getX(), entry.getY() + 2, entry.getZ());
            }
        }
    }

    private void sendRealBlock(Player player, World world, int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        player.sendBlockChange(block.getLocation(), block.getBlockData());
    }

    private String chunkKey(Chunk chunk) {
        return chunk.getWorld().getName() + ":" + chunk.getX() + ":" + chunk.getZ();
    }
}
