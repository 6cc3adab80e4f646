// Stand-in for the Paper server API, for running the plug-in without Paper.
package org.bukkit;

import org.bukkit.block.data.BlockData;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import standin.StandInBlockData;

public final class Bukkit {

    private static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    /** Unlike Paper's, may be called again: each stand-in server sets itself. */
    public static void setServer(Server server) { Bukkit.server = server; }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    /** Parses "name[property=value,...]"; an unknown material throws IllegalArgumentException. */
    public static BlockData createBlockData(String data) { return StandInBlockData.parse(data); }
}
