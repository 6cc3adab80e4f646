/*
 * Exercises the pkcom console command on a fresh plug-in in a temporary folder. Each test starts
 * the plug-in, with or without a stored waystone database, and runs commands as the console. It
 * then checks the messages returned, the cached entries, the JSON and config files on disk, and
 * the fake blocks sent to players. Work the command only schedules, such as the storage scan, runs
 * only once server.tick is called, so the tests tick before checking its results.
 */
package com.talvaren.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;
import standin.StandInServer;

class CommandTest extends PluginTest {

    @Test
    void syncScansTheStorageIntoCacheAndJsonFile() throws Exception {
        start(null);
        // sync stores HOME and then runs the command; its two ticks let the scheduled scan finish.
        sync(HOME);
        // The confirmation is sent straight away, before the scan runs; the section-sign
        // formatting codes are part of the exact text.
        assertTrue(server.console.messages.contains("\u00A76[pkWC]\u00A7r \u00A7aScan scheduled."));
        // The name comes from the text component {text:"Home"}, and the position is shown as
        // x,y,z.
        assertEquals(List.of("WaystoneEntry{id=1, name='Home', variant='copper', dim='minecraft:overworld', pos=(10,64,-4)}"),
                cached());
        // The scan also writes the cache to disk in the plug-in folder, so a restart can load it
        // instead of scanning.
        String json = Files.readString(file("plugins/TalvaRenCompanion/pk_waystones.json").toPath());
        assertTrue(json.contains("\"waystone_count\": 1") && json.contains("\"name\": \"Home\""), json);
    }

    @Test
    void syncWithoutFeedbackWarnsAndKeepsTheCache() throws Exception {
        // The first start scans HOME and writes the cache file. The second start is a restart on
        // the same folder whose server gives no output for the storage query.
        start(HOME);
        start(new StandInServer(dir) {
            @Override
            public boolean dispatchCommand(CommandSender sender, String commandLine) {
                // Answering true for any "data get" without calling super means the command sender
                // receives nothing back.
                return commandLine.startsWith("data get") || super.dispatchCommand(sender, commandLine);
            }
        }, null);
        run("pkcom sync");
        server.tick(2);
        assertTrue(logged("No output from storage command."));
        // The missing output is only warned about, and the entry loaded from the cache file stays.
        assertEquals(1, cached().size());
    }

    @Test
    void storageSnbtIsParsedIntoEntries() throws Exception {
        // The first entry nests an unused compound and has a "}" inside a quoted name, which the
        // parser must not take as the end of the entry. The second has no dimension or variant,
        // and the third has only an id. The fourth has no id and is left out of the expected
        // cache.
        start("{waystones:[{id:2,location:{x:-10,y:-5,z:-300,dimension:\"minecraft:the_nether\"},"
                + "extra:{deep:{x:7}},variant:\"nether\",name:{text:\"a}b\"}},"
                + "{name:\"/spawn\",id:3,location:{x:1,y:2,z:3}},"
                + "{id:4},"
                + "{location:{x:5,y:5,z:5},variant:\"tuff\"}]}");
        // Defaults traced from the input: no dimension gives minecraft:overworld, no variant gives
        // stone, and no name or location gives 'Waystone' at (0,64,0).
        assertEquals(List.of(
                "WaystoneEntry{id=2, name='a}b', variant='nether', dim='minecraft:the_nether', pos=(-10,-5,-300)}",
                "WaystoneEntry{id=3, name='/spawn', variant='stone', dim='minecraft:overworld', pos=(1,2,3)}",
                "WaystoneEntry{id=4, name='Waystone', variant='stone', dim='minecraft:overworld', pos=(0,64,0)}"),
                cached());
    }

    @Test
    void reloadRereadsConfigFromDisk() throws Exception {
        start(null);
        var config = file("plugins/TalvaRenCompanion/config.yml").toPath();
        // Only the file on disk changes, so status still shows the old value until reload.
        Files.writeString(config, Files.readString(config).replace("visuals-enabled: true", "visuals-enabled: false"));
        assertTrue(run("pkcom status").contains("Visuals Enabled    : \u00A7aON"));
        assertTrue(run("pkcom reload").contains("config.yml reloaded."));
        assertTrue(run("pkcom status").contains("Visuals Enabled    : \u00A77off"));
    }

