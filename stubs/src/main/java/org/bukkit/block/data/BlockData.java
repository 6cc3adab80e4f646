// Stand-in for the Paper server API, for running the plug-in without Paper.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {
    Material getMaterial();
    /** "minecraft:name[property=value,...]" as it was made. */
    String getAsString();
}
