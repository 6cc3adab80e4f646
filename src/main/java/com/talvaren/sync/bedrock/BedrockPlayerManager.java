package com.talvaren.sync.bedrock;

import com.talvaren.sync.TalvaRenCompanionPlugin;
import com.talvaren.sync.waystone.WaystoneVariantBlocks;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.geysermc.floodgate.api.FloodgateApi;

/**
 * Sends per-player fake block changes so players see the waystone structure
 * (slab + wall + middle block + optional top carpet).
 *
 * The fake change is per-connection — other players are unaffected.
 */
public final class BedrockPlayerManager {

    private final TalvaRenCompanionPlugin plugin;

    public BedrockPlayerManager(TalvaRenCompanionPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean isBedrockPlayer(Player player) {
        return FloodgateApi.getInstance().isFloodgatePlayer(player.getUniqueId());
    }

    /**
     * Sends the full waystone visual to one player.
     */
    public void showWaystoneVisual(Player player, Location base, String variant) {
        WaystoneVariantBlocks blocks = WaystoneVariantBlocks.forVariant(variant);
        if (blocks == null) {
            plugin.getLogger().warning("[Bedrock] Unknown variant: " + variant);
            return;
        }
        if (!plugin.isVisualsEnabled()) return;

        // Slab below base
        sendBlockData(player, base.clone().add(0, -1, 0), blocks.slabBlockData());
        // Wall at base
        sendBlockData(player, base.clone(), blocks.wallBlockData());
        // Middle block at base+1
        sendBlock(player, base.clone().add(0, 1, 0), blocks.middleBlock());
        // Top carpet at base+2, only where the real block there is air
        Block topBlock = base.getWorld().getBlockAt(base.getBlockX(), base.getBlockY() + 2, base.getBlockZ());
        if (topBlock.getType().isAir()) {
            sendBlock(player, base.clone().add(0, 2, 0), blocks.topCarpet());
        }
    }

    /**
     * Sends a refreshed wall fake block to one player.
     */
    public void refreshWallBlock(Player player, Location loc, String variant) {
        WaystoneVariantBlocks blocks = WaystoneVariantBlocks.forVariant(variant);
        if (blocks == null) return;
        sendBlockData(player, loc, blocks.wallBlockData());
    }

    private void sendBlock(Player player, Location loc, String materialName) {
        try {
            player.sendBlockChange(loc, Material.valueOf(materialName.toUpperCase()).createBlockData());
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("[Bedrock] Unknown material '" + materialName + "'");
        }
    }

    private void sendBlockData(Player player, Location loc, String blockData) {
        try {
            player.sendBlockChange(loc, Bukkit.createBlockData(blockData));
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("[Bedrock] Invalid block data '" + blockData + "'");
        }
    }
}
