// Bukkit server stand-in.
package org.bukkit;

import java.io.File;
import java.lang.reflect.Method;
import java.util.*;

import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.player.*;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer {
    public final List<String> output = new ArrayList<>();
    public final JavaPlugin plugin;
    private final Map<String, Sender> players = new HashMap<>();
    private final Map<Method, Listener> handlers = new HashMap<>();

    private class Sender implements Player {
        private final String name;
        private final Set<String> permissions = new HashSet<>();
        private boolean op;

        Sender(String name) { this.name = name; }
        public void sendMessage(String message) { print("[" + name + "] " + message); }
        public boolean hasPermission(String permission) { return name.equals("console") || permissions.contains(permission); }
        public String getName() { return name; }
        public boolean isOp() { return op; }
    }

    public StandInServer(File pluginsFolder) throws Exception {
        ConfigurationSection description = new ConfigurationSection(new Yaml().load(getClass().getResourceAsStream("/plugin.yml")));
        plugin = (JavaPlugin) Class.forName(description.getString("main", null)).getConstructor().newInstance();
        plugin.init(this, description, new File(pluginsFolder, description.getString("name", null)));
        plugin.getLogger().setFilter(record -> !print("[" + record.getLevel() + "] " + record.getMessage()));
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("plugins"));
        Scanner input = new Scanner(System.in);

        while (input.hasNextLine()) {
            server.console(input.nextLine().trim());
        }

        server.plugin.onDisable();
    }

    public void console(String line) throws Exception {
        String[] words = line.split(" +", 3);

        if (line.startsWith("/")) {
            dispatch(player("console"), line.substring(1));
        } else if (words[0].equals("op")) {
            player(words[1]).op = true;
        } else if (words[0].equals("perm")) {
            player(words[1]).permissions.add(words[2]);
        } else if (words[0].equals("tab")) {
            List<String> commands = new ArrayList<>(List.of(words[2].split(" +")));
            callEvent(new PlayerCommandSendEvent(player(words[1]), commands));
            print(words[1] + " " + commands);
        } else if (words.length > 1) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player(words[0]), line.substring(words[0].length()).trim());
            callEvent(event);

            if (!event.isCancelled()) {
                dispatch(event.getPlayer(), event.getMessage().substring(1));
            }
        }
    }

    private Sender player(String name) { return players.computeIfAbsent(name, Sender::new); }

    private boolean print(String line) {
        System.out.println(line);
        return output.add(line);
    }

    private void dispatch(CommandSender sender, String line) {
        String[] words = line.split(" +");
        Command command = plugin.getCommand(words[0]);

        if (command == null) {
            print(sender.getName() + " ran /" + line);
        } else {
            // Calls the executor with no permission test and ignores a false result, unlike
            // Bukkit, which checks the command's permission first and sends the usage text on
            // false.
            command.executor.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    public StandInServer getPluginManager() { return this; }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.put(method, listener);
            }
        }
    }

    /**
     * Handlers run in hash-map order on every matching event, ignoring EventPriority and
     * ignoreCancelled, unlike Bukkit, which orders them by priority and skips ignoreCancelled
     * handlers for cancelled events.
     */
    private void callEvent(Object event) throws Exception {
        for (Method method : handlers.keySet()) {
            if (method.getParameterTypes()[0].isInstance(event)) {
                method.invoke(handlers.get(method), event);
            }
        }
    }
}
