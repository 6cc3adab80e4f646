/*
 * Keeps the stored waystone list in step with the world by reacting to placements and removals.
 * When a player head is placed whose custom model data holds a string matching the prefix and
 * suffix below, it waits a few ticks and then looks for a controller-tagged Marker around the
 * block above. If it finds one, it hands that Marker to the scanner and the visual listener; if
 * not, it falls back to a scheduled full scan. When a controller Marker is removed for any cause
 * other than chunk unload, it deletes the matching entry and resends the real nearby blocks to
 * Bedrock players in that world.
 */
package com.talvaren.sync.listener;

import com.talvaren.sync.TalvaRenCompanionPlugin;
import com.talvaren.sync.waystone.WaystoneEntry;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.datacomponent.item.CustomModelData;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Marker;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityRemoveEvent;
import org.bukkit.inventory.ItemStack;

public final class WaystoneLifecycleListener implements Listener {

    /**
     * A custom model data string counts as a waystone only when it starts with this prefix and
     * also ends with the suffix below.
     */
    private static final String WAYSTONE_CMD_PREFIX = "pk_waystones:";
    private static final String WAYSTONE_CMD_SUFFIX = "_waystone";

    /** Ticks to wait after BlockPlaceEvent before scanning for the placed controller marker. */
    private static final long PLACEMENT_SCAN_DELAY = 5L;

    private final TalvaRenCompanionPlugin plugin;

    public WaystoneLifecycleListener(TalvaRenCompanionPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Because ignoreCancelled is set, placements cancelled by earlier handlers never schedule a
     * scan, and MONITOR priority means the outcome is already settled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        ItemStack item = event.getItemInHand();
        if (item.getType() != Material.PLAYER_HEAD) return;
        if (!item.hasData(DataComponentTypes.CUSTOM_MODEL_DATA)) return;

        // The hasData check just above makes this component present here.
        CustomModelData cmd = item.getData(DataComponentTypes.CUSTOM_MODEL_DATA);
        // One matching string among all of the component's strings is enough.
        boolean isWaystone = cmd.strings().stream()
                .anyMatch(s -> s.startsWith(WAYSTONE_CMD_PREFIX) && s.endsWith(WAYSTONE_CMD_SUFFIX));
        if (!isWaystone) return;

        // Delay the scan so the controller marker has been spawned.
        Block block = event.getBlock();
        // The task keeps the Block reference and searches later around its location plus (0.5,
        // 1.5, 0.5), which is the centre of the block above, with half-extents of one block.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // Find the controller Marker next to the placed block and scan only that waystone.
            block.getWorld().getNearbyEntities(
                            block.getLocation().add(0.5, 1.5, 0.5), 1.0, 1.0, 1.0,
                            e -> e instanceof Marker m
                                    && m.getScoreboardTags().contains(WaystoneEntry.CONTROLLER_TAG))
                    .stream()
                    .findFirst()
                    .ifPresentOrElse(entity -> {
                        if (plugin.isLogLifecycle()) {
                            plugin.getLogger().info("[Lifecycle] Waystone controller found — scanning.");
                        }
                        // The search predicate only lets tagged Marker instances through, so this
                        // cast cannot fail.
                        Marker marker = (Marker) entity;
                        plugin.getScanner().scanSingleFromMarker(marker);
                        plugin.getVisualListener().trackMarker(marker);
                    }, () -> {
                        // No controller marker nearby — fall back to a full scheduled scan
                        plugin.getLogger().warning("[Lifecycle] No waystone controller found near placed block — falling back to full scan.");
                        // This is reached only when no tagged Marker lies inside the search box.
                        plugin.getScanner().scheduleScan("placement fallback");
                    });
        }, PLACEMENT_SCAN_DELAY);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityRemove(EntityRemoveEvent event) {
        if (!(event.getEntity() instanceof Marker marker)) return;
        // Unload removals are skipped so that entries survive chunks leaving memory; every other
        // cause is treated as the waystone being gone.
        if (event.getCause() == EntityRemoveEvent.Cause.UNLOAD) return;
        if (!marker.getScoreboardTags().contains(WaystoneEntry.CONTROLLER_TAG)) return;

        int x = marker.getLocation().getBlockX();
        // The controller Marker sits one block above the stored waystone y. For example, a Marker
        // in block y 65 removes the entry stored at y 64.
        int y = marker.getLocation().getBlockY() - 1;
        int z = marker.getLocation().getBlockZ();
        String dimension = marker.getWorld().key().toString();

        // This returns false when no entry matches, in which case no block updates are sent.
        boolean removed = plugin.getDataManager().removeByLocation(x, y, z, dimension);
        if (removed) {
            if (plugin.isLogLifecycle()) {
                plugin.getLogger().info("[Lifecycle] Waystone removed at "
                        + x + ", " + y + ", " + z
                        + " (" + dimension.replace("minecraft:", "") + ")");
            }
            // Resend the real blocks to Bedrock players in the same world
            World world = marker.getWorld();
            for (Player p : plugin.getServer().getOnlinePlayers()) {
                if (!plugin.getBedrockPlayerManager().isBedrockPlayer(p)) continue;
                if (!p.getWorld().equals(world)) continue;
                
                // Send the blocks at y-1 and y+2
                restoreRealBlock(p, world, x, y - 1, z);
                restoreRealBlock(p, world, x, y + 2, z);
            }
        }
    }
    
    /**
     * This sends the block's current server-side data to one player only and leaves the world
     * unchanged.
     */
    private void restoreRealBlock(Player player, World world, int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        player.sendBlockChange(block.getLocation(), block.getBlockData());
    }
}
