/*
 * Restricts which commands players may run and see in tab completion, unless they are ops (when
 * allowed) or hold a bypass or admin permission. Each command is normalized, rejected if it
 * matches a blocked-commands entry, and otherwise allowed only if a group the player qualifies for
 * lists a matching rule or "*". The three flags are cached by loadSettings, but blocked lists,
 * groups and messages are read from the config on every check, so a reload refreshes both. The
 * plugin's own command offers a reload subcommand.
 */
package com.torvero.commandguard;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class GodestCommandGuard extends JavaPlugin implements Listener {

    /**
     * Cached from the config by loadSettings; until onEnable runs it they stay false.
     */
    private boolean bypassOp;
    private boolean hideTabComplete;
    private boolean logBlockedCommands;

    @Override
    public void onEnable() {
        // Writes the bundled config only if none exists, so loadSettings below always has a file
        // to read.
        saveDefaultConfig();
        loadSettings();

        getServer().getPluginManager().registerEvents(this, this);

        // getCommand returns null when the command is not declared for this plugin, so the guard
        // avoids a NullPointerException.
        if (getCommand("godestcommandguard") != null) {
            getCommand("godestcommandguard").setExecutor(this);
        }

        getLogger().info("Godest CommandGuard Free v" + getDescription().getVersion() + " enabled.");
    }

    @Override
    public void onDisable() {
        getLogger().info("Godest CommandGuard disabled.");
    }

    private void loadSettings() {
        // Re-reads the file from disk, so the getConfig calls here and in every later check see
        // edits made since startup.
        reloadConfig();

        this.bypassOp = getConfig().getBoolean("settings.bypass-op", true);
        this.hideTabComplete = getConfig().getBoolean("settings.hide-tab-complete", true);
        this.logBlockedCommands = getConfig().getBoolean("settings.log-blocked-commands", true);
    }

    /**
     * Runs after lower priorities and is skipped for events they have already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();

        if (canBypass(player)) {
            return;
        }

        String fullCommand = event.getMessage();

        if (fullCommand == null || fullCommand.isBlank()) {
            return;
        }

        if (!fullCommand.startsWith("/")) {
            return;
        }

        // Only the first slash is cut here; normalizeCommand strips any further ones, e.g. "//Tp
        // Bob" becomes "tp bob".
        String normalized = normalizeCommand(fullCommand.substring(1));

        // A bare "/" normalizes to empty and is let through unchecked.
        if (normalized.isEmpty()) {
            return;
        }

        if (!isCommandAllowed(player, normalized)) {
            event.setCancelled(true);

            player.sendMessage(color(getConfig().getString(
                    "messages.no-permission",
                    "&cNo tienes permiso para usar este comando."
            )));

            if (logBlockedCommands) {
                getLogger().info("Blocked command from " + player.getName() + ": /" + normalized);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerCommandSend(PlayerCommandSendEvent event) {
        if (!hideTabComplete) {
            return;
        }

        Player player = event.getPlayer();

        if (canBypass(player)) {
            return;
        }

        // The entries are command labels; each one is removed unless allowed, so blocked commands
        // vanish from completion even for players with a "*" rule.
        event.getCommands().removeIf(command -> !isCommandAllowed(player, normalizeCommand(command)));
    }

    private boolean canBypass(Player player) {
        // Op status counts only when bypass-op is true; the two permissions bypass regardless.
        if (bypassOp && player.isOp()) {
            return true;
        }

        return player.hasPermission("godestcommandguard.bypass")
                || player.hasPermission("godestcommandguard.admin");
    }

    private boolean isCommandAllowed(Player player, String command) {
        if (command == null || command.isBlank()) {
            return false;
        }

        final String safeCommand = normalizeCommand(command);

        // Si el comando base está bloqueado globalmente, no se permite aunque existan allowances.
        if (isBlocked(safeCommand)) {
            return false;
        }

        // The allowed set is rebuilt from the config on each call, so the tab filter rebuilds it
        // once per listed command.
        for (String allowedRule : getAllowedCommandsForPlayer(player)) {
            if (matchesAllowedRule(safeCommand, allowedRule)) {
                return true;
            }
        }

        return false;
    }

    private boolean isBlocked(String command) {
        // Drops a leading "namespace:" before the first space, so "minecraft:op bob" also yields
        // "op bob"; both forms are tested, letting a blocked "op" catch the namespaced form while
        // a blocked "minecraft:op" matches only that form.
        String withoutNamespace = command.replaceFirst("^[^ :]*:", "");

        for (String blocked : getConfig().getStringList("blocked-commands")) {
            String safeBlocked = normalizeCommand(blocked);

            if (safeBlocked.isEmpty()) {
                continue;
            }

            if (matchesBaseCommand(command, safeBlocked)
                    || matchesBaseCommand(withoutNamespace, safeBlocked)) {
                return true;
            }
        }

        return false;
    }

    private Set<String> getAllowedCommandsForPlayer(Player player) {
        Set<String> allowed = new HashSet<>();

        ConfigurationSection groupsSection = getConfig().getConfigurationSection("groups");

        if (groupsSection == null) {
            // Si no hay grupos, no se permite ningún comando.
            return allowed;
        }

        for (String groupName : groupsSection.getKeys(false)) {
            String path = "groups." + groupName;

            String requiredPermission = getConfig().getString(path + ".permission", "");
            // A group named default, in any case, applies to every player whatever its permission.
            boolean defaultGroup = groupName.equalsIgnoreCase("default");
            // An absent or blank permission also makes the group apply to everyone.
            boolean permissionAllows = requiredPermission == null
                    || requiredPermission.isBlank()
                    || player.hasPermission(requiredPermission);

            if (!defaultGroup && !permissionAllows) {
                continue;
            }

            // Rules from several groups are merged; duplicates collapse in the set.
            for (String command : getConfig().getStringList(path + ".allowed-commands")) {
                String normalized = normalizeCommand(command);

                if (!normalized.isEmpty()) {
                    allowed.add(normalized);
                }
            }
        }

        return allowed;
    }

    private boolean matchesAllowedRule(String executedCommand, String allowedRule) {
        String safeExecutedCommand = normalizeCommand(executedCommand);
        String safeRule = normalizeCommand(allowedRule);

        // Comodín: permite cualquier comando no bloqueado.
        if (safeRule.equals("*")) {
            return true;
        }

        return matchesBaseCommand(safeExecutedCommand, safeRule);
    }

    /**
     * Matches the exact command or the base followed by a space: rule "tp" matches "tp" and "tp
     * bob" but not "tpa", and rule "gamemode creative" rejects "gamemode survival". No namespace
     * is stripped here, so rule "tp" does not admit "minecraft:tp".
     */
    private boolean matchesBaseCommand(String command, String baseCommand) {
        String safeCommand = normalizeCommand(command);
        String safeBase = normalizeCommand(baseCommand);

        if (safeCommand.equals(safeBase)) {
            return true;
        }

        return safeCommand.startsWith(safeBase + " ");
    }

    /**
     * Null becomes empty; applying it twice gives the same result, so the repeated calls across
     * these methods are harmless.
     */
    private String normalizeCommand(String command) {
        if (command == null) {
            return "";
        }

        String value = command.trim();

        while (value.startsWith("/")) {
            value = value.substring(1);
        }

        return value
                .replaceAll("\\s+", " ")
                .toLowerCase(Locale.ROOT);
    }

    /**
     * Translates ampersand codes into chat colors; a missing message becomes an empty line.
     */
    private String color(String text) {
        return ChatColor.translateAlternateColorCodes('&', text == null ? "" : text);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only a single "reload" argument, in any case, reloads; any other input prints the info
        // lines.
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("godestcommandguard.admin")) {
                sender.sendMessage(color(getConfig().getString(
                        "messages.reload-no-permission",
                        "&cNo tienes permiso para recargar este plugin."
                )));

                return true;
            }

            // Reloading before reading the success message means the message comes from the
            // updated file.
            loadSettings();

            sender.sendMessage(color(getConfig().getString(
                    "messages.reload-success",
                    "&aGodest CommandGuard recargado correctamente."
            )));

            return true;
        }

        sender.sendMessage(color("&6Godest CommandGuard &7Free v" + getDescription().getVersion()));
        sender.sendMessage(color("&e/gcg reload &7- Recarga la configuración."));

        // Returning true in every branch means the usage text from the command declaration is
        // never shown.
        return true;
    }
}
