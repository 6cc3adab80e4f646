// Stand-in for the Paper server (the host this plug-in runs on), not the real server.
package standin;

import org.bukkit.Chunk;
import org.bukkit.World;

/** A chunk, equal to any other of the same world and coordinates. */
public record StandInChunk(World getWorld, int getX, int getZ) implements Chunk {}
