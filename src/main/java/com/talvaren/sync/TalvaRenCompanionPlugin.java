/*
 * Starts the companion plugin and holds the state its parts share. onEnable builds the data
 * manager, scanner, Bedrock manager and visual listener, then registers listeners, the command and
 * config flags, installs skull textures and the datapack, and last either schedules a scan or
 * loads the cache from disk. Other components reach one another through the getters here, and read
 * the per-player active waystone session map and the logging and visual flags through it. The
 * PacketEvents listener alone is set up one tick later, so code that reads it must allow for null.
 */
package com.talvaren.sync;

import com.github.retrooper.packetevents.PacketEvents;
import com.talvaren.sync.bedrock.BedrockPlayerManager;
import com.talvaren.sync.bedrock.GeyserSkullManager;
import com.talvaren.sync.command.WaystoneCommand;
import com.talvaren.sync.datapack.CompanionDatapackInstaller;
import com.talvaren.sync.listener.InventoryPatchListener;
import com.talvaren.sync.listener.VisualListener;
import com.talvaren.sync.listener.WaystoneHookListener;
import com.talvaren.sync.listener.WaystoneInteractListener;
import com.talvaren.sync.listener.WaystoneLifecycleListener;
import com.talvaren.sync.waystone.DataManager;
import com.talvaren.sync.waystone.WaystoneEntry;
import com.talvaren.sync.waystone.WaystoneScanner;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class TalvaRenCompanionPlugin extends JavaPlugin {

    /**
     * Each of these is assigned in onEnable before any listener or command is registered, so
     * components built there can call the getters; before onEnable runs they are null.
     */
    private DataManager dataManager;
    private WaystoneScanner scanner;
    private BedrockPlayerManager bedrockPlayerManager;
    private VisualListener visualListener;

    /**
     * Assigned only inside the task scheduled in onEnable, so it stays null until the tick after
     * enable and its getter can return null until then.
     */
    private InventoryPatchListener inventoryPatchListener;

    /**
     * Maps player UUID → the waystone of that player's active session.
     */
    private final Map<UUID, WaystoneEntry> activeWaystoneSession = new ConcurrentHashMap<>();

    // ── Config flags (set by applyConfig) ──────────────────────────────────────
    private boolean visualsEnabled   = true;
    /**
     * The log flags start false and visualsEnabled starts true; these match the defaults
     * applyConfig uses for missing config keys.
     */
    private boolean logVisualSend    = false;
    private boolean logChunkTracking = false;
    private boolean logLifecycle     = false;
    private boolean logScanner       = false;
    private boolean logDataManager   = false;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only if none exists yet, so the getConfig reads in
        // applyConfig and the scan-on-startup check below see a file.
        saveDefaultConfig();

        this.dataManager           = new DataManager(this);
        this.scanner               = new WaystoneScanner(this);
        this.bedrockPlayerManager  = new BedrockPlayerManager(this);
        this.visualListener        = new VisualListener(this);

        // Chunk tracking listener
        Bukkit.getPluginManager().registerEvents(visualListener, this);
        getLogger().info("Waystone chunk tracking listener registered.");

        // Interact and hook listeners
        Bukkit.getPluginManager().registerEvents(new WaystoneInteractListener(this), this);
        Bukkit.getPluginManager().registerEvents(new WaystoneHookListener(this), this);
        getLogger().info("Waystone interact and hook listeners registered.");

        // The inventory patch listener is registered with PacketEvents on the next tick
        Bukkit.getScheduler().runTask(this, () -> {
            // Runs on the main thread one tick after onEnable returns, not during enable itself.
            inventoryPatchListener = new InventoryPatchListener(this);
            PacketEvents.getAPI()
                .getEventManager()
                .registerListener(inventoryPatchListener);
            getLogger().info("Inventory patch listener registered.");
        });

        // Lifecycle listener
        Bukkit.getPluginManager().registerEvents(new WaystoneLifecycleListener(this), this);
        getLogger().info("Waystone lifecycle listener registered.");

        WaystoneCommand cmd = new WaystoneCommand(this);
        // getCommand finds the command only if "pkcom" is declared in plugin.yml; the same object
        // is both executor and tab completer.
        getCommand("pkcom").setExecutor(cmd);
        getCommand("pkcom").setTabCompleter(cmd);

        // Until this line the flags hold their field defaults; calling it again later re-reads
        // them from the current in-memory config.
        applyConfig();

        // Register the waystone skull textures in Geyser's custom-skulls.yml for Bedrock clients.
        new GeyserSkullManager(this).ensureVariantTexturesRegistered();

        // Install the companion datapack.
        new CompanionDatapackInstaller(this).ensureInstalled();

        // Three cases: with scan-on-startup true a scan is scheduled whether or not a cache
        // exists; with it false and no cache file a scan is scheduled as well; only when false and
        // the cache exists is the cache loaded instead of scanning.
        boolean scanOnStartup = getConfig().getBoolean("scan-on-startup", false);
        if (scanOnStartup) {
            getLogger().info("Scan on startup enabled — scanning datapack storage...");
            scanner.scheduleScan("startup");
        } else if (!dataManager.cacheFileExists()) {
            getLogger().info("No cache file found — running initial scan...");
            scanner.scheduleScan("startup-no-cache");
        } else {
            getLogger().info("Cache file found — loading from disk.");
            // The cache is loaded in place here rather than through the scanner, so no "startup"
            // scan reason is logged in this case.
            dataManager.loadFromDisk();
        }

        getLogger().info("talvaRen Companion v" + getDescription().getVersion() + " enabled.");
    }

    @Override
    public void onDisable() {
        // The null check covers a disable that happens before the deferred registration task has
        // run.
        if (inventoryPatchListener != null) {
            PacketEvents.getAPI().getEventManager().unregisterListener(inventoryPatchListener);
        }
        getLogger().info("talvaRen Companion disabled.");
    }

    /** Loads config-dependent flags. */
    public void applyConfig() {
        // Each key falls back to the given default when absent, so an empty config gives visuals
        // on and all logging off.
        visualsEnabled   = getConfig().getBoolean("visuals-enabled", true);
        logVisualSend    = getConfig().getBoolean("log.visual-send",    false);
        logChunkTracking = getConfig().getBoolean("log.chunk-tracking", false);
        logLifecycle     = getConfig().getBoolean("log.lifecycle",      false);
        logScanner       = getConfig().getBoolean("log.scanner",        false);
        logDataManager   = getConfig().getBoolean("log.data-manager",   false);
    }

    // ── Accessors ──────────────────────────────────────────────────────────────

    public DataManager getDataManager() { return dataManager; }
    public VisualListener getVisualListener() { return visualListener; }
    public WaystoneScanner getScanner() { return scanner; }
    public BedrockPlayerManager getBedrockPlayerManager() { return bedrockPlayerManager; }
    public InventoryPatchListener getInventoryPatchListener() { return inventoryPatchListener; }

    /**
     * ConcurrentHashMap rejects null keys and values, so uuid and entry must both be non-null; a
     * second call for the same player replaces the earlier session.
     */
    public void setActiveSession(UUID uuid, WaystoneEntry entry) {
        activeWaystoneSession.put(uuid, entry);
    }

    public WaystoneEntry getActiveSession(UUID uuid) {
        // Returns null when the player has no session.
        return activeWaystoneSession.get(uuid);
    }

    public void clearActiveSession(UUID uuid) {
        // Removing a player with no session does nothing.
        activeWaystoneSession.remove(uuid);
    }

    public boolean isVisualsEnabled()    { return visualsEnabled; }
    public boolean isLogVisualSend()     { return logVisualSend; }
    public boolean isLogChunkTracking()  { return logChunkTracking; }
    public boolean isLogLifecycle()      { return logLifecycle; }
    public boolean isLogScanner()        { return logScanner; }
    public boolean isLogDataManager()    { return logDataManager; }
}
