// Stand-in for the Paper server API: the host's part of the stand-in server. It loads plug-ins,
// holds the players, ticks the scheduler, dispatches commands and runs the console's lines.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.kyori.adventure.text.Component;
import io.papermc.paper.event.player.AsyncChatEvent;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final Thread mainThread = Thread.currentThread();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    /** Every line the server printed, in order. */
    public final List<String> output = Collections.synchronizedList(new ArrayList<>());

    public Server() {
        // Each new Server here replaces the static one that Bukkit hands out, while the real
        // Bukkit.setServer throws once a server is set.
        Bukkit.server = this;
    }

    public void print(String line) {
        output.add(line);
        System.out.println(line);
    }

    public BukkitScheduler getScheduler() { return scheduler; }

    public PluginManager getPluginManager() { return pluginManager; }

    public ConsoleCommandSender getConsoleSender() { return console; }

    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }

    public Command getCommand(String name) { return commands.get(name.toLowerCase()); }

    /** The default of a permission that a plugin.yml declares ("true", "false", "op", "not op"), or null. */
    public String permissionDefault(String permission) { return permissionDefaults.get(permission); }

    public Collection<Player> getOnlinePlayers() {
        synchronized (players) {
            // This stub returns a snapshot copy, whereas Paper returns a read-only view that
            // follows joins and quits.
            return List.copyOf(players.values());
        }
    }

    /** Reads plugin.yml through [loader], creates the main class with plugins/<name>/ as data folder and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(ClassLoader loader, File pluginsFolder) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(pluginsFolder, name), loader);
        var declared = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        declared.forEach((command, props) -> commands.put(command.toLowerCase(),
                new Command(String.valueOf(props == null ? "" : props.getOrDefault("usage", "")))));
        var permissions = (Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of());
        permissions.forEach((permission, props) -> permissionDefaults.put(permission,
                String.valueOf(props == null ? "op" : props.getOrDefault("default", "op")).toLowerCase()));
        plugins.add(plugin);
        plugin.setEnabled(true);
        return plugin;
    }

    /** Disables every plug-in, waiting for their asynchronous tasks first. */
    public void shutdown() {
        scheduler.awaitAsync();
        for (int i = plugins.size() - 1; i >= 0; i--) plugins.get(i).setEnabled(false);
        scheduler.awaitAsync();
        scheduler.shutdown();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) scheduler.tick();
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.replaceFirst("^/", "").split(" ");
        Command command = getCommand(words[0]);
        if (command != null) return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        // The game's own commands (give, say, ...) are not rebuilt: the console's are shown as run.
        if (sender instanceof Player) sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
        else print("[server] ran: " + commandLine);
        // An unregistered line gives true for the console and false for a player; a real server
        // runs built-in commands such as give for either sender when permitted.
        return sender == console;
    }

    public Player player(String name) {
        synchronized (players) {
            Player player = players.get(name.toLowerCase());
            if (player == null) print("[server] no player named " + name);
            return player;
        }
    }

    /** Runs one console line (see the README for the list). */
    public void runLine(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            if (words[0].endsWith(":") && words[0].length() > 1) {
                Player player = player(words[0].substring(0, words[0].length() - 1));
                String text = line.trim().substring(words[0].length()).trim();
                if (player == null) return;
                if (text.startsWith("/")) dispatchCommand(player, text);
                else scheduler.async(() -> chat(player, text));
                return;
            }
            switch (words[0].toLowerCase()) {
                case "" -> { }
                case "join" -> {
                    synchronized (players) {
                        players.putIfAbsent(words[1].toLowerCase(),
                                new Player(this, words[1], new World(words.length > 2 ? words[2] : "world")));
                    }
                }
                case "quit" -> quit(player(words[1]));
                case "op" -> player(words[1]).setOp(true);
                case "perm" -> player(words[1]).setPermission(words[2], true);
                case "click" -> player(words[1]).click(Integer.parseInt(words[2]));
                case "close" -> player(words[1]).closeInventory();
                case "tab" -> tab(player(words[1]), line.stripLeading().split(" ", 3)[2]);
                default -> dispatchCommand(console, line.trim());
            }
        } catch (RuntimeException e) {
            print("[server] could not run '" + line.trim() + "': " + e);
            e.printStackTrace();
        }
    }

    private void quit(Player player) {
        player.closeInventory();
        synchronized (players) {
            players.remove(player.getName().toLowerCase());
        }
    }

    private void chat(Player player, String text) {
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(text));
        pluginManager.callEvent(event);
        if (!event.isCancelled()) print("[chat] <" + player.getName() + "> " + text);
    }

    private void tab(Player player, String typed) {
        String[] words = typed.replaceFirst("^/", "").split(" ", -1);
        Command command = getCommand(words[0]);
        if (command == null || words.length < 2) return;
        List<String> options = command.tabComplete(player, words[0], Arrays.copyOfRange(words, 1, words.length));
        print("[" + player.getName() + "] tab: " + String.join(", ", options));
    }
}
