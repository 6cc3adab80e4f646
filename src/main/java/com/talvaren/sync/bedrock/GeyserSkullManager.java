/*
 * Adds the waystone skull textures from the fixed list to the player-profiles list in
 * custom-skulls.yml when they are not there yet. The path is resolved next to this plugin's data
 * folder, and the whole step is skipped if the file does not exist. Existing entries are gathered
 * by a line-by-line scan, the list is filtered against them, and the missing textures are inserted
 * as quoted list items into the lines read back from the file, which is then rewritten. Read and
 * write failures are logged as warnings and never thrown, so startup continues either way.
 */
package com.talvaren.sync.bedrock;

import com.talvaren.sync.TalvaRenCompanionPlugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Registers coloured waystone skull textures in Geyser's custom-skulls.yml so that
 * Bedrock clients see the correct variant colour on waystone heads.
 */
public final class GeyserSkullManager {

    /**
     * Used only for its data folder path and its logger.
     */
    private final TalvaRenCompanionPlugin plugin;

    // Base64 texture data for the waystone variants.
    private static final List<String> VARIANT_TEXTURES = List.of(
            "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZjg3N2M5NTA5NTg3YjNiODhjOTI3Zjc0YWE2NjlhZTg3MjVhMTRmZjU1ZGY2ZGUwMDRjNDFlMjYxNzg1YTJmOCJ9fX0=",
            "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlL2Q0MGM2NzdmNzg3OGUwOTE0MTMyYmM1NDQ4Mzc2ZTdlZWRjOGQ3NGU5YWQzZTY3MmMzMjg1NTNkY2Q3NDQ3ZmQifX19",
            "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvY2NkODQwMGVjMDNkYTJjYTViMGIyNGUwMzg5MjExNDg3YzM3ZjFhZGYwMzY5ZDk2ZmYyODY4ZTk0NGMwYTIifX19",
            "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlL2IxNDRlMjQwMjA3MDE5MDljNGM1N2FjMmJmMjIxZDk4NGM3OWMyZDFiMmE3YWQxZGYzYWNkZDIxN2U3YmQ0NGEifX19",
            "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZjYzNDdmNmUxNTdmMDMxNjdiNDhiZjc5YzVmMDIwMDRlMTNlODkwNGE2OWFkNjgwZTJkN2ZlOTI3Mjg4ZDg5ZiJ9fX0=",
            "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzcxOThiMWEwODRhYjMwNGNmMDczMTQwNTBlZTIyZjFkMmJiMzMzZjBkODMwZjk0MzRlZDUzNjUwNjM2NDIwYSJ9fX0=",
            "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlLzY1ZDU3OGIwMjkxZGEyOTY2ZDg4MTFhODViMzQ0NTBkZjcwMGUxNDEwOTUwMDAxNWYyYzc3ZDdiODU4YTMwOGEifX19",
            "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlL2JmZTAwZjI1NDBhYjQyZmE1YTM4ZTE5ZDQ1ZDllM2NlZDQxNzQ2MmQyY2Q1NjFiMWU4NGYwYzVkN2NkOGUxODEifX19",
            "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvZjg3Yjc5N2RlMzEyMjkxM2ZhMDYzOGNlY2Q1NmVlYmVlYzY5NDkzMjkwYWMyNjcyNWY5OGI1ZjJhNjY2NmJmMyJ9fX0=",
            "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHBzOi8vdGV4dHVyZXMubWluZWNyYWZ0Lm5ldC90ZXh0dXJlL2QzNzkzYzg4Y2M2NTg1M2RiN2U2NmM2YjUxZjQ1MjZiYjQ2YzBkMWFlNjU4ODE0MDk0ODk3ODg4OGY1MGIxYWIifX19"
    );

