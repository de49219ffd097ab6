/*
 * Implements private messaging. Commands go through onCommand to the msg, reply, ignore, mail and
 * socialspy handlers, and deliver sends each message to both parties and to online spies. Ignore
 * lists and mailboxes are stored as comma-separated strings in two tables keyed by player UUID.
 * Ignore lists are mirrored in an in-memory cache, filled on enable and join and dropped on quit,
 * which both direct messages and the async public-chat filter read without waiting on storage.
 * Reply partners and spy state live only in memory. Each mail entry is the Base64 of
 * "sender\nbody", so commas in the text cannot split the stored list.
 */
package de.galvedor.msg;

import de.galvedor.api.AddonContext;
import de.galvedor.api.AwdAddon;
import de.galvedor.api.Row;
import de.galvedor.api.Table;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Private messages with /reply, ignore, offline mail and social spy. */
public final class MsgAddon extends AwdAddon implements Listener, CommandExecutor, TabCompleter {

    private Table ignores;
    private Table mails;

    /** owner UUID → list of ignored UUIDs, cached for instant hot-path checks. */
    private final Map<UUID, List<String>> ignoreCache = new ConcurrentHashMap<>();
    /**
     * Each player's most recent conversation partner. It is written for both sides on every
     * player-to-player delivery, is never persisted, and is cleared on quit.
     */
    private final Map<UUID, UUID> lastPartner = new ConcurrentHashMap<>();
    /**
     * UUIDs of players with social spy on. The set is toggled by spy and cleared on quit, so spy
     * mode does not survive a relog.
     */
    private final Set<UUID> spies = ConcurrentHashMap.newKeySet();
    /** The last mail send; the next one reads its mailbox only after it, so no mail is written over. */
    private CompletableFuture<Void> mailSends = CompletableFuture.completedFuture(null);

    @Override
    public void onEnable() {
        AddonContext ctx = ctx();
        ignores = ctx.table("ignores", "uuid");
        mails = ctx.table("mails", "uuid");

        String[] perms = {"awd.msg.msg", "awd.msg.reply", "awd.msg.ignore", "awd.msg.mail",
                "awd.msg.mail.send", "awd.msg.socialspy", "awd.msg.ignore.exempt"};
        for (String p : perms) ctx.registerPermission(p, false);

        // A command is registered unless its config flag is explicitly false, because a missing
        // key defaults to true.
        if (cfg().getBoolean("commands.msg", true))
            ctx.registerCommand("msg", "awd.msg.msg", this, "m", "w", "tell", "whisper", "pm");
        if (cfg().getBoolean("commands.reply", true))
            ctx.registerCommand("reply", "awd.msg.reply", this, "r");
        if (cfg().getBoolean("commands.ignore", true))
            ctx.registerCommand("ignore", "awd.msg.ignore", this, "unignore");
        if (cfg().getBoolean("commands.mail", true))
            ctx.registerCommand("mail", "awd.msg.mail", this, "email");
        if (cfg().getBoolean("commands.socialspy", true))
            ctx.registerCommand("socialspy", "awd.msg.socialspy", this, "spy");

        ctx.registerListener(this);

        // Warm the ignore cache for players already online.
        for (Player p : Bukkit.getOnlinePlayers()) loadIgnores(p.getUniqueId());
    }

    // ---------------------------------------------------------------- helpers

    private FileConfiguration cfg() {
        return ctx().config();
    }

    private static String color(String s) {
        return ChatColor.translateAlternateColorCodes('&', s);
    }

    /**
     * Looks up messages.<key>; a missing or empty entry makes the call a no-op. {prefix} is
     * replaced first, so placeholders written inside the prefix are filled too. vars alternates
     * names and values: ("count", "3") turns {count} into 3. A trailing name with no value is
     * ignored because the loop needs i+1 < length.
     */
    private void say(CommandSender to, String key, String... vars) {
        String raw = cfg().getString("messages." + key, "");
        if (raw.isEmpty()) return;
        String msg = raw.replace("{prefix}", cfg().getString("messages.prefix", ""));
        for (int i = 0; i + 1 < vars.length; i += 2) msg = msg.replace("{" + vars[i] + "}", vars[i + 1]);
        to.sendMessage(color(msg));
    }

