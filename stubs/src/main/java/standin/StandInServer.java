// Stand-in for the Paper server (the host this plug-in runs on), not the real server.
package standin;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.PacketEventsAPI;

import io.papermc.paper.datapack.Datapack;
import io.papermc.paper.datapack.DatapackManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * A server with one world, "world", in its folder: it loads plug-ins by their plugin.yml, fires
 * events at their listeners, runs their scheduled tasks as it ticks, runs commands, and answers
 * Minecraft's "data" command from its command storage. Its main method starts it on the jars in
 * ./plugins and runs each line of standard input as a console command until "stop".
 */
public class StandInServer implements Server, PluginManager, BukkitScheduler, DatapackManager {

    private static final Pattern DATA_MODIFY = Pattern.compile("data modify storage (\\S+) (.+?) set value (.+)");
    private static final Pattern DATA_GET = Pattern.compile("data get storage (\\S+) (.+)");

    public final File folder;
    public final StandInWorld world;
    public final List<StandInPlayer> players = new ArrayList<>();
    /** Every line printed: log records and the console's messages. */
    public final List<String> log = new ArrayList<>();
    public final Console console = new Console();
    /** Command storage: SNBT by "id path". */
    private final Map<String, String> storage = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final PriorityQueue<Task> tasks =
            new PriorityQueue<>(Comparator.comparingLong(Task::due).thenComparingLong(Task::order));
    private long currentTick;
    private long taskCount;
    private final Set<String> knownPacks = new HashSet<>();
    private final Set<String> enabledPacks = new HashSet<>();
    /** Kept in the world folder, as level.dat keeps them: a pack found at start is enabled unless disabled. */
    private final Set<String> disabledPacks = new HashSet<>();

