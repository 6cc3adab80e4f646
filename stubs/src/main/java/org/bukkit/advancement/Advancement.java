// Stand-in for the Paper server API, for running the plug-in without Paper.
package org.bukkit.advancement;

import org.bukkit.NamespacedKey;

public interface Advancement {
    NamespacedKey getKey();
}
