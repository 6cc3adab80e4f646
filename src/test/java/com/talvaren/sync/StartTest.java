/*
 * Checks what enabling the plug-in does on disk and in the log. It writes the config, registers
 * the packet listener one tick after enabling, and either scans storage or loads the cache file at
 * startup. It adds skull textures to Geyser's custom-skulls.yml and installs the companion
 * datapack. Each start builds a new StandInServer on the same temporary folder, so files persist
 * between starts while storage begins empty unless a database is given.
 */
package com.talvaren.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

class StartTest extends PluginTest {

    /**
     * Creates the Geyser folder first, then writes the file with the given content.
     */
    Path skulls(String content) throws Exception {
        Path skulls = file("plugins/Geyser-Spigot/custom-skulls.yml").toPath();
        Files.createDirectories(skulls.getParent());
        return Files.writeString(skulls, content);
    }

    @Test
    void startWritesConfigRegistersCommandAndPacketListenerAndLogsVersion() throws Exception {
        server = new StandInServer(dir);
        plugin = (TalvaRenCompanionPlugin) server.loadPlugin(getClass().getClassLoader());
        server.enablePlugins();
        assertTrue(file("plugins/TalvaRenCompanion/config.yml").exists());
        assertTrue(logged("talvaRen Companion v" + System.getProperty("plugin.version") + " enabled."));
        // Until the first tick after enabling, no inventory patch listener exists.
        assertNull(plugin.getInventoryPatchListener());
        server.tick(1);
        assertNotNull(plugin.getInventoryPatchListener());
        assertTrue(logged("Inventory patch listener registered."));
        assertTrue(run("pkcom list").contains("No waystones in cache"));
        server.disablePlugins();
        assertTrue(logged("talvaRen Companion disabled."));
    }

    @Test
    void startupScansWithoutCacheLoadsCacheOtherwiseAndScansAgainWhenAsked() throws Exception {
        // With no cache file, startup scans the storage and writes pk_waystones.json.
        start(HOME);
        assertTrue(logged("No cache file found"));
        assertEquals(1, cached().size());
        assertTrue(file("plugins/TalvaRenCompanion/pk_waystones.json").exists());

        // The restarted server has empty storage, so the single cached entry can only come from
        // the file.
        start(null);
        assertTrue(logged("Loaded 1 waystone(s) from cache file."));
        assertEquals(1, cached().size());

        run("pkcom set scanonstartup true");
        // With scanonstartup set, the empty storage is scanned and the file's entry is not used.
        start(null);
        assertTrue(logged("Scan on startup enabled"));
        assertEquals(List.of(), cached());
    }

    @Test
    void skullTexturesAreAddedUnderPlayerProfilesOnceAndMissingFileIsWarned() throws Exception {
        start(null);
        assertTrue(logged("Could not locate plugins/Geyser-Spigot/custom-skulls.yml"));

        // The existing key holds a comment, one entry and a blank line before the next key.
        Path skulls = skulls("player-profiles:\n  # a comment\n  - \"own\"\n\nskin-hashes:\n  - abc\n");
        start(null);
        List<String> lines = Files.readAllLines(skulls);
        // The original lines are kept as they were.
        assertEquals(List.of("player-profiles:", "  # a comment", "  - \"own\"", ""), lines.subList(0, 4));
        // Ten entries are inserted after the blank line, before skin-hashes.
        assertEquals(10, lines.subList(4, 14).stream().filter(l -> l.startsWith("  - \"eyJ0ZXh0dXJlcyI6")).count());
        assertEquals(List.of("skin-hashes:", "  - abc"), lines.subList(14, 16));

        start(null);
        assertTrue(logged("All waystone variant textures already registered."));
        // A third start finds every texture present and leaves the file unchanged.
        assertEquals(lines, Files.readAllLines(skulls));
    }

    @Test
    void skullsFileWithoutPlayerProfilesGetsTheKeyAtItsEnd() throws Exception {
        Path skulls = skulls("player-uuids:\n  - x\n");
        start(null);
        List<String> lines = Files.readAllLines(skulls);
        // Without the key, a blank line and player-profiles: are appended. The 14 lines are the 2
        // original lines, the blank line, the key and 10 entries.
        assertEquals(List.of("player-uuids:", "  - x", "", "player-profiles:"), lines.subList(0, 4));
        assertEquals(14, lines.size());
    }

    @Test
    void companionDatapackIsInstalledEnabledAndRewrittenOnlyWhenItsVersionDiffers() throws Exception {
        start(null);
        var pack = file("world/datapacks/talvaRenCompanion").toPath();
        assertEquals("1", Files.readString(pack.resolve(".pkwc_version")));
        assertTrue(Files.readString(pack.resolve("data/pkwc/function/waystone_open_after.mcfunction"))
                .contains("advancement grant @s only pkwc:waystone_opened"));
        assertTrue(Files.exists(pack.resolve("data/pk_waystones/tags/function/public/waystone_close_after.json")));
        assertTrue(logged("Companion datapack enabled.") && logged("installed and reloaded"));
        assertEquals(List.of("file/talvaRenCompanion"),
                server.getEnabledPacks().stream().map(p -> p.getName()).toList());

        // Disabling all packs and deleting pack.mcmeta checks that a matching version file skips
        // the rewrite but still re-enables the pack.
        server.getPacks().forEach(p -> p.setEnabled(false));
        Files.delete(pack.resolve("pack.mcmeta"));
        start(null);
        assertTrue(logged("Companion datapack is up to date (v1)."));
        assertFalse(Files.exists(pack.resolve("pack.mcmeta")));
        assertEquals(1, server.getEnabledPacks().size());

        // A different stored version makes the next start rewrite the pack, bringing back
        // pack.mcmeta.
        Files.writeString(pack.resolve(".pkwc_version"), "0");
        start(null);
        assertTrue(Files.exists(pack.resolve("pack.mcmeta")));
    }
}