    /**
     * Uses the same name/value substitution on format.<key>, with no prefix and no empty check. A
     * missing format yields an empty string, which callers still send.
     */
    private String fmt(String key, String... vars) {
        String raw = cfg().getString("format." + key, "");
        for (int i = 0; i + 1 < vars.length; i += 2) raw = raw.replace("{" + vars[i] + "}", vars[i + 1]);
        return color(raw);
    }

    // ----------------------------------------------------------------- ignore

    private CompletableFuture<Void> loadIgnores(UUID owner) {
        // The load is asynchronous, so the cache entry appears only when the future completes, and
        // ignores() reports false until then. A missing row becomes an empty mutable list. A list
        // already cached, and maybe changed since, is kept.
        return ignores.get(owner.toString()).thenAccept(row -> ignoreCache.putIfAbsent(owner,
                row.map(r -> MsgLogic.parseList(r.getString("list", ""))).orElseGet(ArrayList::new)));
    }

    private void saveIgnores(UUID owner) {
        // Writes the whole cached list back as CSV; with no cache entry it stores an empty list.
        ignores.put(Row.of(owner.toString())
                .with("uuid", owner.toString())
                .with("list", MsgLogic.toCsv(ignoreCache.getOrDefault(owner, List.of()))));
    }

    /** True if {@code receiver} ignores {@code sender}. Cache-only → safe on the chat thread. */
    private boolean ignores(UUID receiver, UUID sender) {
        // A null list, because it is not loaded yet or the receiver is offline, counts as not
        // ignored.
        List<String> list = ignoreCache.get(receiver);
        return list != null && list.contains(sender.toString());
    }

