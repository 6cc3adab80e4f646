package com.talvaren.sync.listener;

import com.talvaren.sync.TalvaRenCompanionPlugin;
import com.talvaren.sync.waystone.WaystoneEntry;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Barrel;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockDamageAbortEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Handles Bedrock-player interactions with waystones: clicks on waystone blocks,
 * mining of the barrel above a waystone, and visual re-sync after command teleports.
 */
public final class WaystoneInteractListener implements Listener {

    private final TalvaRenCompanionPlugin plugin;

    /**
     * Tracks the active mining entry per player.
     * Non-null while the player is mid-hit on a waystone barrel.
     */
    private final Map<UUID, WaystoneEntry> activeMiningEntry = new HashMap<>();

    public WaystoneInteractListener(TalvaRenCompanionPlugin plugin) {
        this.plugin = plugin;
    }

    // ── 1. Click handler ─────────────────────────────────────────────────────

    /**
     * Right-clicking the barrel one block above a waystone records the active session and
     * resends the real barrel without cancelling the event.
     *
     * <p>Clicks on the blocks at y - 1, y and y + 2 relative to a waystone are cancelled and
     * the waystone visual is re-applied one tick later.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK
                && event.getAction() != Action.LEFT_CLICK_BLOCK) return;

        Block block = event.getClickedBlock();
        if (block == null) return;

        Player player = event.getPlayer();
        if (!plugin.getBedrockPlayerManager().isBedrockPlayer(player)) return;

        String dimension = block.getWorld().key().toString();
        int clickedY = block.getY();

        // Right-click on the barrel above a waystone: record the session and let the
        // vanilla interaction go ahead uncancelled.
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK && block.getType() == Material.BARREL) {
            WaystoneEntry entry = plugin.getDataManager()
                    .findByLocation(block.getX(), clickedY - 1, block.getZ(), dimension)
                    .orElse(null);
            if (entry != null) {
                plugin.setActiveSession(player.getUniqueId(), entry);
                // Resend the real barrel block to the player
                player.sendBlockChange(block.getLocation(), block.getBlockData());
                return;
            }
        }

        // Find the waystone the clicked block belongs to.
        for (int offset : new int[]{1, 0, -2}) {
            WaystoneEntry entry = plugin.getDataManager()
                    .findByLocation(block.getX(), clickedY + offset, block.getZ(), dimension)
                    .orElse(null);
            if (entry != null) {
                event.setCancelled(true);

                // Re-apply the waystone visual one tick later
                if (plugin.isVisualsEnabled()) {
                    Location markerLoc = new Location(block.getWorld(), block.getX(), entry.getY(), block.getZ());
                    plugin.getServer().getScheduler().runTaskLater(plugin, () ->
                                    plugin.getVisualListener().refreshVisualForEntry(player, entry, markerLoc),
                            1L);
                }
                break;
            }
        }
    }

    // ── 2. Mining — block-damage handler ─────────────────────────────────────

    /**
     * Fired when a Bedrock player starts hitting a block.
     *
     * <p>If the target is the downward-facing barrel above a waystone, sends the real barrel
     * block to the player (when visuals are enabled) and remembers the entry until the hit
     * is aborted.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onBlockDamage(BlockDamageEvent event) {
        Player player = event.getPlayer();
        if (!plugin.getBedrockPlayerManager().isBedrockPlayer(player)) return;

        Block block = event.getBlock();
        if (block.getType() != Material.BARREL) return;

        Barrel data = (Barrel) block.getBlockData();
        if (data.getFacing() != BlockFace.DOWN) return;

        String dimension = block.getWorld().key().toString();

        WaystoneEntry entry = plugin.getDataManager()
                .findByLocation(block.getX(), block.getY() - 1, block.getZ(), dimension)
                .orElse(null);
        if (entry == null) return;

        // Overwrite the waystone visual with the real barrel so the client has an actual
        // block to mine; only needed while visuals are enabled.
        if (plugin.isVisualsEnabled()) {
            player.sendBlockChange(block.getLocation(), block.getBlockData());
        }

        activeMiningEntry.put(player.getUniqueId(), entry);
    }

    /**
     * Fired when a Bedrock player stops hitting a block.
     *
     * <p>Restores the waystone visual that was replaced by the real barrel in
     * {@link #onBlockDamage}.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onBlockDamageAbort(BlockDamageAbortEvent event) {
        Player player = event.getPlayer();
        if (!plugin.getBedrockPlayerManager().isBedrockPlayer(player)) return;

        WaystoneEntry entry = activeMiningEntry.remove(player.getUniqueId());
        if (entry == null) return;

        Block block = event.getBlock();
        if (block.getType() != Material.BARREL) return;

        Barrel data = (Barrel) block.getBlockData();
        if (data.getFacing() != BlockFace.DOWN) return;

        // Skip restoration while the waystone GUI is open
        InventoryPatchListener patchListener = plugin.getInventoryPatchListener();
        if (patchListener != null && patchListener.isWaystoneGuiOpen(player.getUniqueId())) {
            return;
        }

        // Re-apply the waystone visual.
        Location markerLoc = new Location(
                block.getWorld(), block.getX(), entry.getY(), block.getZ());
        plugin.getVisualListener().refreshVisualForEntry(player, entry, markerLoc);
    }

    // ── 3. Teleport re-sync ──────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        if (event.getCause() != PlayerTeleportEvent.TeleportCause.COMMAND) return;
        Player player = event.getPlayer();
        if (!plugin.getBedrockPlayerManager().isBedrockPlayer(player)) return;

        // 1. Immediate re-apply for the active session
        WaystoneEntry session = plugin.getActiveSession(player.getUniqueId());
        if (session != null && plugin.isVisualsEnabled()
                && session.getDimension().equals(player.getWorld().key().toString())) {
            Location markerLoc =
                    new Location(player.getWorld(), session.getX(), session.getY(), session.getZ());
            plugin.getVisualListener().refreshVisualForEntry(player, session, markerLoc);
        }

        // 2. Re-apply for every waystone in the current world whose chunk was sent to the player
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;
            if (!plugin.isVisualsEnabled()) return;
            String currentDim = player.getWorld().key().toString();
            for (WaystoneEntry entry : plugin.getDataManager().getCachedEntries()) {
                if (!entry.getDimension().equals(currentDim)) continue;
                Location markerLoc =
                        new Location(player.getWorld(), entry.getX(), entry.getY(), entry.getZ());
                Chunk chunk = markerLoc.getChunk();
                if (player.getSentChunks().contains(chunk)) {
                    plugin.getVisualListener().refreshVisualForEntry(player, entry, markerLoc);
                }
            }
        }, 2L);

        // 3. Play portal sound on tick 1
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline()) {
                player.playSound(player.getLocation(), Sound.BLOCK_PORTAL_TRAVEL, 0.1f, 1.8f);
            }
        }, 1L);
    }

}
