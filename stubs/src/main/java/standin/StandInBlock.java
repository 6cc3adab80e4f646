// Stand-in for the Paper server (the host this plug-in runs on), not the real server.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;

/** A position in a world; its data is what the world holds there, AIR where none was set. */
public record StandInBlock(StandInWorld getWorld, int getX, int getY, int getZ) implements Block {

    @Override
    public Material getType() { return getBlockData().getMaterial(); }

    @Override
    public Location getLocation() { return new Location(getWorld, getX, getY, getZ); }

    @Override
    public BlockData getBlockData() {
        return getWorld.blocks.getOrDefault(getX + "," + getY + "," + getZ, Material.AIR.createBlockData());
    }

    @Override
    public void setBlockData(BlockData data) { getWorld.blocks.put(getX + "," + getY + "," + getZ, data); }
}