    // ---------------------------------------------------------------- events

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        loadIgnores(id);
        // Only counts the stored mails and leaves the mailbox unchanged. The notice is scheduled
        // through runLater with 60L and is skipped when the count is zero.
        mails.get(id.toString()).thenAccept(row -> row.ifPresent(r -> {
            int count = MsgLogic.parseList(r.getString("list", "")).size();
            if (count > 0) ctx().runLater(60L, () -> say(event.getPlayer(), "mail-new", "count", String.valueOf(count)));
        }));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        // Drops all per-player memory. The ignore list stays in the table and is reloaded on the
        // next join. Partner entries that other players hold for this UUID stay in place and
        // resolve to nobody while this player is offline.
        ignoreCache.remove(id);
        lastPartner.remove(id);
        spies.remove(id);
    }

    /** Filter ignored senders out of public chat. Runs on the async chat thread → cache only. */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncChatEvent event) {
        // Filtering can be turned off in config, with the default on.
        if (!cfg().getBoolean("ignore-public-chat", true)) return;
        UUID sender = event.getPlayer().getUniqueId();
        // Messages from exempt senders reach everyone, including players who ignore them.
        if (event.getPlayer().hasPermission("awd.msg.ignore.exempt")) return;
        // Removes every player viewer, apart from the sender, whose cached list contains the
        // sender. Console and other non-player audiences always keep the message.
        event.viewers().removeIf(audience -> audience instanceof Player p
                && !p.getUniqueId().equals(sender) && ignores(p.getUniqueId(), sender));
    }

    // --------------------------------------------------------------- commands

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Dispatches on the registered command name, not the label, so every alias reaches the
        // same handler. Any other name, which leaves socialspy, goes to spy. Always returns true,
        // so Bukkit never prints its own usage text.
        switch (command.getName()) {
            case "msg" -> msg(sender, args);
            case "reply" -> reply(sender, args);
            case "ignore" -> ignore(sender, args);
            case "mail" -> mail(sender, args);
            default -> spy(sender);
        }
        return true;
    }

    private void msg(CommandSender sender, String[] args) {
        // Needs a target name and at least one word of text.
        if (args.length < 2) {
            say(sender, "usage-msg");
            return;
        }
        Player target = Bukkit.getPlayer(args[0]);
        if (target == null) {
            say(sender, "not-online");
            return;
        }
        // Example: "/msg Bob hi there" gives args ["Bob","hi","there"], and joining from 1 yields
        // "hi there".
        deliver(sender, target, MsgLogic.join(args, 1));
    }

    private void reply(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            say(sender, "only-players");
            return;
        }
        if (args.length < 1) {
            say(sender, "usage-msg");
            return;
        }
        // The stored partner must be online right now; otherwise getPlayer returns null and the
        // sender is told nobody.
        UUID partnerId = lastPartner.get(player.getUniqueId());
        Player target = partnerId == null ? null : Bukkit.getPlayer(partnerId);
        if (target == null) {
            say(sender, "nobody");
            return;
        }
        deliver(sender, target, MsgLogic.join(args, 0));
    }

    private void deliver(CommandSender sender, Player target, String text) {
        // A non-player sender such as the console skips the self check, the ignore check and
        // partner tracking. Its messages therefore cannot be ignored or replied to.
        if (sender instanceof Player player) {
            if (player.equals(target)) {
                say(sender, "self");
                return;
            }
            // The ignore is bypassed when the sender holds the exempt permission.
            if (ignores(target.getUniqueId(), player.getUniqueId())
                    && !player.hasPermission("awd.msg.ignore.exempt")) {
                say(sender, "ignored");
                return;
            }
            lastPartner.put(player.getUniqueId(), target.getUniqueId());
            lastPartner.put(target.getUniqueId(), player.getUniqueId());
        }
        sender.sendMessage(fmt("to", "player", target.getName(), "message", text));
        target.sendMessage(fmt("from", "player", sender.getName(), "message", text));

        // The spy line is built once. Offline spy UUIDs are skipped, and a spy who is the sender
        // or the target gets no duplicate.
        String spy = fmt("spy", "from", sender.getName(), "to", target.getName(), "message", text);
        for (UUID id : spies) {
            Player watcher = Bukkit.getPlayer(id);
            if (watcher != null && !watcher.equals(sender) && !watcher.equals(target)) watcher.sendMessage(spy);
        }
    }

    private void ignore(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            say(sender, "only-players");
            return;
        }
        if (args.length < 1) {
            say(sender, "usage-ignore");
            return;
        }
        // Prefers an online player and falls back to a cached offline player, so absent players
        // can be ignored too. Names the server has never cached give null.
        OfflinePlayer target = Bukkit.getPlayer(args[0]) != null
                ? Bukkit.getPlayer(args[0]) : Bukkit.getOfflinePlayerIfCached(args[0]);
        if (target == null) {
            say(sender, "not-found");
            return;
        }
        if (target.getUniqueId().equals(player.getUniqueId())) {
            say(sender, "self");
            return;
        }
        // Exemption is checked only for online targets; an offline target is ignored regardless of
        // its permissions.
        if (target instanceof Player online && online.hasPermission("awd.msg.ignore.exempt")) {
            say(sender, "exempt");
            return;
        }

        // A list that is not loaded yet is loaded first, so that the save below keeps what is stored.
        if (!ignoreCache.containsKey(player.getUniqueId())) {
            loadIgnores(player.getUniqueId()).thenRun(() -> ignore(sender, args));
            return;
        }
        // Works on a copy and swaps it in with put, so the list the async chat filter may be
        // reading is never modified in place.
        List<String> list = new ArrayList<>(ignoreCache.getOrDefault(player.getUniqueId(), List.of()));
        String id = target.getUniqueId().toString();
        String name = target.getName() == null ? args[0] : target.getName();
        // Toggles the entry: remove it if present, otherwise add it. The ignore and unignore
        // aliases therefore behave the same.
        if (list.remove(id)) say(sender, "ignore-off", "player", name);
        else {
            list.add(id);
            say(sender, "ignore-on", "player", name);
        }
        ignoreCache.put(player.getUniqueId(), list);
        // Persists only after the cache has been updated, and writes the whole list.
        saveIgnores(player.getUniqueId());
    }

    private void mail(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            say(sender, "only-players");
            return;
        }
        // With no arguments the command defaults to read.
        String action = args.length == 0 ? "read" : args[0].toLowerCase(Locale.ROOT);
        String mine = player.getUniqueId().toString();

        switch (action) {
            // Reading does not empty the mailbox; only clear removes mail.
            case "read" -> mails.get(mine).thenAccept(row -> {
                List<String> inbox = row.map(r -> MsgLogic.parseList(r.getString("list", ""))).orElseGet(ArrayList::new);
                if (inbox.isEmpty()) {
                    say(player, "mail-none");
                    return;
                }
                for (String mail : inbox) {
                    // Decodes each entry and splits it at the first newline into the sender name
                    // and the body. An entry with no newline shows an empty message.
                    String[] parts = new String(Base64.getDecoder().decode(mail), StandardCharsets.UTF_8).split("\n", 2);
                    player.sendMessage(fmt("mail", "from", parts[0], "message", parts.length > 1 ? parts[1] : ""));
                }
            });
            case "clear" -> {
                // The delete is not awaited, so the confirmation is sent right away.
                mails.delete(mine);
                say(player, "mail-cleared");
            }
            case "send" -> {
                if (!player.hasPermission("awd.msg.mail.send")) {
                    say(player, "usage-mail");
                    return;
                }
                // Needs "send", a target and at least one word of text.
                if (args.length < 3) {
                    say(player, "usage-mail");
                    return;
                }
                OfflinePlayer target = Bukkit.getPlayer(args[1]) != null
                        ? Bukkit.getPlayer(args[1]) : Bukkit.getOfflinePlayerIfCached(args[1]);
                if (target == null) {
                    say(player, "not-found");
                    return;
                }
                String targetId = target.getUniqueId().toString();
                // Example: Alice sending "hi" stores the Base64 of "Alice\nhi".
                String encoded = Base64.getEncoder().encodeToString((player.getName() + "\n"
                        + MsgLogic.join(args, 2)).getBytes(StandardCharsets.UTF_8));
                // Once the last send is done, reads the target's current list, appends the mail
                // capped at max-mails (default 20, where 0 means unlimited), and writes the whole
                // list back.
                mailSends = mailSends.exceptionally(e -> null).thenCompose(v -> mails.get(targetId)).thenAccept(row -> {
                    List<String> list = row.map(r -> MsgLogic.parseList(r.getString("list", ""))).orElseGet(ArrayList::new);
                    list = MsgLogic.addMail(list, encoded, cfg().getInt("max-mails", 20));
                    mails.put(Row.of(targetId).with("uuid", targetId).with("list", MsgLogic.toCsv(list)));
                    say(player, "mail-sent", "player", target.getName() == null ? args[1] : target.getName());
                    Player receiver = Bukkit.getPlayer(target.getUniqueId());
                    // An online receiver is told the new total immediately.
                    if (receiver != null) say(receiver, "mail-new", "count", String.valueOf(list.size()));
                });
            }
            default -> say(player, "usage-mail");
        }
    }

    private void spy(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            say(sender, "only-players");
            return;
        }
        if (spies.remove(player.getUniqueId())) say(player, "spy-off");
        else {
            spies.add(player.getUniqueId());
            say(player, "spy-on");
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        String name = command.getName();
        // Player names are completed for the first argument of msg and ignore, and for the second
        // argument of "mail send".
        boolean names = args.length == 1 && (name.equals("msg") || name.equals("ignore"))
                || name.equals("mail") && args.length == 2 && args[0].equalsIgnoreCase("send");
        // The first mail argument completes to the subcommands that match what has been typed.
        if (name.equals("mail") && args.length == 1) {
            return List.of("read", "clear", "send").stream().filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT))).toList();
        }
        if (!names) return List.of();
        // The last argument is the one being completed, and matching ignores case.
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(prefix))
                .toList();
    }
}
