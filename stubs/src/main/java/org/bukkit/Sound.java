// Stand-in for the Paper server API, for running the plug-in without Paper.
package org.bukkit;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

public interface Sound extends Keyed {
    Sound BLOCK_PORTAL_TRAVEL = () -> Key.key("block.portal.travel");
}
