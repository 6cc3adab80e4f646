// Stand-in for the Paper server API, for running the plug-in without Paper.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
