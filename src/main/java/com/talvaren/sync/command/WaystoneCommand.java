/*
 * Handles the /pkcom admin command. Permission is checked first, then the first argument chooses a
 * handler. The handlers either report cached waystone data and config flags, schedule a rescan,
 * reload the config, or write one boolean setting. A boolean write goes through setBool, which
 * sets the config value, saves it and calls applyConfig. Turning visuals on or off also schedules
 * a push or restore for online players. Tab completion offers the same words for each argument
 * position, and every message is built from the formatting-code constants at the end of the class.
 */
package com.talvaren.sync.command;

import com.talvaren.sync.TalvaRenCompanionPlugin;
import com.talvaren.sync.waystone.WaystoneEntry;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Admin command: /pkcom
 *
 * Sub-commands:
 *   sync      — force a rescan of the datapack storage
 *   reload    — reload config.yml
 *   status    — show plugin status and log flags
 *   list      — list all cached waystones with coordinates
 *   set <option> <value>
 *             — update a log/config flag (writes to config.yml)
 */
public final class WaystoneCommand implements CommandExecutor, TabCompleter {

    /**
     * Gives access to the scanner, data manager, config, scheduler and visual listener; every
     * handler reaches plugin state through it.
     */
    private final TalvaRenCompanionPlugin plugin;

