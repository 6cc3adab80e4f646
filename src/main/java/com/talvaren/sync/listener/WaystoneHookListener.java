/*
 * Turns two custom advancements into open and close hooks for the waystone GUI. onAdvancement
 * keeps only the two keys and always schedules revocation of every awarded criterion for the next
 * tick, so the same advancement can fire again; it then handles only Bedrock players. Opening adds
 * the player to the inventory patch listener's GUI set and, two ticks later, refreshes the wall
 * block of the player's active session. Closing removes the player from that set, clears the
 * active session and, two ticks later, resends the full visual. The GUI set is updated even when
 * visuals are disabled, but session handling and refreshes are skipped then.
 */
package com.talvaren.sync.listener;

import com.talvaren.sync.TalvaRenCompanionPlugin;
import com.talvaren.sync.waystone.WaystoneEntry;

import org.bukkit.Location;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;

/**
 * Fires on custom pkwc advancement grants.
 * Revokes the advancement on the next tick so it can be granted again
 * on the next interaction.
 *
 *   pkwc:waystone_opened  -- waystone_open_after fired
 *   pkwc:waystone_closed  -- waystone_close_after fired
 */
public final class WaystoneHookListener implements Listener {

    /**
     * Compared against the advancement's full namespaced key string.
     */
    private static final String KEY_OPENED = "pkwc:waystone_opened";
    private static final String KEY_CLOSED = "pkwc:waystone_closed";

    private final TalvaRenCompanionPlugin plugin;

    public WaystoneHookListener(TalvaRenCompanionPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onAdvancement(PlayerAdvancementDoneEvent event) {
        Advancement advancement = event.getAdvancement();
        String key = advancement.getKey().toString();
        if (!KEY_OPENED.equals(key) && !KEY_CLOSED.equals(key)) return;

        Player player = event.getPlayer();
        // Revocation is scheduled before the Bedrock check, so the advancement is reset for Java
        // players too.
        revokeNextTick(player, advancement);

        if (!plugin.getBedrockPlayerManager().isBedrockPlayer(player)) return;

        if (KEY_OPENED.equals(key)) {
            handleOpen(player);
        } else {
            handleClose(player);
        }
    }

    private void handleOpen(Player player) {
        // Always mark the GUI open -- runs even when visuals are disabled
        var patchListener = plugin.getInventoryPatchListener();
        // The listener may be null, in which case only the flag update is skipped.
        if (patchListener != null) patchListener.addWaystoneGuiOpen(player.getUniqueId());

        if (plugin.isLogVisualSend())
            plugin.getLogger().info("[Hook] waystone_open_after fired for " + player.getName());

        if (!plugin.isVisualsEnabled()) return;

        WaystoneEntry entry = plugin.getActiveSession(player.getUniqueId());
        if (entry == null) return;

        // The base uses the player's current world with the session entry's coordinates, both
        // captured now for the delayed task.
        Location base = new Location(player.getWorld(), entry.getX(), entry.getY(), entry.getZ());
        // runTaskLater with 2L runs the refresh on the main thread two ticks later; entry and base
        // are already captured, so a later session change does not affect this run.
        plugin.getServer().getScheduler().runTaskLater(plugin, () ->
                plugin.getVisualListener().refreshSingleBlock(player, entry, base), 2L);
    }

    private void handleClose(Player player) {
        // Always clear the GUI open flag -- runs even when visuals are disabled
        var patchListener = plugin.getInventoryPatchListener();
        if (patchListener != null) patchListener.clearWaystoneGuiOpen(player.getUniqueId());

        if (plugin.isLogVisualSend())
            plugin.getLogger().info("[Hook] waystone_close_after fired for " + player.getName());

        if (!plugin.isVisualsEnabled()) return;

        WaystoneEntry entry = plugin.getActiveSession(player.getUniqueId());
        // The session is read before it is cleared, so the delayed resend still has the entry; it
        // is cleared even when it was already null.
        plugin.clearActiveSession(player.getUniqueId());
        if (entry == null) return;

        Location base = new Location(player.getWorld(), entry.getX(), entry.getY(), entry.getZ());
        plugin.getServer().getScheduler().runTaskLater(plugin, () ->
                plugin.getVisualListener().refreshVisualForEntry(player, entry, base), 2L);
    }

    private void revokeNextTick(Player player, Advancement advancement) {
        // runTask runs the revocation on the next tick, after this event has finished. Revoking
        // every awarded criterion leaves the advancement ungranted, so the next trigger fires the
        // event again.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            AdvancementProgress progress = player.getAdvancementProgress(advancement);
            for (String criterion : progress.getAwardedCriteria()) {
                progress.revokeCriteria(criterion);
            }
        });
    }
}
