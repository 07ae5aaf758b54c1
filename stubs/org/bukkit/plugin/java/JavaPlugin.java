// Bukkit API stand-in.
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.logging.Logger;

import org.bukkit.StandInServer;
import org.bukkit.command.*;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
    private final Map<String, Command> commands = new HashMap<>();
    private StandInServer server;
    private ConfigurationSection description;
    private Path configFile;
    private ConfigurationSection config;
    private Logger logger;

    public void init(StandInServer server, ConfigurationSection description, File dataFolder) {
        this.server = server;
        this.description = description;
        this.configFile = dataFolder.toPath().resolve("config.yml");
        this.logger = Logger.getLogger(description.getString("name", null));

        for (String name : description.getConfigurationSection("commands").getKeys(false)) {
            Command command = new Command();
            commands.put(name, command);
            description.getStringList("commands." + name + ".aliases").forEach(alias -> commands.put(alias, command));
        }
    }

    public void onEnable() { }
    public void onDisable() { }
    public abstract boolean onCommand(CommandSender sender, Command command, String label, String[] args);

    public StandInServer getServer() { return server; }
    public ConfigurationSection getDescription() { return description; }
    public Logger getLogger() { return logger; }
    public Command getCommand(String name) { return commands.get(name); }

    public void saveDefaultConfig() {
        try (InputStream input = getClass().getResourceAsStream("/config.yml")) {
            if (!Files.exists(configFile)) {
                Files.createDirectories(configFile.getParent());
                Files.copy(input, configFile);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void reloadConfig() {
        try {
            // Unlike Bukkit, no bundled defaults back absent keys, and a missing file throws.
            config = new ConfigurationSection(new Yaml().load(Files.readString(configFile)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Returns null until reloadConfig runs, unlike Bukkit, which loads the file on first call.
     */
    public ConfigurationSection getConfig() { return config; }
}
