/*
 * Holds the in-memory list of waystone entries and mirrors it to pk_waystones.json in the plugin
 * data folder. Every change (saveEntries, addEntry, or a removeByLocation that removes something)
 * rewrites the whole file through persist, while lookups read only the cache. The cache starts
 * empty and is filled from an existing file only by loadFromDisk, so saving before loading
 * overwrites the file with just the given entries. The file holds a last_updated timestamp, a
 * waystone_count and the waystones array.
 */
package com.talvaren.sync.waystone;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvaren.sync.TalvaRenCompanionPlugin;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public final class DataManager {

    /**
     * With HTML escaping disabled, characters such as < > & in names are written literally rather
     * than as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final TalvaRenCompanionPlugin plugin;
    private final File jsonFile;
    /**
     * This list is replaced as a whole by saveEntries and loadFromDisk, and changed in place by
     * addEntry and removeByLocation.
     */
    private List<WaystoneEntry> cache = new ArrayList<>();

    public DataManager(TalvaRenCompanionPlugin plugin) {
        this.plugin = plugin;
        this.jsonFile = new File(plugin.getDataFolder(), "pk_waystones.json");
    }

    /**
     * The given list is copied, so later changes by the caller do not reach the cache.
     */
    public void saveEntries(List<WaystoneEntry> entries) {
        cache = new ArrayList<>(entries);
        persist();
        if (plugin.isLogDataManager()) {
            plugin.getLogger().info("[DataManager] Saved " + entries.size() + " entries to " + jsonFile.getName());
        }
    }

    /**
     * Entries are matched by id: an existing id is replaced at its current position, and a new id
     * is appended at the end.
     */
    public void addEntry(WaystoneEntry entry) {
        for (int i = 0; i < cache.size(); i++) {
            if (cache.get(i).getId() == entry.getId()) {
                cache.set(i, entry);
                persist();
                if (plugin.isLogDataManager()) {
                    plugin.getLogger().info("[DataManager] Updated waystone id=" + entry.getId()
                            + " at " + entry.locationString());
                }
                return;
            }
        }
        cache.add(entry);
        persist();
        if (plugin.isLogDataManager()) {
            plugin.getLogger().info("[DataManager] Added waystone id=" + entry.getId()
                    + " at " + entry.locationString());
        }
    }

    /**
     * Removes every entry at these coordinates in this dimension, and writes the file only when at
     * least one entry was removed.
     */
    public boolean removeByLocation(int x, int y, int z, String dimension) {
        boolean removed = cache.removeIf(e ->
                e.getX() == x && e.getY() == y && e.getZ() == z &&
                e.getDimension().equals(dimension));
        if (removed) persist();
        return removed;
    }

    /**
     * This is a read-only view over the current list, so it reflects later additions and removals
     * but not a list that saveEntries or loadFromDisk puts in its place.
     */
    public List<WaystoneEntry> getCachedEntries() {
        return Collections.unmodifiableList(cache);
    }

    /**
     * This is a linear scan that returns the first match in insertion order.
     */
    public Optional<WaystoneEntry> findByLocation(int x, int y, int z, String dimension) {
        return cache.stream().filter(e ->
                e.getX() == x && e.getY() == y && e.getZ() == z &&
                e.getDimension().equals(dimension)).findFirst();
    }

    /**
     * A missing file, or a missing "waystones" key, leaves the cache untouched. Only "name" is
     * optional here, and WaystoneEntry turns a null name into "Waystone". Only IOException is
     * caught.
     */
    public void loadFromDisk() {
        if (!jsonFile.exists()) return;
        try (FileReader fr = new FileReader(jsonFile)) {
            JsonObject root = GSON.fromJson(fr, JsonObject.class);
            if (root == null || !root.has("waystones")) return;
            JsonArray array = root.getAsJsonArray("waystones");
            List<WaystoneEntry> loaded = new ArrayList<>();
            for (JsonElement el : array) {
                JsonObject obj = el.getAsJsonObject();
                loaded.add(new WaystoneEntry(
                        obj.get("id").getAsInt(),
                        obj.get("x").getAsInt(),
                        obj.get("y").getAsInt(),
                        obj.get("z").getAsInt(),
                        obj.get("dimension").getAsString(),
                        obj.get("variant").getAsString(),
                        obj.has("name") ? obj.get("name").getAsString() : null
                ));
            }
            // The cache is replaced only after every element has parsed, so a failure partway
            // through keeps the previous cache.
            cache = new ArrayList<>(loaded);
            plugin.getLogger().info("[DataManager] Loaded " + loaded.size() + " waystone(s) from cache file.");
        } catch (IOException e) {
            plugin.getLogger().warning("[DataManager] Failed to load cache: " + e.getMessage());
        }
    }

    /**
     * Parses the file again on each call: it returns "Never" when the file is absent, and
     * "Unknown" when the key is missing or reading fails.
     */
    public String getLastUpdated() {
        if (!jsonFile.exists()) return "Never";
        try (FileReader fr = new FileReader(jsonFile)) {
            JsonObject root = GSON.fromJson(fr, JsonObject.class);
            if (root != null && root.has("last_updated")) {
                return root.get("last_updated").getAsString();
            }
        } catch (IOException ignored) {}
        return "Unknown";
    }

    public boolean cacheFileExists() {
        return jsonFile.exists();
    }

    /**
     * Builds the whole JSON document from the cache and overwrites the file. A write failure is
     * only logged, and the in-memory cache keeps the change.
     */
    private void persist() {
        JsonObject root = new JsonObject();
        root.addProperty("last_updated", Instant.now().toString());
        root.addProperty("waystone_count", cache.size());
        JsonArray array = new JsonArray();
        for (WaystoneEntry e : cache) array.add(toJson(e));
        root.add("waystones", array);

        try {
            if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
            try (FileWriter fw = new FileWriter(jsonFile)) {
                GSON.toJson(root, fw);
            }
        } catch (IOException e) {
            plugin.getLogger().severe("[DataManager] Failed to write pk_waystones.json: " + e.getMessage());
        }
    }

    private static JsonObject toJson(WaystoneEntry e) {
        JsonObject obj = new JsonObject();
        obj.addProperty("id", e.getId());
        obj.addProperty("x", e.getX());
        obj.addProperty("y", e.getY());
        obj.addProperty("z", e.getZ());
        obj.addProperty("dimension", e.getDimension());
        obj.addProperty("variant", e.getVariant());
        obj.addProperty("name", e.getName());
        return obj;
    }
}
