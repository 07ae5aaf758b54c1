/*
 * Drives the plugin named in plugin.yml through a StandInServer by feeding it script lines and
 * comparing the recorded output with expected lines. Each test builds one server on its first run
 * call, after optionally writing config.yml into the plugin's data folder. Later run calls in the
 * same test reuse that server, so a config passed to them is written while the plugin is already
 * enabled, as in reloadsForAdminsOnly, which reloads it. The expected lists pin down which
 * commands pass, are blocked or logged, how tab lists are trimmed, who may reload, and the version
 * and usage text.
 */
package com.torvero.commandguard;

import static org.junit.Assert.assertEquals;

import java.nio.file.*;
import java.util.List;

import org.bukkit.StandInServer;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class GodestCommandGuardTest {
    private static final String NO = "§cNo tienes permiso para usar este comando.";
    private StandInServer server;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Returns a view of all output after the first line, the enable message, so lines from earlier
     * run calls in the same test stay in it; reloadsForAdminsOnly relies on this for its first
     * expected line.
     */
    private List<String> run(String config, String... lines) throws Exception {
        if (config != null) {
            Path data = Files.createDirectories(folder.getRoot().toPath().resolve("GodestCommandGuard"));
            Files.writeString(data.resolve("config.yml"), config);
        }

        server = server != null ? server : new StandInServer(folder.getRoot());

        for (String line : lines) {
            server.console(line);
        }

        return server.output.subList(1, server.output.size());
    }

    @Test
    public void enablesAndDisables() throws Exception {
        run(null);
        server.plugin.onDisable();
        // Compares the whole output, because run drops the enable line.
        assertEquals(List.of("[INFO] Godest CommandGuard Free v1.0.0 enabled.", "[INFO] Godest CommandGuard disabled."), server.output);
    }

    @Test
    public void guardsCommands() throws Exception {
        assertEquals(List.of("a ran //SPAWN   x", "a ran /", "[a] " + NO, "[INFO] Blocked command from a: /spawnpoint", "[a] " + NO,
                "[INFO] Blocked command from a: /op", "[a] " + NO, "[INFO] Blocked command from a: /minecraft:op", "a ran /fly",
                "b ran /op"),
                run("blocked-commands: [op]\ngroups: {default: {permission: x, allowed-commands: [/Spawn, op]}, vip: {permission: v,"
                        + " allowed-commands: ['*']}}", "a //SPAWN   x", "a /", "a /spawnpoint", "perm a v", "a /op",
                        "a /minecraft:op", "a /fly", "perm b godestcommandguard.bypass", "b /op"));
    }

    @Test
    public void guardsTabComplete() throws Exception {
        assertEquals(List.of("a [spawn, msg]", "c [op]"), run(null, "tab a spawn op msg", "perm c godestcommandguard.admin", "tab c op"));
    }

    @Test
    public void reloadsForAdminsOnly() throws Exception {
        run(null, "op o", "o /gcg reload", "perm o godestcommandguard.admin");
        assertEquals(List.of("[o] §cNo tienes permiso para recargar este plugin.", "[o] §aGodest CommandGuard recargado correctamente.",
                "a [op]", "[p] " + NO), run("settings: {hide-tab-complete: false, bypass-op: false, log-blocked-commands: false}",
                "o /gcg reload", "tab a op", "op p", "p /op"));
    }

    @Test
    public void showsVersionAndUsage() throws Exception {
        assertEquals(List.of("[console] §6Godest CommandGuard §7Free v1.0.0", "[console] §e/gcg reload §7- Recarga la configuración."),
                run(null, "/godestcommandguard x"));
    }
}
