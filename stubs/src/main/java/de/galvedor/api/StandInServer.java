/*
 * Stand-in server: not the real game server or addon host, but a plain replacement that does their
 * part for one addon. It creates the addon class named on its command line, hands it an
 * AddonContext, enables it, and then reads typed lines (see README.md): players join, quit, run
 * commands, ask for tab completion and chat, and the console runs commands. Every line that a
 * player or the console receives is printed as "[NAME] text" or "[console] text".
 */
package de.galvedor.api;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.audience.Audience;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class StandInServer {

    private static StandInServer current;

    private final PrintStream out;
    private final AwdAddon addon;
    /** Everyone who joined since the start, online or not, by lower-case name. */
    private final Map<String, Person> people = new LinkedHashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            out.println("[console] " + message);
        }

        @Override
        public String getName() {
            return "Console";
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    /** Creates the addon with the settings file {@code config}, or with its own config.yml when null. */
    public StandInServer(String addonClass, Path config, PrintStream out) throws IOException, ReflectiveOperationException {
        current = this;
        this.out = out;
        addon = (AwdAddon) Class.forName(addonClass).getConstructor().newInstance();
        try (Reader yaml = config != null ? Files.newBufferedReader(config) : new InputStreamReader(
                addon.getClass().getResourceAsStream("/config.yml"), StandardCharsets.UTF_8)) {
            addon.ctx = new AddonContext(new FileConfiguration(yaml));
        }
    }

    /** The server that the static calls of the server API answer from. */
    public static StandInServer current() {
        return current;
    }

    public AddonContext context() {
        return addon.ctx;
    }

    public void enable() {
        addon.onEnable();
    }

    public List<Person> onlinePlayers() {
        return people.values().stream().filter(p -> p.online).toList();
    }

    /** Someone who joined since the start: the Player when online, else an OfflinePlayer; or null. */
    public OfflinePlayer known(String name) {
        Person p = people.get(name.toLowerCase(Locale.ROOT));
        return p == null || p.online ? p : new Offline(p.id, p.name);
    }

    /** Runs one typed line. */
    public void line(String line) {
        if (line.isBlank()) return;
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        if (words[0].equals("join")) {
            String[] given = rest.split(" ");
            Person p = people.computeIfAbsent(given[0].toLowerCase(Locale.ROOT), n -> new Person(given[0]));
            p.permissions = Set.of(Arrays.copyOfRange(given, 1, given.length));
            p.online = true;
            addon.ctx.fire(new PlayerJoinEvent(p));
        } else if (words[0].equals("quit")) {
            Person p = people.get(rest.toLowerCase(Locale.ROOT));
            if (p != null && p.online) {
                addon.ctx.fire(new PlayerQuitEvent(p));
                p.online = false;
            }
        } else if (line.startsWith("/")) {
            command(console, line.substring(1).strip(), false);
        } else if (!(Bukkit.getPlayer(words[0]) instanceof Person p)) {
            out.println("[server] " + words[0] + " is not online");
        } else if (rest.startsWith("tab /")) {
            command(p, rest.substring(5), true);
        } else if (rest.startsWith("/")) {
            command(p, rest.substring(1).strip(), false);
        } else {
            Set<Audience> viewers = new LinkedHashSet<>(onlinePlayers());
            viewers.add(console);
            addon.ctx.fire(new AsyncChatEvent(p, viewers));
            for (Audience viewer : viewers) ((CommandSender) viewer).sendMessage("<" + p.name + "> " + rest);
        }
    }

    /** Runs a command, or prints the completions for its last argument, as the server would. */
    private void command(CommandSender sender, String text, boolean tab) {
        String[] words = text.split(" ", -1);
        AddonContext.Registered c = addon.ctx.commands.get(words[0].toLowerCase(Locale.ROOT));
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (c == null) {
            sender.sendMessage("Unknown command /" + words[0]);
        } else if (!sender.hasPermission(c.permission())) {
            sender.sendMessage("You may not use /" + words[0]);
        } else if (!tab) {
            c.executor().onCommand(sender, c.command(), words[0], args);
        } else if (c.executor() instanceof TabCompleter completer) {
            List<String> options = completer.onTabComplete(sender, c.command(), words[0], args);
            sender.sendMessage("tab: " + String.join(", ", options));
        }
    }

    /** Waits for the tasks still scheduled, then stops running tasks. */
    public void stop() throws InterruptedException {
        addon.ctx.scheduler.shutdown();
        addon.ctx.scheduler.awaitTermination(1, TimeUnit.HOURS);
    }

    /** Usage: StandInServer ADDON_CLASS [CONFIG_YML], with typed lines on standard input. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(args[0], args.length > 1 ? Path.of(args[1]) : null,
                new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        server.enable();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) server.line(line);
        server.stop();
    }

    /** A player who is offline: known to the server, but not a Player. */
    private record Offline(UUID getUniqueId, String getName) implements OfflinePlayer {
    }

    /** A player who joined since the start; a name that comes back keeps its UUID. */
    public final class Person implements Player {

        private final UUID id = UUID.randomUUID();
        private final String name;
        private Set<String> permissions = Set.of();
        private boolean online;

        private Person(String name) {
            this.name = name;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        /** Given at join, else the registered default. */
        @Override
        public boolean hasPermission(String permission) {
            return permissions.contains(permission) || addon.ctx.permissionDefaults.getOrDefault(permission, false);
        }

        @Override
        public void sendMessage(String message) {
            out.println("[" + name + "] " + message);
        }
    }
}