    @Test
    void statusShowsCountUpdateTimeBedrockPlayersAndFlags() throws Exception {
        start(null);
        sync(HOME);
        join("Steve", false);
        join("Alex", true);
        String status = run("pkcom status");
        // plugin.version is read from a JVM system property. Bedrock Online counts only Alex, who
        // joined with bedrock true, and the two off values are the defaults.
        for (String line : List.of("Companion v" + System.getProperty("plugin.version"), "Waystones Cached : \u00A7f1",
                "Last Updated     : \u00A7f20", "Scan on Startup  : \u00A77off", "Bedrock Online   : \u00A7f1",
                "Log data-manager   : \u00A77off")) {
            assertTrue(status.contains(line), line);
        }
    }

    @Test
    void listShowsEachCachedWaystoneOrHintsToSync() throws Exception {
        start(null);
        assertTrue(run("pkcom list").contains("No waystones in cache. Try /pkcom sync first."));
        sync(HOME);
        // The list line shows id, variant and position, with the dimension given without its
        // namespace.
        assertEquals("\u00A76[pkWC]\u00A7r \u00A7b1 waystone(s) cached:\n\u00A77  #1\u00A77 [copper] \u00A77(10, 64, -4 (overworld))",
                run("pkcom list"));
    }

    @Test
    void setSavesFlagsAndRefusesBadInput() throws Exception {
        start(null);
        assertTrue(run("pkcom set lifecycle true").contains("Log lifecycle set to \u00A7ftrue"));
        // set writes the flag back to config.yml, so it survives a reload or restart.
        assertTrue(Files.readString(file("plugins/TalvaRenCompanion/config.yml").toPath()).contains("lifecycle: true"));
        assertTrue(run("pkcom status").contains("Log lifecycle      : \u00A7aON"));
        // A missing value, an unknown option and a non-boolean value each get their own refusal
        // message.
        assertTrue(run("pkcom set lifecycle").contains("Usage: /pkcom set <option> <value>"));
        assertTrue(run("pkcom set colour true").contains("Unknown option: \u00A7fcolour"));
        assertTrue(run("pkcom set lifecycle maybe").contains("Value must be"));
        // The refused inputs left the flag as the first set made it.
        assertTrue(run("pkcom status").contains("Log lifecycle      : \u00A7aON"));
    }

    @Test
    void setVisualsRestoresRealBlocksAndPushesFakeOnesForBedrockPlayers() throws Exception {
        start(HOME);
        // Putting stone under the waystone makes the restored real block different from air.
        server.world.getBlockAt(10, 63, -4).setBlockData(Bukkit.createBlockData("stone"));
        StandInPlayer bedrock = join("Alex", true);
        StandInPlayer java = join("Steve", false);
        run("pkcom set visuals false");
        server.tick(1);
        assertTrue(server.console.messages.get(server.console.messages.size() - 1).contains("Real blocks restored"));
        // Turning visuals off resends the real world blocks: stone at the slab position and air at
        // the carpet position.
        assertEquals("minecraft:stone", fakeBlocks(bedrock).get("10,63,-4"));
        assertEquals("minecraft:air", fakeBlocks(bedrock).get("10,66,-4"));
        run("pkcom set visuals true");
        server.tick(1);
        assertEquals(HOME_VISUAL, fakeBlocks(bedrock));
        // Java players never get fake blocks from either switch.
        assertEquals(0, java.fakeBlocks.size());
    }

    @Test
    void commandNeedsPermissionShowsHelpAndCompletes() throws Exception {
        start(null);
        StandInPlayer player = join("Steve", false);
        server.dispatchCommand(player, "pkcom list");
        // The player without permission gets only the refusal, and the command does nothing.
        assertEquals(List.of("\u00A76[pkWC]\u00A7r \u00A7cYou don't have permission."), player.messages);
        assertTrue(run("pkcom").contains("Commands:"));
        // An unknown subcommand falls back to the help text, the same as no arguments.
        assertTrue(run("pkcom frobnicate").contains("/pkcom set visuals true/false"));
        var command = plugin.getCommand("pkcom");
        // Completions are returned to the player even though it lacks permission to run the
        // command.
        assertEquals(List.of("sync", "reload", "status", "list", "set"), command.tabComplete(player, "pkcom", new String[]{""}));
        assertEquals(7, command.tabComplete(player, "pkcom", new String[]{"set", ""}).size());
        // "SET" still completes, so subcommands are matched regardless of case.
        assertEquals(List.of("true", "false"), command.tabComplete(player, "pkcom", new String[]{"SET", "visuals", ""}));
        // list takes no further arguments, so nothing is offered.
        assertEquals(List.of(), command.tabComplete(player, "pkcom", new String[]{"list", ""}));
    }
}
