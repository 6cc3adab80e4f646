/*
 * Mirrors the waystone list held in the datapack's command storage into the plugin's data manager.
 * A full scan is queued on the server scheduler, reads the storage by dispatching a command,
 * captures the feedback as plain text, cuts the waystones list into top-level compound blocks and
 * turns each block into a WaystoneEntry by regex before passing the whole list to the data
 * manager. A second path reads only the list element at one marker's position and adds that single
 * entry. The scanInProgress flag is the only mutable state, and it is set only for the length of a
 * full scan.
 */
package com.talvaren.sync.waystone;

import com.talvaren.sync.TalvaRenCompanionPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Marker;

/**
 * Reads waystone data from the PK Waystones datapack storage and updates the
 * plugin's data manager cache.
 *
 * <h3>How it works</h3>
 * <p>The datapack stores all waystone data in the command storage
 * {@code pk:waystones database}. We read that storage with
 * {@code data get storage pk:waystones database} and capture command
 * feedback through a custom {@link CommandSender} whose messages are
 * serialized to plain text.</p>
 *
 * <h3>Output format (SNBT)</h3>
 * <pre>{
 *   waystones: [
 *     { id: 3, location: {x: 100, y: 64, z: -200, dimension: "minecraft:overworld"},
 *       variant: "stone", name: "{text:\"Home\"}" },
 *     …
 *   ]
 * }</pre>
 *
 * <h3>Parsing</h3>
 * <p>SNBT is not JSON — keys are unquoted. Instead of a JSON parser the
 * scanner uses targeted regex extractions on the known field patterns.</p>
 */
public final class WaystoneScanner {

    private final TalvaRenCompanionPlugin plugin;
    /**
     * True only while performScan runs, so scheduleScan ignores requests that arrive during a
     * scan; volatile so a caller on another thread reads the latest value.
     */
    private volatile boolean scanInProgress = false;

    // Regex patterns — one per field we care about.
    private static final Pattern FIELD_ID        = Pattern.compile("\\bid:\\s*(\\d+)");
    private static final Pattern FIELD_DIMENSION = Pattern.compile("dimension:\\s*\"([^\"]+)\"");
    /**
     * The \b boundary stops x from matching a longer key that ends in x; find() keeps the first
     * hit, so in "location: {x: 100, ..." this yields 100.
     */
    private static final Pattern FIELD_X         = Pattern.compile("\\bx:\\s*(-?\\d+)");
    private static final Pattern FIELD_Y         = Pattern.compile("\\by:\\s*(-?\\d+)");
    private static final Pattern FIELD_Z         = Pattern.compile("\\bz:\\s*(-?\\d+)");
    private static final Pattern FIELD_VARIANT   = Pattern.compile("variant:\\s*\"([^\"]+)\"");
    // name can be plain {text:"Home"} or a bare string "/spawn"
    private static final Pattern FIELD_NAME_TEXT = Pattern.compile("\\bname:\\s*\\{[^}]*text:\\s*\"([^\"]+)\"");
    /**
     * Fallback for a bare string, e.g. name: "/spawn" yields /spawn; only used when the braced
     * form finds nothing.
     */
    private static final Pattern FIELD_NAME_STR  = Pattern.compile("\\bname:\\s*\"([^\"]+)\"");

