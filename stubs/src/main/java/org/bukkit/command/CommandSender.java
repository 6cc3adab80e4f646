// Stand-in for the Paper server API, for running the plug-in without Paper.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);
    boolean hasPermission(String permission);
}