    public WaystoneCommand(TalvaRenCompanionPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns true on every path, so Bukkit never prints the usage text from plugin.yml. Missing
     * or unknown sub-commands show the help list instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command,
                              String label, String[] args) {
        if (!sender.hasPermission("pkcom.admin")) {
            sender.sendMessage(PRE + ERR + "You don't have permission.");
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // The first argument is lowercased, so "/pkcom SYNC" and "/pkcom sync" take the same
        // branch.
        switch (args[0].toLowerCase()) {
            case "sync"   -> handleSync(sender);
            case "reload" -> handleReload(sender);
            case "status" -> handleStatus(sender);
            case "list"   -> handleList(sender);
            case "set"    -> handleSet(sender, args);
            default       -> sendHelp(sender);
        }
        return true;
    }

    // =========================================================================
    // Sub-command handlers
    // =========================================================================

    private void handleSync(CommandSender sender) {
        // This message and the one after it are sent before the scan runs. They only confirm that
        // the scan has been queued.
        sender.sendMessage(PRE + HI + "Forcing cache refresh...");
        // runTask runs the lambda on the main server thread on a later tick. The scan is requested
        // there, tagged with the reason "manual-sync".
        plugin.getServer().getScheduler().runTask(plugin,
                () -> plugin.getScanner().scheduleScan("manual-sync"));
        sender.sendMessage(PRE + OK + "Scan scheduled.");
    }

    private void handleReload(CommandSender sender) {
        // reloadConfig rereads config.yml from disk and must come before applyConfig. If the order
        // were reversed, applyConfig would still see the old in-memory values.
        plugin.reloadConfig();
        plugin.applyConfig();
        sender.sendMessage(PRE + OK + "config.yml reloaded.");
    }

    private void handleStatus(CommandSender sender) {
        // All values are read before anything is printed. The count comes from the cached entry
        // list, so it reflects the last scan, not the world as it is now.
        int     count        = plugin.getDataManager().getCachedEntries().size();
        String  updated      = plugin.getDataManager().getLastUpdated();
        // getBoolean falls back to false when the key is missing from config.yml.
        boolean scanOnStart  = plugin.getConfig().getBoolean("scan-on-startup", false);
        // Counts only the online players that the Bedrock player manager reports as Bedrock
        // players. For example, 5 online players with 2 on Bedrock shows 2.
        long    bedrockOnline = plugin.getServer().getOnlinePlayers().stream()
                .filter(p -> plugin.getBedrockPlayerManager().isBedrockPlayer(p)).count();

        sender.sendMessage("");
        sender.sendMessage(PRE + "\u00A7b\u00A7lpkWaystones Companion v"
                + plugin.getDescription().getVersion());
        // Grey horizontal rule that separates the cache summary from the flag section below.
        sender.sendMessage("\u00a77\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        sender.sendMessage("\u00A77  Waystones Cached : " + "\u00A7f" + count);
        sender.sendMessage("\u00A77  Last Updated     : " + "\u00A7f" + updated);
        sender.sendMessage("\u00A77  Scan on Startup  : " + flag(scanOnStart));
        sender.sendMessage("\u00A77  Bedrock Online   : " + "\u00A7f" + bedrockOnline);
        sender.sendMessage("\u00a77\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        sender.sendMessage("\u00A77  Visuals Enabled    : " + flag(plugin.isVisualsEnabled()));
        sender.sendMessage("\u00A77  Log visual-send    : " + flag(plugin.isLogVisualSend()));
        sender.sendMessage("\u00A77  Log chunk-tracking : " + flag(plugin.isLogChunkTracking()));
        sender.sendMessage("\u00A77  Log lifecycle      : " + flag(plugin.isLogLifecycle()));
        sender.sendMessage("\u00A77  Log scanner        : " + flag(plugin.isLogScanner()));
        sender.sendMessage("\u00A77  Log data-manager   : " + flag(plugin.isLogDataManager()));
        sender.sendMessage("");
    }

    private void handleList(CommandSender sender) {
        // Reads the same cached list that status counts. Nothing is rescanned here.
        List<WaystoneEntry> entries = plugin.getDataManager().getCachedEntries();
        // An empty cache gets a hint to run sync instead of a zero-line listing.
        if (entries.isEmpty()) {
            sender.sendMessage(PRE + INFO + "No waystones in cache. Try /pkcom sync first.");
            return;
        }
        sender.sendMessage(PRE + "\u00A7b" + entries.size() + " waystone(s) cached:");
        for (WaystoneEntry e : entries) {
            // Prints one line per waystone with its id, its variant in brackets and its location
            // string in parentheses.
            sender.sendMessage("\u00A77  #" + e.getId() +
                    "\u00A77 [" + e.getVariant() + "] " +
                    "\u00A77(" + e.locationString() + ")");
        }
    }

    /**
     * /pkcom set <option> <value>
     *
     * Updates one config.yml value at runtime and saves immediately.
     *
     * Options:
     *   visuals          true|false  — send/restore fake blocks
     *   scanonstartup    true|false  — scan on plugin startup
     *   visual-send      true|false  — log visual sends
     *   chunk-tracking   true|false  — log chunk tracking
     *   lifecycle        true|false  — log waystone placement/removal
     *   scanner          true|false  — log scanner activity
     *   data-manager     true|false  — log cache activity
     */
    private void handleSet(CommandSender sender, String[] args) {
        // args[0] is "set", so both an option and a value are needed. For example, "/pkcom set
        // scanner true" gives args of length 3. "/pkcom set scanner" has length 2 and only gets
        // the usage text.
        if (args.length < 3) {
            sender.sendMessage(PRE + ERR + "Usage: /pkcom set <option> <value>");
            sender.sendMessage("\u00A77Options: visual-send, chunk-tracking, lifecycle, scanner, data-manager, scanonstartup");
            return;
        }

        // Both words are lowercased, so "Scanner TRUE" reaches the same case as "scanner true".
        // Any extra arguments after the value are ignored.
        String option = args[1].toLowerCase();
        String value  = args[2].toLowerCase();

        // Each option maps to a config path and a display name. Paths under "log." hold the
        // logging flags, while visuals-enabled and scan-on-startup sit at the top level.
        switch (option) {
            case "visual-send"     -> setBool(sender, "log.visual-send",    "Log visual-send",    value);
            case "chunk-tracking"  -> setBool(sender, "log.chunk-tracking", "Log chunk-tracking", value);
            case "lifecycle"       -> setBool(sender, "log.lifecycle",      "Log lifecycle",      value);
            case "scanner"         -> setBool(sender, "log.scanner",        "Log scanner",        value);
            case "data-manager"    -> setBool(sender, "log.data-manager",   "Log data-manager",   value);
            case "visuals"         -> setBool(sender, "visuals-enabled",    "Visuals",            value);
            case "scanonstartup"   -> setBool(sender, "scan-on-startup",    "Scan on Startup",    value);
            default -> {
                sender.sendMessage(PRE + ERR + "Unknown option: \u00A7f" + option);
                sender.sendMessage("\u00A77Valid options: visuals, visual-send, chunk-tracking, lifecycle, scanner, data-manager, scanonstartup");
            }
        }
    }

    /**
     * Parses a true/false string, saves to config.yml, reloads cached fields,
     * and confirms to the sender. Only accepts exact "true" or "false".
     */
    private void setBool(CommandSender sender, String path, String display, String value) {
        // The value arrives already lowercased. This check rejects anything else, such as "yes" or
        // "1", which Boolean.parseBoolean would otherwise silently turn into false.
        if (!value.equals("true") && !value.equals("false")) {
            sender.sendMessage(PRE + ERR + "Value must be \u00A7ftrue \u00A7cor \u00A7ffalse\u00A7c.");
            return;
        }
        boolean enabled = Boolean.parseBoolean(value);
        // The order is set, save, apply. Saving writes the value to config.yml so it survives a
        // restart, and applyConfig runs after that so the plugin picks up the new value.
        plugin.getConfig().set(path, enabled);
        plugin.saveConfig();
        plugin.applyConfig();
        sender.sendMessage(PRE + OK + display + " set to \u00A7f" + enabled + "\u00A7a.");

        // Visuals toggle needs an immediate push/restore so changes are visible without waiting for next sync.
        if (path.equals("visuals-enabled")) {
            // The push or restore runs on the main thread on a later tick. It captures enabled, so
            // it acts on the value just written, and its follow-up message reaches the sender
            // after the "set to" confirmation.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (enabled) {
                    plugin.getVisualListener().pushVisualsForOnlinePlayers();
                    sender.sendMessage(PRE + INFO + "Fake blocks pushed to online Bedrock players.");
                } else {
                    plugin.getVisualListener().restoreRealBlocksForOnlinePlayers();
                    sender.sendMessage(PRE + INFO + "Real blocks restored for online Bedrock players.");
                }
            });
        }
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(PRE + "Commands:");
        sender.sendMessage("\u00A77  /pkcom sync                          \u2014 rescan datapack storage");
        sender.sendMessage("\u00A77  /pkcom reload                        \u2014 reload config.yml");
        sender.sendMessage("\u00A77  /pkcom status                        \u2014 show plugin status and log flags");
        sender.sendMessage("\u00A77  /pkcom list                          \u2014 list all cached waystones");
        sender.sendMessage("\u00A77  /pkcom set visuals true/false        \u2014 toggle fake block visuals");
        sender.sendMessage("\u00A77  /pkcom set scanonstartup true/false");
        sender.sendMessage("\u00A77  /pkcom set visual-send true/false    \u2014 log visual sends");
        sender.sendMessage("\u00A77  /pkcom set chunk-tracking true/false");
        sender.sendMessage("\u00A77  /pkcom set lifecycle true/false      \u2014 log waystone placement/removal");
        sender.sendMessage("\u00A77  /pkcom set scanner true/false        \u2014 log scanner activity");
        sender.sendMessage("\u00A77  /pkcom set data-manager true/false   \u2014 log cache activity");
    }