    public WaystoneScanner(TalvaRenCompanionPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Queues a full scan on the next server tick.
     * No-op if a scan is already in progress.
     *
     * @param triggeredBy human-readable reason, for logging only
     */
    public void scheduleScan(String triggeredBy) {
        // A busy scan makes this a no-op, so the request is dropped rather than queued after the
        // running scan.
        if (scanInProgress) return;
        Bukkit.getScheduler().runTask(plugin, () -> performScan(triggeredBy));
    }

    /**
     * Reads the datapack storage entry for a single newly-placed waystone and
     * adds it to the cache immediately.
     *
     * <p>The bottom block of the waystone is directly below the marker.
     * We query using that position so we never need to re-read the whole DB.</p>
     */
    public void scanSingleFromMarker(Marker marker) {
        int baseX   = marker.getLocation().getBlockX();
        int baseY   = marker.getLocation().getBlockY() - 1; // bottom block is 1 below the marker
        int baseZ   = marker.getLocation().getBlockZ();
        String dim  = marker.getWorld().key().toString();

        // Filters the list to elements whose location compound equals this position, e.g. marker
        // block at 10,65,-4 in the overworld queries y:64.
        String selector = "pk:waystones database.waystones[{location:{x:" + baseX
                + ",y:" + baseY + ",z:" + baseZ + ",dimension:\"" + dim + "\"}}]";

        String raw = runCommandAndCapture("data get storage " + selector);
        // The capture helper always returns a string, so blank means the command gave no feedback
        // at all.
        if (raw.isBlank()) {
            plugin.getLogger().warning("[Lifecycle] No storage entry found at "
                    + baseX + "," + baseY + "," + baseZ + " in " + dim);
            return;
        }

        // The regexes search the whole feedback, so any text before the compound does not stop
        // them from finding fields.
        WaystoneEntry entry = parseBlock(raw);

        if (entry == null) {
            plugin.getLogger().warning("[Lifecycle] Could not parse waystone data at "
                    + baseX + "," + baseY + "," + baseZ);
            return;
        }

        plugin.getDataManager().addEntry(entry);

        if (plugin.isLogScanner()) {
            plugin.getLogger().info("[Lifecycle] Waystone cached: id=" + entry.getId()
                    + "\" at " + entry.locationString());
        }
    }

    private void performScan(String triggeredBy) {
        scanInProgress = true;
        try {
            if (plugin.isLogScanner()) {
                plugin.getLogger().info("[Scanner] Starting scan (trigger: " + triggeredBy + ")");
            }

            // This runs on the main thread through runTask, which is where the command dispatch
            // happens.
            String raw = runCommandAndCapture("data get storage pk:waystones database");

            if (raw == null || raw.isBlank()) {
                plugin.getLogger().warning(
                        "[Waystones] No output from storage command. "
                                + "Is the PK Waystones datapack installed and loaded?");
                return;
            }

            if (plugin.isLogScanner()) {
                plugin.getLogger().info("[Scanner] Raw output (" + raw.length() + " chars): "
                        + raw.substring(0, Math.min(300, raw.length())) + "...");
            }

            List<WaystoneEntry> entries = parseSNBT(raw);

            if (plugin.isLogScanner()) {
                plugin.getLogger().info("[Scanner] Parsed " + entries.size() + " waystone(s):");
                for (WaystoneEntry e : entries) plugin.getLogger().info("  " + e);
            }

            // Passes the full parsed list, which may be empty if every block lacked an id.
            plugin.getDataManager().saveEntries(entries);

            plugin.getLogger().info("[Waystones] Cache updated — " + entries.size()
                    + " waystone(s) (trigger: " + triggeredBy + ")");

        } catch (Exception e) {
            // Any failure in dispatch, parsing or saving ends here instead of escaping the
            // scheduler task.
            plugin.getLogger().severe("[Waystones] Scan failed: " + e.getMessage());
            if (plugin.isLogScanner()) e.printStackTrace();
        } finally {
            // Cleared in finally so a failed scan does not block every later scheduleScan call.
            scanInProgress = false;
        }
    }

    // -------------------------------------------------------------------------
    // Command execution + capture
    // -------------------------------------------------------------------------

    /**
     * Dispatches a Minecraft command through a capturing command sender and
     * returns all feedback messages joined by newlines.
     */
    private String runCommandAndCapture(String command) {
        StringBuilder captured = new StringBuilder();

        // Each feedback component is flattened to plain text and appended, with a newline between
        // messages.
        CommandSender sender = plugin.getServer().createCommandSender(component -> {
            String plain = PlainTextComponentSerializer.plainText().serialize(component);
            if (!captured.isEmpty()) captured.append('\n');
            captured.append(plain);
        });
        // Feedback arrives while the command executes, so the buffer is read only after dispatch
        // returns.
        plugin.getServer().dispatchCommand(sender, command);
        return captured.toString();
    }

    // -------------------------------------------------------------------------
    // SNBT parser
    // -------------------------------------------------------------------------

    /**
     * Parses the waystones list out of the full storage SNBT dump.
     *
     * Strategy:
     * 1. Find "waystones:" in the input.
     * 2. Take the text from the '[' that follows.
     * 3. Walk the list character-by-character, collecting balanced { ... } blocks.
     * 4. Run targeted regex over each block to pull out the fields we need.
     */
    private List<WaystoneEntry> parseSNBT(String raw) {
        if (raw == null || raw.isBlank()) return List.of();

        // Skip any leading feedback text before the compound
        int compoundStart = raw.indexOf('{');
        // Starting at the first brace drops the prefix that the server puts before the storage
        // contents.
        if (compoundStart < 0) return List.of();
        String snbt = raw.substring(compoundStart);

        // Find the waystones list
        int wsStart = snbt.indexOf("waystones:");
        if (wsStart < 0) return List.of();

        String wsSub = snbt.substring(wsStart);
        // Taking the first bracket after the key limits parsing to the waystones list.
        int listStart = wsSub.indexOf('[');
        if (listStart < 0) return List.of();

        // Passes a string that begins with '[', the precondition extractCompoundBlocks relies on.
        List<String> blocks = extractCompoundBlocks(wsSub.substring(listStart));

        List<WaystoneEntry> results = new ArrayList<>();
        for (String block : blocks) {
            WaystoneEntry entry = parseBlock(block);
            if (entry != null) results.add(entry);
        }
        return results;
    }

    /**
     * Walks a string that starts with '[' and returns each top-level '{...}' block.
     * Respects nested braces/brackets and quoted strings.
     */
    private List<String> extractCompoundBlocks(String listRaw) {
        List<String> blocks = new ArrayList<>();
        int depth      = 0;
        // -1 marks that no block is open; a closing brace seen with no open block adds nothing.
        int blockStart = -1;
        boolean inString = false;

        for (int i = 0; i < listRaw.length(); i++) {
            char c = listRaw.charAt(i);

            // A quote preceded by a backslash is treated as escaped and does not toggle string
            // mode, so braces inside names are ignored.
            if (c == '"' && (i == 0 || listRaw.charAt(i - 1) != '\\')) {
                inString = !inString;
            }
            if (inString) continue;

            switch (c) {
                case '[', '(' -> depth++;
                case ']', ')' -> {
                    depth--;
                    // The list's own closing bracket ends the walk; what follows the list is not read.
                    if (depth == 0) return blocks;
                }
                case '{' -> {
                    // The leading '[' raises depth to 1, so a brace opened at depth 1 is a list
                    // element and deeper braces are nested fields.
                    if (depth == 1) blockStart = i;  // direct child of the list
                    depth++;
                }
                case '}' -> {
                    depth--;
                    // After the decrement depth is back to 1 only at the element's own closing
                    // brace; for "[{a:{b:1}}]" one block "{a:{b:1}}" is added.
                    if (depth == 1 && blockStart >= 0) {
                        blocks.add(listRaw.substring(blockStart, i + 1));
                        blockStart = -1;
                    }
                }
            }
        }
        return blocks;
    }

    /**
     * Extracts all fields from a single SNBT waystone compound block using regex.
     */
    private WaystoneEntry parseBlock(String block) {
        String idStr = match(FIELD_ID, block);
        // A block with no id is skipped entirely by returning null, which both callers check.
        if (idStr == null) return null;

        // An id too large for int, such as 99999999999, throws inside parseIntSafe and becomes -1.
        int id      = parseIntSafe(idStr, -1);
        String dim  = match(FIELD_DIMENSION, block);
        int x       = parseIntSafe(match(FIELD_X, block), 0);
        // Missing coordinates default to x 0, y 64, z 0; name is the only field left null when
        // absent.
        int y       = parseIntSafe(match(FIELD_Y, block), 64);
        int z       = parseIntSafe(match(FIELD_Z, block), 0);
        String var  = match(FIELD_VARIANT, block);

        // Prefer the {text:"…"} form, fall back to a bare string "…"
        String name = match(FIELD_NAME_TEXT, block);
        // The braced pattern stops at the first closing brace, so text must come before any nested
        // brace, e.g. name: {text: "Home"} yields Home.
        if (name == null) name = match(FIELD_NAME_STR, block);

        return new WaystoneEntry(
                id, x, y, z,
                dim  != null ? dim  : "minecraft:overworld",
                var  != null ? var  : "stone",
                name
        );
    }

    private static String match(Pattern pattern, String input) {
        Matcher m = pattern.matcher(input);
        // Returns only the first occurrence of the field within the input.
        return m.find() ? m.group(1) : null;
    }

    private static int parseIntSafe(String s, int fallback) {
        if (s == null) return fallback;
        // Both null and unparsable text fall back, so callers never see a NumberFormatException.
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return fallback; }
    }
}
