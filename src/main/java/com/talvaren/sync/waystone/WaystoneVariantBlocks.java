/*
 * Maps each variant name to four block names: a slab and a wall block id stored in lowercase, plus
 * a middle block and a top carpet stored in uppercase material-style names. forVariant finds a
 * constant by exact, case-sensitive comparison of the name, and it returns null when no name
 * matches. The slab and wall getters add fixed block-state properties to the stored id, while the
 * middle block and carpet names are returned unchanged. No field changes after construction, so
 * every constant has fixed values.
 */
package com.talvaren.sync.waystone;

/**
 * Maps waystone variant names to their corresponding block materials.
 *
 * Each variant defines:
 *   - slabBlock   : the slab block id
 *   - wallBlock   : the wall block id
 *   - middleBlock : the material name of the middle block
 *   - topCarpet   : the material name of the top carpet
 *
 * The slab and wall block data strings include the required blockstate
 * properties.
 */
public enum WaystoneVariantBlocks {

    ANDESITE(
        "andesite",
            "stone_slab",
            "stone_brick_wall",
        "LODESTONE",
        "LIGHT_GRAY_CARPET"
    ),

    COPPER(
        "copper",
            "cut_copper_slab",
            "resin_brick_wall",
        "CHISELED_COPPER",
        "ORANGE_CARPET"
    ),

    DEEPSLATE(
        "deepslate",
            "cobbled_deepslate_slab",
            "cobbled_deepslate_wall",
        "CHISELED_DEEPSLATE",
        "GRAY_CARPET"
    ),

    MOSSY(
        "mossy",
            "mossy_stone_brick_slab",
            "mossy_stone_brick_wall",
        "CHISELED_STONE_BRICKS",
        "PALE_MOSS_CARPET"
    ),

    NETHER(
        "nether",
            "nether_brick_slab",
            "nether_brick_wall",
        "CHISELED_NETHER_BRICKS",
        "RED_CARPET"
    ),

    PRISMARINE(
        "prismarine",
            "prismarine_brick_slab",
            "prismarine_wall",
        "PRISMARINE_BRICKS",
        "CYAN_CARPET"
    ),

    QUARTZ(
        "quartz",
        "quartz_slab",
            "diorite_wall",
        "CHISELED_QUARTZ_BLOCK",
        "WHITE_CARPET"
    ),

    RED_SAND(
        "red_sand",
            "red_sandstone_slab",
            "red_sandstone_wall",
        "CHISELED_RED_SANDSTONE",
        "ORANGE_CARPET"
    ),

    SAND(
        "sand",
            "sandstone_slab",
            "sandstone_wall",
        "CHISELED_SANDSTONE",
        "YELLOW_CARPET"
    ),

    TUFF(
        "tuff",
            "tuff_brick_slab",
            "tuff_wall",
        "CHISELED_TUFF_BRICKS",
        "GRAY_CARPET"
    );

    private final String variantName;
    private final String slabBlock;        // e.g. "stone_slab"
    private final String wallBlock;        // e.g. "stone_brick_wall"
    private final String middleBlock;
    private final String topCarpet;

    WaystoneVariantBlocks(String variantName, String slabBlock, String wallBlock, String middleBlock, String topCarpet) {
        this.variantName  = variantName;
        this.slabBlock    = slabBlock;
        this.wallBlock    = wallBlock;
        this.middleBlock  = middleBlock;
        this.topCarpet    = topCarpet;
    }

    public String middleBlock()   { return middleBlock; }
    public String topCarpet()     { return topCarpet; }

    /**
     * Returns the full block-data string for the slab, explicitly set to top half.
     */
    public String slabBlockData() {
        // Example: QUARTZ gives "quartz_slab[type=top]".
        return slabBlock + "[type=top]";
    }

    /**
     * Returns the full block-data string for the wall, with low connections on
     * all four sides and no post.
     */
    public String wallBlockData() {
        // Example: TUFF gives "tuff_wall[north=low,south=low,east=low,west=low,up=false]".
        return wallBlock + "[north=low,south=low,east=low,west=low,up=false]";
    }

    /**
     * Returns the enum entry matching the given variant name string, or null if
     * no match is found.
     */
    public static WaystoneVariantBlocks forVariant(String name) {
        for (WaystoneVariantBlocks v : values()) {
            // Compares with the stored name first, so a null argument matches nothing and the
            // method returns null.
            if (v.variantName.equals(name)) return v;
        }
        return null;
    }
}