    /**
     * Green "ON" or grey "off", used by every flag row in status.
     */
    private String flag(boolean on) {
        return on ? "\u00A7aON" : "\u00A77off";
    }

    // =========================================================================
    // Tab completion
    // =========================================================================

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                       String alias, String[] args) {
        // args.length counts the word being typed, so a length of 1 means the sub-command itself.
        // The full list is returned without filtering by what has been typed so far.
        if (args.length == 1) {
            return List.of("sync", "reload", "status", "list", "set");
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("set")) {
            return List.of("visuals", "visual-send", "chunk-tracking",
                           "lifecycle", "scanner", "data-manager", "scanonstartup");
        }
        // The third word under "set" always suggests true and false, whatever option was chosen.
        if (args.length == 3 && args[0].equalsIgnoreCase("set")) {
            return List.of("true", "false");
        }
        // An empty list, unlike null, keeps Bukkit from suggesting player names.
        return List.of();
    }

    // =========================================================================
    // Constants
    // =========================================================================

    private static final String PRE  = "\u00A76[pkWC]\u00A7r ";
    /**
     * Section-sign formatting codes placed in front of message text. PRE ends with a reset code,
     * so text after the tag starts unformatted unless one of these codes follows it.
     */
    private static final String OK   = "\u00A7a";
    private static final String ERR  = "\u00A7c";
    private static final String INFO = "\u00A77";
    private static final String HI   = "\u00A7e";
}