    public GeyserSkullManager(TalvaRenCompanionPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Scans Geyser's custom-skulls.yml and appends any missing waystone variant profiles.
     * Textures already present are not added again.
     */
    public void ensureVariantTexturesRegistered() {
        // A null path means the file is absent; this class never creates it.
        Path skullsFile = resolveSkullsFile();
        if (skullsFile == null) {
            plugin.getLogger().warning("[GeyserSkulls] Could not locate plugins/Geyser-Spigot/custom-skulls.yml. "
                    + "Waystone items may appear as Steve heads on Bedrock clients.");
            return;
        }

        // Null signals a read failure and ends the run; an empty set only means no entries were
        // found, and all textures are then added.
        Set<String> existing = readExistingProfiles(skullsFile);
        if (existing == null) return;

        List<String> toAdd = new ArrayList<>();
        // Keeps the list order; if three of the ten textures are already present, the other seven
        // are appended in their list order.
        for (String texture : VARIANT_TEXTURES) {
            if (!existing.contains(texture)) {
                toAdd.add(texture);
            }
        }

        if (toAdd.isEmpty()) {
            plugin.getLogger().info("[GeyserSkulls] All waystone variant textures already registered.");
            return;
        }

        // Only success is logged here; appendProfiles logs its own failure.
        if (appendProfiles(skullsFile, toAdd)) {
            plugin.getLogger().info("[GeyserSkulls] Registered " + toAdd.size()
                    + " waystone variant texture(s) in custom-skulls.yml.");
        }
    }

    /**
     * The parent of the data folder is taken as the plugins directory, so plugins/<this plugin>
     * leads to plugins/Geyser-Spigot/custom-skulls.yml.
     */
    private Path resolveSkullsFile() {
        // plugins/Geyser-Spigot/custom-skulls.yml — next to our data folder.
        Path pluginsDir = plugin.getDataFolder().getParentFile().toPath();
        Path candidate = pluginsDir.resolve("Geyser-Spigot").resolve("custom-skulls.yml");
        return Files.exists(candidate) ? candidate : null;
    }

    private Set<String> readExistingProfiles(Path file) {
        // Parse the player-profiles list from YAML line by line.
        Set<String> profiles = new LinkedHashSet<>();
        try {
            // Tracks whether the scan is inside the player-profiles block; it turns on at the key
            // line and off at the next non-item line that is not blank or a comment.
            boolean inProfiles = false;
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String trimmed = line.trim();
                // The check runs on the trimmed line, so an indented key also matches, and
                // anything after the colon on that line is skipped by the continue.
                if (trimmed.startsWith("player-profiles:")) {
                    inProfiles = true;
                    continue;
                }
                if (inProfiles) {
                    // Only list items are collected; blank and comment lines inside the block are
                    // passed over without ending it.
                    if (trimmed.startsWith("-")) {
                        // Entry like:  - "base64data"  or  - base64data
                        String val = trimmed.substring(1).trim().replaceAll("^[\"']|[\"']$", "");
                        // One leading and one trailing quote are stripped, so - "abc" and - abc
                        // both give abc, matching how appendProfiles writes entries.
                        if (!val.isBlank()) profiles.add(val);
                    } else if (!trimmed.isBlank() && !trimmed.startsWith("#") && !trimmed.startsWith(" ") && !trimmed.startsWith("\t")) {
                        // Hit a new key — stop
                        inProfiles = false;
                    }
                }
            }
            // The set drops duplicate entries and keeps file order.
            return profiles;
        } catch (IOException e) {
            plugin.getLogger().warning("[GeyserSkulls] Failed to read custom-skulls.yml: " + e.getMessage());
            return null;
        }
    }

    private boolean appendProfiles(Path file, List<String> textures) {
        try {
            // Copied into an ArrayList so lines can be inserted at an index below.
            List<String> lines = new ArrayList<>(Files.readAllLines(file, StandardCharsets.UTF_8));

            // Find the player-profiles: key.
            int profilesIdx = -1;
            // Only the first player-profiles line is used if the key appears more than once.
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).trim().startsWith("player-profiles:")) {
                    profilesIdx = i;
                    break;
                }
            }

            if (profilesIdx < 0) {
                // No player-profiles key — append it at the end.
                lines.add("");
                lines.add("player-profiles:");
                // Pointing at the new last line makes the search loop below start at the end, so
                // insertAt equals the list size and the items are appended.
                profilesIdx = lines.size() - 1;
            }

            // Insert before the first line after the key that is not an item, comment or blank.
            int insertAt;
            // Example: key at index 4, items at 5 and 6, a blank line at 7 and another key at 8
            // gives insertAt 8, so the new items go after the blank line, still within the block.
            for (insertAt = profilesIdx + 1; insertAt < lines.size(); insertAt++) {
                String t = lines.get(insertAt).trim();
                if (!t.startsWith("-") && !t.startsWith("#") && !t.isBlank()) {
                    break; // Hit the next key
                }
            }

            List<String> newLines = new ArrayList<>();
            for (String texture : textures) {
                // Written with two-space indent and double quotes, the form readExistingProfiles
                // strips back to the bare value, so the next run sees them as present.
                newLines.add("  - \"" + texture + "\"");
            }
            lines.addAll(insertAt, newLines);

            // Without CREATE the write needs the file to exist, which resolveSkullsFile checked;
            // TRUNCATE_EXISTING replaces the whole file with the edited lines.
            Files.write(file, lines, StandardCharsets.UTF_8, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
            return true;
        } catch (IOException e) {
            plugin.getLogger().warning("[GeyserSkulls] Failed to write custom-skulls.yml: " + e.getMessage());
            // A false return only suppresses the success message; the file may be left unchanged.
            return false;
        }
    }
}