    private final Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord r) { print("[" + r.getLevel() + "] [" + r.getLoggerName() + "] " + r.getMessage()); }
        @Override
        public void flush() {}
        @Override
        public void close() {}
    };

    public StandInServer(File folder) throws IOException {
        this.folder = folder;
        this.world = new StandInWorld("world", new File(folder, "world"), Key.key("minecraft", "overworld"));
        Bukkit.setServer(this);
        PacketEvents.setAPI(new PacketEventsAPI());
        if (disabledPacksFile().exists()) disabledPacks.addAll(Files.readAllLines(disabledPacksFile().toPath()));
        knownPacks.addAll(packNames());
        enabledPacks.addAll(knownPacks);
        enabledPacks.removeAll(disabledPacks);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."));
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars != null ? jars : new File[0]) {
            server.loadPlugin(new URLClassLoader(new URL[]{jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
        }
        server.enablePlugins();
        server.print("Done. Type a command, or stop.");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line.trim());
            } catch (IOException ignored) {
                // end of input
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                if (line.equals("stop")) {
                    server.disablePlugins();
                    return;
                }
                if (!line.isEmpty()) server.dispatchCommand(server.console, line);
            }
            server.tick(1);
            Thread.sleep(50);
        }
    }

    synchronized void print(String line) {
        log.add(line);
        System.out.println(line);
    }

    // ── Plug-ins ──────────────────────────────────────────────────────────────

    /** Reads plugin.yml through the loader, makes its main class and gives it plugins/<name>. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
        Logger logger = new Logger(description.getName(), null) {};
        logger.setUseParentHandlers(false);
        logger.addHandler(logHandler);
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()), logger);
        plugins.add(plugin);
        return plugin;
    }

    public void enablePlugins() {
        // Plug-ins are enabled in the order they were loaded; the depend and softdepend lists of
        // plugin.yml are not used to order them, as Bukkit does.
        for (JavaPlugin plugin : plugins) {
            print("[INFO] Enabling " + plugin.getDescription().getName() + " v" + plugin.getDescription().getVersion());
            plugin.onEnable();
        }
    }

    public void disablePlugins() {
        for (JavaPlugin plugin : plugins) plugin.onDisable();
    }

    // ── Events ────────────────────────────────────────────────────────────────

    private record Registration(Listener listener, Method method, EventHandler handler) {}

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found, so a private @EventHandler is never registered here;
        // Bukkit also registers the listener class's own non-public handler methods. The plugin
        // argument is ignored.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1) {
                registrations.add(new Registration(listener, method, handler));
            }
        }
        registrations.sort(Comparator.comparing(r -> r.handler().priority()));
    }

    /** Runs the handlers that take this event, by priority, skipping ignoreCancelled ones once cancelled. */
    @Override
    public void callEvent(Event event) {
        for (Registration r : List.copyOf(registrations)) {
            if (!r.method().getParameterTypes()[0].isInstance(event)) continue;
            if (r.handler().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                r.method().invoke(r.listener(), event);
            } catch (ReflectiveOperationException e) {
                // A handler's exception ends this dispatch and reaches the caller; Bukkit logs it
                // and goes on to the remaining handlers.
                throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), e);
            }
        }
    }

    // ── Scheduler ─────────────────────────────────────────────────────────────

    private record Task(long due, long order, Runnable runnable) implements BukkitTask {}

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 0);
    }

    /** Runs on the tick delay ticks from now; a delay under 1 means the next tick. */
    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        // The plugin argument is ignored, and the returned task cannot be cancelled. Example: at
        // tick 10, delays 0 and 1 both give due 11, and the lower order number runs first.
        Task t = new Task(currentTick + Math.max(1, delay), taskCount++, task);
        tasks.add(t);
        return t;
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            currentTick++;
            while (!tasks.isEmpty() && tasks.peek().due() <= currentTick) tasks.poll().runnable().run();
        }
    }

    @Override
    public BukkitScheduler getScheduler() { return this; }

    @Override
    public PluginManager getPluginManager() { return this; }

    @Override
    public Collection<StandInPlayer> getOnlinePlayers() { return List.copyOf(players); }

    @Override
    public List<World> getWorlds() { return List.of(world); }

    // ── Commands ──────────────────────────────────────────────────────────────

    /** Runs a plug-in command, or Minecraft's data get/modify storage; anything else is unknown. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(words[0]);
            // Names match only exactly as declared in plugin.yml, with no aliases, plugin-name
            // prefix or lower-casing as Bukkit's command map applies.
            if (command != null) return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
        Matcher m = DATA_MODIFY.matcher(commandLine);
        if (m.matches()) {
            // The path is a plain key and the value is kept as typed: setting a.b does not change
            // what data get for a returns, unlike Minecraft's NBT paths.
            storage.put(m.group(1) + " " + m.group(2), m.group(3));
            sender.sendMessage("Modified storage " + m.group(1));
            return true;
        }
        m = DATA_GET.matcher(commandLine);
        if (m.matches()) {
            String snbt = storage.get(m.group(1) + " " + m.group(2));
            sender.sendMessage(snbt == null ? "Found no elements matching " + m.group(2)
                    : "Storage " + m.group(1) + " has the following contents: " + snbt);
            return true;
        }
        sender.sendMessage("Unknown or incomplete command: " + commandLine);
        return false;
    }

    /** A sender with the console's permissions whose messages go to feedback as components. */
    @Override
    public CommandSender createCommandSender(Consumer<? super Component> feedback) {
        return new CommandSender() {
            @Override
            public void sendMessage(String message) { feedback.accept(Component.text(message)); }
            @Override
            public boolean hasPermission(String permission) { return true; }
        };
    }

    /** The console: every permission; its messages are printed without colour codes. */
    public final class Console implements CommandSender {

        public final List<String> messages = new ArrayList<>();

        @Override
        public void sendMessage(String message) {
            messages.add(message);
            print(message.replaceAll("\u00A7.", ""));
        }

        @Override
        public boolean hasPermission(String permission) { return true; }
    }

    // ── Datapacks ─────────────────────────────────────────────────────────────

    private record Pack(String getName, StandInServer server) implements Datapack {
        @Override
        public void setEnabled(boolean enabled) { server.setPackEnabled(getName, enabled); }
    }

    private File disabledPacksFile() { return new File(world.getWorldFolder(), "disabled-datapacks.txt"); }

    private void setPackEnabled(String name, boolean enabled) {
        if (enabled) {
            enabledPacks.add(name);
            disabledPacks.remove(name);
        } else {
            enabledPacks.remove(name);
            disabledPacks.add(name);
        }
        try {
            Files.write(disabledPacksFile().toPath(), disabledPacks);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** "file/<folder>" for each folder in <world>/datapacks. */
    private List<String> packNames() {
        File[] dirs = new File(world.getWorldFolder(), "datapacks").listFiles(File::isDirectory);
        return dirs == null ? List.of() : Arrays.stream(dirs).map(d -> "file/" + d.getName()).sorted().toList();
    }

    @Override
    public DatapackManager getDatapackManager() { return this; }

    @Override
    public Collection<Datapack> getPacks() {
        return packNames().stream().map(name -> (Datapack) new Pack(name, this)).toList();
    }

    @Override
    public Collection<Datapack> getEnabledPacks() {
        return getPacks().stream().filter(p -> enabledPacks.contains(p.getName())).toList();
    }

    /** Reloads the data packs: those found since the last load are enabled unless disabled. */
    @Override
    public void reloadData() {
        for (String name : packNames()) {
            if (knownPacks.add(name) && !disabledPacks.contains(name)) enabledPacks.add(name);
        }
        print("[INFO] Reloaded data packs: " + enabledPacks);
    }
}
