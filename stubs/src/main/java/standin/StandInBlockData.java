// Stand-in for the Paper server (the host this plug-in runs on), not the real server.
package standin;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Barrel;

/** Block data made from a string such as "stone_slab[type=top]". */
public class StandInBlockData implements BlockData {

    private final Material material;
    private final String properties;

    private StandInBlockData(Material material, String properties) {
        this.material = material;
        this.properties = properties;
    }

    /** An unknown material throws IllegalArgumentException, as Bukkit.createBlockData does. */
    public static BlockData parse(String data) {
        int bracket = data.indexOf('[');
        String name = (bracket < 0 ? data : data.substring(0, bracket)).replace("minecraft:", "");
        Material material = Material.valueOf(name.toUpperCase(Locale.ROOT));
        // Properties are kept as written and never checked; Bukkit rejects unknown ones, and its
        // getAsString lists every property of the state.
        String properties = bracket < 0 ? "" : data.substring(bracket);
        // Only barrels get a typed interface here; in Bukkit, other materials' data implements
        // theirs too, such as Slab.
        return material == Material.BARREL ? new OfBarrel(properties) : new StandInBlockData(material, properties);
    }

    @Override
    public Material getMaterial() { return material; }

    @Override
    public String getAsString() { return "minecraft:" + material.name().toLowerCase(Locale.ROOT) + properties; }

    @Override
    public String toString() { return getAsString(); }

    private static final class OfBarrel extends StandInBlockData implements Barrel {

        private static final Pattern FACING = Pattern.compile("facing=(\\w+)");

        private OfBarrel(String properties) {
            super(Material.BARREL, properties);
        }

        @Override
        public BlockFace getFacing() {
            Matcher m = FACING.matcher(getAsString());
            return m.find() ? BlockFace.valueOf(m.group(1).toUpperCase(Locale.ROOT)) : BlockFace.NORTH;
        }
    }
}
