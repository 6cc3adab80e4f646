// Stand-in for the Paper server API, for running the plug-in without Paper.
package org.bukkit;

import io.papermc.paper.datapack.DatapackManager;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares only a small part of Paper's Server methods.
 */
public interface Server {
    BukkitScheduler getScheduler();
    PluginManager getPluginManager();
    Collection<? extends Player> getOnlinePlayers();
    List<World> getWorlds();
    boolean dispatchCommand(CommandSender sender, String commandLine);
    CommandSender createCommandSender(Consumer<? super Component> feedback);
    void reloadData();
    DatapackManager getDatapackManager();
}
