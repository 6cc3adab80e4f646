/*
 * Value object for one waystone, holding its id, block position, dimension key, variant and
 * display name, all fixed at construction. A null name becomes "Waystone". It also holds the
 * scoreboard tag that marks a waystone's controller Marker, and it gives two string forms, a short
 * location for log messages and a full dump for debugging.
 */
package com.talvaren.sync.waystone;

/** Immutable model for a single waystone entry as stored in pk_waystones.json. */
public final class WaystoneEntry {

    /**
     * The listeners compare Marker scoreboard tags against this exact string to find waystone
     * controllers.
     */
    public static final String CONTROLLER_TAG = "pk.waystones.waystone.controller";

    private final int id;
    private final int x, y, z;
    private final String dimension;
    private final String variant;
    private final String name;

    public WaystoneEntry(int id, int x, int y, int z,
                         String dimension, String variant, String name) {
        this.id = id;
        this.x = x; this.y = y; this.z = z;
        this.dimension = dimension;
        this.variant = variant;
        this.name = name != null ? name : "Waystone";
    }

    public int getId() { return id; }
    public String getDimension() { return dimension; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public String getVariant() { return variant; }
    public String getName() { return name; }

    /** Formatted as "x, y, z (dimension_short)". */
    public String locationString() {
        // For example, 10, 64, -3 in "minecraft:overworld" gives "10, 64, -3 (overworld)".
        return x + ", " + y + ", " + z + " (" + dimension.replace("minecraft:", "") + ")";
    }

    @Override
    public String toString() {
        return "WaystoneEntry{id=" + id + ", name='" + name + "', variant='" + variant +
                "', dim='" + dimension + "', pos=(" + x + "," + y + "," + z + ")}";
    }
}
