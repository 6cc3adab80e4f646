package com.talvaren.sync;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSoundEffect;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Location;
import org.bukkit.event.Event;
import org.geysermc.floodgate.api.FloodgateApi;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInMarker;
import standin.StandInPlayer;
import standin.StandInServer;

/** Starts the plug-in on a stand-in server in a temporary folder, as the server loads it. */
abstract class PluginTest {

    static final String HOME_ENTRY = "{id:1,location:{x:10,y:64,z:-4,dimension:\"minecraft:overworld\"},"
            + "variant:\"copper\",name:{text:\"Home\"}}";
    static final String HOME = "{waystones:[" + HOME_ENTRY + "]}";
    /** The copper waystone at 10,64,-4 as a Bedrock player is sent it. */
    static final Map<String, String> HOME_VISUAL = Map.of(
            "10,63,-4", "minecraft:cut_copper_slab[type=top]",
            "10,64,-4", "minecraft:resin_brick_wall[north=low,south=low,east=low,west=low,up=false]",
            "10,65,-4", "minecraft:chiseled_copper",
            "10,66,-4", "minecraft:orange_carpet");

    @TempDir
    File dir;
    StandInServer server;
    TalvaRenCompanionPlugin plugin;

    /** A new server on the folder (a restart, when there was one), with the plug-in enabled. */
    TalvaRenCompanionPlugin start(String storedDatabase) throws Exception {
        return start(new StandInServer(dir), storedDatabase);
    }

    /** Starts the plug-in on this server, its storage holding the database if it is not null, and ticks once. */
    TalvaRenCompanionPlugin start(StandInServer server, String storedDatabase) throws Exception {
        this.server = server;
        if (storedDatabase != null) run("data modify storage pk:waystones database set value " + storedDatabase);
        plugin = (TalvaRenCompanionPlugin) server.loadPlugin(getClass().getClassLoader());
        server.enablePlugins();
        server.tick(1);
        return plugin;
    }

    /** Runs a console command and returns the messages that it sent at once. */
    String run(String command) {
        int before = server.console.messages.size();
        server.dispatchCommand(server.console, command);
        List<String> messages = server.console.messages;
        return String.join("\n", messages.subList(before, messages.size()));
    }

    /** Fills the storage with the database and runs /pkcom sync through to its scan. */
    void sync(String database) {
        run("data modify storage pk:waystones database set value " + database);
        run("pkcom sync");
        server.tick(2);
    }

    boolean logged(String text) {
        return server.log.stream().anyMatch(line -> line.contains(text));
    }

    File file(String path) {
        return new File(dir, path);
    }

    void fire(Event event) {
        server.getPluginManager().callEvent(event);
    }

    /** A player online at 10,64,0 whose client has the chunk of the waystone at 10,64,-4. */
    StandInPlayer join(String name, boolean bedrock) {
        StandInPlayer player = new StandInPlayer(name, new Location(server.world, 10, 64, 0));
        player.sentChunks.add(server.world.getChunkAt(0, -1));
        if (bedrock) FloodgateApi.BEDROCK_PLAYERS.add(player.getUniqueId());
        server.players.add(player);
        return player;
    }

    /** The datapack's controller marker one block above the waystone at 10,64,-4. */
    StandInMarker marker() {
        return new StandInMarker(new Location(server.world, 10.5, 65, -3.5), "pk.waystones.waystone.controller");
    }

    /** Passes a packet for the player through PacketEvents' listeners. */
    static PacketSendEvent send(PacketType.Play.Server type, StandInPlayer player, Object packet) {
        var event = new PacketSendEvent(type, player, packet);
        PacketEvents.getAPI().getEventManager().callEvent(event);
        return event;
    }

    /** Passes the barrel-open sound for the player through PacketEvents; true when it was cancelled. */
    static boolean barrelSoundCancelled(StandInPlayer player) {
        var sound = new WrapperPlayServerSoundEffect(() -> new ResourceLocation("minecraft:block.barrel.open"));
        return send(PacketType.Play.Server.SOUND_EFFECT, player, sound).isCancelled();
    }

    static Map<String, String> fakeBlocks(StandInPlayer player) {
        Map<String, String> blocks = new TreeMap<>();
        player.fakeBlocks.forEach((position, data) -> blocks.put(position, data.getAsString()));
        return blocks;
    }

    List<String> cached() {
        return plugin.getDataManager().getCachedEntries().stream().map(Object::toString).toList();
    }
}
