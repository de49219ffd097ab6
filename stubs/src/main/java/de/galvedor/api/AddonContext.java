/*
 * Stand-in for the addon framework's AddonContext: what the stand-in server hands an addon. It keeps
 * the addon's tables, permissions, commands and listeners for the server, reads its settings and runs
 * its delayed tasks.
 */
package de.galvedor.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public final class AddonContext {

    /** A command as registered: what it answers to under each of its names. */
    record Registered(Command command, String permission, CommandExecutor executor) {
    }

    private final Map<String, Table> tables = new ConcurrentHashMap<>();
    final Map<String, Boolean> permissionDefaults = new ConcurrentHashMap<>();
    final Map<String, Registered> commands = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final FileConfiguration config;
    final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    AddonContext(FileConfiguration config) {
        this.config = config;
    }

    /** The named table, opened once and kept for the host's lifetime; rows go by the key of Row.of. */
    public Table table(String name, String keyColumn) {
        return tables.computeIfAbsent(name, n -> new Table());
    }

    public void registerPermission(String name, boolean byDefault) {
        permissionDefaults.put(name, byDefault);
    }

    public void registerCommand(String name, String permission, CommandExecutor executor, String... aliases) {
        Registered registered = new Registered(new Command(name), permission, executor);
        commands.put(name.toLowerCase(Locale.ROOT), registered);
        for (String alias : aliases) commands.put(alias.toLowerCase(Locale.ROOT), registered);
    }

    public void registerListener(Listener listener) {
        listeners.add(listener);
    }

    public FileConfiguration config() {
        return config;
    }

    /** Runs the task {@code ticks} server ticks (50 ms each) from now. */
    public void runLater(long ticks, Runnable task) {
        scheduler.schedule(task, ticks * 50, TimeUnit.MILLISECONDS);
    }

    /** Calls each registered @EventHandler method whose parameter takes this event. */
    void fire(Object event) {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        throw new IllegalStateException("listener " + method + " failed", e);
                    }
                }
            }
        }
    }
}
