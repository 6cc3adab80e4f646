package com.talvaren.sync.datapack;

import com.talvaren.sync.TalvaRenCompanionPlugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.bukkit.World;

/**
 * Installs the companion datapack into the world's datapack folder on startup.
 *
 * <p>The datapack hooks into pk_waystones' public waystone_open_after and
 * waystone_close_after function tags and grants marker advancements to the player.
 *
 * <p>The datapack is versioned via a .pkwc_version file. Bump DATAPACK_VERSION when
 * the mcfunction or advancement JSON changes so servers auto-update on next start.
 */
public final class CompanionDatapackInstaller {

    // Bump this when any datapack file changes to force re-install on existing servers.
    private static final int DATAPACK_VERSION = 1;

    private static final String DATAPACK_NAME = "talvaRenCompanion";

    private final TalvaRenCompanionPlugin plugin;

    public CompanionDatapackInstaller(TalvaRenCompanionPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Ensures the companion datapack is installed and enabled. Safe to call every startup —
     * files are only rewritten if the installed version differs from DATAPACK_VERSION.
     */
    public void ensureInstalled() {
        World mainWorld = plugin.getServer().getWorlds().get(0);
        Path datapacksDir = mainWorld.getWorldFolder().toPath().resolve("datapacks");
        Path datapackDir = datapacksDir.resolve(DATAPACK_NAME);
        Path versionFile = datapackDir.resolve(".pkwc_version");

        boolean needsWrite = false;
        if (!Files.exists(versionFile)) {
            needsWrite = true;
        } else {
            try {
                int installed = Integer.parseInt(Files.readString(versionFile, StandardCharsets.UTF_8).trim());
                if (installed != DATAPACK_VERSION) {
                    needsWrite = true;
                }
            } catch (Exception e) {
                needsWrite = true;
            }
        }

        if (!needsWrite) {
            plugin.getLogger().info("[DatapackInstaller] Companion datapack is up to date (v" + DATAPACK_VERSION + ").");
            ensureEnabled(mainWorld);
            return;
        }

        plugin.getLogger().info("[DatapackInstaller] Installing companion datapack v" + DATAPACK_VERSION + "...");
        try {
            writeDatapack(datapackDir);
            Files.writeString(versionFile, String.valueOf(DATAPACK_VERSION), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            plugin.getLogger().severe("[DatapackInstaller] Failed to write companion datapack: " + e.getMessage());
            return;
        }

        ensureEnabled(mainWorld);
        plugin.getServer().reloadData();
        plugin.getLogger().info("[DatapackInstaller] Companion datapack installed and reloaded.");
    }

    private void writeDatapack(Path root) throws IOException {
        write(root.resolve("pack.mcmeta"), """
                {
                    "pack": {
                        "pack_format": 61,
                        "description": "talvaRen Companion public hook bridge"
                    }
                }
                """);

        // waystone_open_after — runs after a player opens a waystone.
        // Grants pkwc:waystone_opened to that player (@s).
        write(root.resolve("data/pkwc/function/waystone_open_after.mcfunction"), """
                # talvaRen Companion - waystone_open_after hook
                # @context: the player who opened the waystone, at the container (aligned xyz)
                # @s is the player at this hook
                advancement grant @s only pkwc:waystone_opened
                """);

        // waystone_close_after — runs after a player closes a waystone.
        // Uses execute as @a to find the tagged player rather than @s, which is the controller marker.
        write(root.resolve("data/pkwc/function/waystone_close_after.mcfunction"), """
                # talvaRen Companion - waystone_close_after hook
                # @context: as the controller marker at @s
                # Player is tagged pk.current.player at this point
                execute as @a[tag=pk.current.player,limit=1] run advancement grant @s only pkwc:waystone_closed
                """);

        // Advancements for player events.
        write(root.resolve("data/pkwc/advancement/waystone_opened.json"), """
                {
                    "criteria": {
                        "requirement": {
                            "trigger": "minecraft:impossible"
                        }
                    },
                    "rewards": {}
                }
                """);

        write(root.resolve("data/pkwc/advancement/waystone_closed.json"), """
                {
                    "criteria": {
                        "requirement": {
                            "trigger": "minecraft:impossible"
                        }
                    },
                    "rewards": {}
                }
                """);

        // Wire API hooks into pk_waystones.
        write(root.resolve("data/pk_waystones/tags/function/public/waystone_open_after.json"), """
                {
                    "replace": false,
                    "values": [
                        "pkwc:waystone_open_after"
                    ]
                }
                """);

        write(root.resolve("data/pk_waystones/tags/function/public/waystone_close_after.json"), """
                {
                    "replace": false,
                    "values": [
                        "pkwc:waystone_close_after"
                    ]
                }
                """);
    }

    private void write(Path path, String content) throws IOException {
        Files.createDirectories(path.getParent());
        Files.writeString(path, content, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    private void ensureEnabled(World world) {
        boolean alreadyEnabled = plugin.getServer().getDatapackManager().getEnabledPacks().stream()
                .anyMatch(p -> p.getName().equals("file/" + DATAPACK_NAME));
        if (alreadyEnabled) return;

        plugin.getServer().getDatapackManager().getPacks().stream()
                .filter(p -> p.getName().equals("file/" + DATAPACK_NAME))
                .findFirst()
                .ifPresentOrElse(
                        pack -> { pack.setEnabled(true); plugin.getLogger().info("[DatapackInstaller] Companion datapack enabled."); },
                        () -> plugin.getLogger().warning("[DatapackInstaller] Companion datapack not found in pack manager — it will load on next server start.")
                );
    }
}
