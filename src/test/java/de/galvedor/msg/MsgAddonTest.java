package de.galvedor.msg;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galvedor.api.Row;
import de.galvedor.api.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job as players run it on the stand-in server; lines are what each one received. */
class MsgAddonTest {

    /**
     * Starts with a space so that "join Alice" + ALL reads as the name followed by these
     * permissions; players joined without it get only the registered defaults.
     */
    private static final String ALL = " awd.msg.msg awd.msg.reply awd.msg.ignore awd.msg.mail awd.msg.mail.send awd.msg.socialspy";
    private static final String P = "§8[§bMsg§8]§r ";
    /**
     * A YAML config that turns off socialspy and the public chat filter, caps mailboxes at two and
     * gives its own prefix, usage text and mail format.
     */
    private static final String SETTINGS = """
            commands: {socialspy: false}
            ignore-public-chat: false
            max-mails: 2
            messages: {prefix: "&a>", usage-msg: "{prefix} say more"}
            format: {mail: "{message}"}
            """;

    /**
     * JUnit gives each test a new empty directory, so one test's config.yml never leaks into
     * another.
     */
    @TempDir
    Path dir;
    /**
     * Collects everything the server prints through its autoflushing UTF-8 stream; run clears it
     * before each batch.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * A new server per test; its constructor makes it the one the static Bukkit calls answer from.
     */
    private StandInServer server;

    /** Loads the addon with the shipped config.yml, or with these settings, enables it and runs the lines. */
    private void start(String settings, String... lines) throws Exception {
        // A null path makes the server read the addon's own config.yml resource instead.
        Path config = settings == null ? null : Files.writeString(dir.resolve("config.yml"), settings);
        server = new StandInServer(MsgAddon.class.getName(), config, new PrintStream(printed, true, UTF_8));
        server.enable();
        run(lines);
    }

    /** Runs the lines and gives what was received during them. */
    private List<String> run(String... lines) {
        // Clearing first means the result holds only these lines, so output from start or earlier
        // runs is dropped.
        printed.reset();
        for (String line : lines) server.line(line);
        // Splitting on line breaks makes a multi-line message several entries, as with the
        // unprefixed "c" in the mail test.
        return printed.toString(UTF_8).lines().toList();
    }

    @Test
    void enableLoadsIgnoresOfPlayersOnlineAndRegistersCommandsWithAliases() throws Exception {
        // Built without start so that players can join and an ignore row can be stored before
        // onEnable, which must then pick it up for players already online.
        server = new StandInServer(MsgAddon.class.getName(), null, new PrintStream(printed, true, UTF_8));
        run("join Alice" + ALL, "join Bob" + ALL);
        String alice = Bukkit.getPlayer("Alice").getUniqueId().toString();
        server.context().table("ignores", "uuid").put(Row.of(alice).with("list", Bukkit.getPlayer("Bob").getUniqueId().toString()));
        server.enable();
        // Alice ignores Bob, so his chat reaches only himself and the console.
        assertEquals(List.of("[Bob] <Bob> hi", "[console] <Bob> hi"), run("Bob hi"));
        // /m, /w, /tell, /whisper and /pm from the console without text give the usage; /r,
        // /unignore, /email and /spy refuse the console. An unregistered alias would print
        // "Unknown command" instead.
        assertEquals(Stream.concat(Collections.nCopies(5, "[console] " + P + "Usage: /msg <player> <message>, /reply <message>").stream(),
                        Collections.nCopies(4, "[console] " + P + "§cOnly players can do that.").stream()).toList(),
                run("/m", "/w", "/tell", "/whisper", "/pm", "/r", "/unignore", "/email", "/spy"));
    }

    @Test
    void msgGoesToBothSidesAndComesFromTheConsoleToo() throws Exception {
        start(null, "join Alice" + ALL, "join Bob" + ALL);
        // The console appears as "Console" to Bob, and "bob" in lower case finds him because
        // getPlayer ignores case.
        assertEquals(List.of("[Alice] §7[me -> Bob]§r hi there", "[Bob] §7[Alice -> me]§r hi there",
                "[console] §7[me -> Bob]§r hey", "[Bob] §7[Console -> me]§r hey"), run("Alice /msg Bob hi there", "/tell bob hey"));
    }

    @Test
    void msgRefusesWithoutTextOfflineTargetsAndOneself() throws Exception {
        // Bob has quit, so he counts as not online; "alice" matches the sender regardless of case.
        start(null, "join Alice" + ALL, "join Bob" + ALL, "quit Bob");
        assertEquals(List.of("[Alice] " + P + "Usage: /msg <player> <message>, /reply <message>",
                "[Alice] " + P + "§cThat player is not online.", "[Alice] " + P + "§cYou cannot do that to yourself."),
                run("Alice /msg Bob", "Alice /msg Bob hi", "Alice /msg alice hi"));
    }

    @Test
    void replyGoesToTheLastPartnerOfEitherSide() throws Exception {
        // One /msg sets the partner of both sides, so Bob can reply without having sent anything.
        start(null, "join Alice" + ALL, "join Bob" + ALL, "Alice /msg Bob hi");
        assertEquals(List.of("[Bob] §7[me -> Alice]§r yo", "[Alice] §7[Bob -> me]§r yo",
                "[Alice] §7[me -> Bob]§r ok", "[Bob] §7[Alice -> me]§r ok"), run("Bob /r yo", "Alice /reply ok"));
    }

    @Test
    void replyNeedsTextAndAPartnerOnline() throws Exception {
        // Bob is offline, so Alice gets the same refusal as a player with no partner.
        start(null, "join Alice" + ALL, "join Bob" + ALL, "Alice /msg Bob hi", "quit Bob");
        assertEquals(List.of("[Alice] " + P + "Usage: /msg <player> <message>, /reply <message>",
                "[Alice] " + P + "§cYou have nobody to reply to."), run("Alice /r", "Alice /r hi"));
    }

    @Test
    void socialSpySeesOthersMessagesOnceUntilToggledOff() throws Exception {
        // Carol gets a spy copy of Alice's message to Bob, none of her own message, and none at
        // all once /socialspy turns spying off.
        start(null, "join Alice" + ALL, "join Bob" + ALL, "join Carol" + ALL);
        assertEquals(List.of("[Carol] " + P + "Social spy is on.",
                "[Alice] §7[me -> Bob]§r hi", "[Bob] §7[Alice -> me]§r hi", "[Carol] §8[spy] Alice -> Bob: hi",
                "[Carol] §7[me -> Alice]§r yo", "[Alice] §7[Carol -> me]§r yo",
                "[Carol] " + P + "Social spy is off.", "[Alice] §7[me -> Bob]§r bye", "[Bob] §7[Alice -> me]§r bye"),
                run("Carol /spy", "Alice /msg Bob hi", "Carol /msg Alice yo", "Carol /socialspy", "Alice /msg Bob bye"));
    }

    @Test
    void ignoreTogglesAndIsKeptOverQuitAndJoin() throws Exception {
        // Quitting and rejoining prints nothing, yet the ignore still holds afterwards.
        start(null, "join Alice" + ALL, "join Bob" + ALL);
        assertEquals(List.of("[Bob] " + P + "You now ignore Alice."), run("Bob /ignore Alice", "quit Bob", "join Bob" + ALL));
        assertEquals(List.of("[Alice] " + P + "§cThat player ignores you.", "[Bob] " + P + "You no longer ignore Alice.",
                "[Alice] §7[me -> Bob]§r hi", "[Bob] §7[Alice -> me]§r hi"),
                run("Alice /msg Bob hi", "Bob /unignore Alice", "Alice /msg Bob hi"));
    }

    @Test
    void ignoreFindsOfflinePlayersAndRefusesOthers() throws Exception {
        // Bob is offline but known, so the lower-case "bob" still resolves. Zed never joined, and
        // Dave holds the exempt permission.
        start(null, "join Alice" + ALL, "join Bob", "quit Bob", "join Dave awd.msg.ignore.exempt");
        assertEquals(List.of("[Alice] " + P + "You now ignore Bob.", "[Alice] " + P + "Usage: /ignore <player>",
                "[Alice] " + P + "§cNo player of that name is known.", "[Alice] " + P + "§cYou cannot do that to yourself.",
                "[Alice] " + P + "§cThat player cannot be ignored."),
                run("Alice /ignore bob", "Alice /ignore", "Alice /ignore Zed", "Alice /ignore Alice", "Alice /ignore Dave"));
    }

    @Test
    void publicChatHidesIgnoredSendersButNotFromTheConsole() throws Exception {
        // Carol has no permissions and still sees the chat; only Bob, who ignores Alice, misses
        // it.
        start(null, "join Alice" + ALL, "join Bob" + ALL, "join Carol", "Bob /ignore Alice");
        assertEquals(List.of("[Alice] <Alice> hi", "[Carol] <Alice> hi", "[console] <Alice> hi"), run("Alice hi"));
    }

    @Test
    void exemptSendersReachPlayersWhoIgnoreThem() throws Exception {
        // Dave is ignored while offline and comes back exempt. Chat viewers follow join order, so
        // Alice's copy comes before Dave's.
        start(null, "join Alice" + ALL, "join Dave", "quit Dave", "Alice /ignore Dave", "join Dave awd.msg.msg awd.msg.ignore.exempt");
        assertEquals(List.of("[Dave] §7[me -> Alice]§r hi", "[Alice] §7[Dave -> me]§r hi", "[Alice] <Dave> yo",
                "[Dave] <Dave> yo", "[console] <Dave> yo"), run("Dave /msg Alice hi", "Dave yo"));
    }

    @Test
    void mailIsSentReadWholeAndCleared() throws Exception {
        start(null, "join Alice" + ALL, "join Bob" + ALL);
        // Sent through the /email alias; the text keeps its comma and line break. A bare /mail
        // shows the mail, clear empties the box and read then finds nothing.
        assertEquals(List.of("[Alice] " + P + "Mail sent to Bob.", "[Bob] " + P + "You have 1 mail(s). Read them with /mail read.",
                "[Bob] §7[mail from Alice]§r a, b", "c", "[Bob] " + P + "Your mailbox is empty now.", "[Bob] " + P + "You have no mail."),
                run("Alice /email send Bob a, b\nc", "Bob /mail", "Bob /mail clear", "Bob /mail read"));
    }

    @Test
    void mailSendNeedsItsPermissionATextAndAKnownPlayer() throws Exception {
        // Bob lacks awd.msg.mail.send, and the addon answers him with the usage rather than a
        // permission refusal.
        start(null, "join Alice" + ALL, "join Bob awd.msg.mail");
        assertEquals(List.of("[Bob] " + P + "Usage: /mail [read|clear|send <player> <message>]",
                "[Alice] " + P + "Usage: /mail [read|clear|send <player> <message>]", "[Alice] " + P + "§cNo player of that name is known."),
                run("Bob /mail send Alice hi", "Alice /mail send Bob", "Alice /mail send Zed hi"));
    }

    @Test
    void joinTellsOfMailLaterAndQuitForgetsPartnerAndSpy() throws Exception {
        // Carol's spy flag and Bob's partner should both be dropped by their quits, and the mail
        // is sent while Bob is offline.
        start(null, "join Alice" + ALL, "join Bob" + ALL, "join Carol" + ALL, "Carol /spy", "Alice /msg Bob hi",
                "quit Carol", "join Carol" + ALL, "quit Bob", "Alice /mail send Bob later");
        // Taken before Bob rejoins, so the elapsed time measured after stop covers the delay of
        // the mail notice.
        long joined = System.nanoTime();
        // Bob has lost his partner, while Alice still has Bob and reaches him; the rejoined Carol
        // gets no spy copy.
        assertEquals(List.of("[Bob] " + P + "§cYou have nobody to reply to.", "[Alice] §7[me -> Bob]§r x", "[Bob] §7[Alice -> me]§r x"),
                run("join Bob" + ALL, "Bob /r x", "Alice /r x"));
        // Clears the replies so that what stop lets through is only the delayed notice.
        printed.reset();
        server.stop();
        // stop waits for the scheduled tasks, so the notice runs at least 2.9 seconds after the
        // join.
        assertTrue(System.nanoTime() - joined >= 2_900_000_000L);
        // The notice is printed exactly once, for the one mail sent while Bob was away.
        assertEquals("[Bob] " + P + "You have 1 mail(s). Read them with /mail read.\n", printed.toString(UTF_8));
    }

    @Test
    void tabCompletesNamesAndMailSubcommands() throws Exception {
        // Bob and Bella join without permissions, which does not keep them out of name completion.
        start(null, "join Alice" + ALL, "join Bob", "join Bella");
        // Completions follow join order. The trailing space in "/mail " leaves an empty argument,
        // which gives the subcommands; the message position gives nothing, so "tab: " is printed.
        assertEquals(List.of("[Alice] tab: Bob, Bella", "[Alice] tab: read, clear, send", "[Alice] tab: Alice", "[Alice] tab: Bob, Bella", "[Alice] tab: "),
                run("Alice tab /msg b", "Alice tab /mail ", "Alice tab /ignore A", "Alice tab /mail send B", "Alice tab /msg Bob h"));
    }

    @Test
    void settingsLeaveOutCommandsAndGiveEveryText() throws Exception {
        start(SETTINGS, "join Alice" + ALL);
        // With socialspy turned off /spy is never registered, the usage uses the configured prefix
        // after colour translation, and the offline target prints nothing under these settings.
        assertEquals(List.of("[Alice] Unknown command /spy", "[Alice] §a> say more"), run("Alice /spy", "Alice /msg", "Alice /msg Zed hi"));
    }

    @Test
    void settingsCapMailboxesAndTurnOffTheChatFilter() throws Exception {
        // The third mail goes over the cap of two, so the oldest is dropped.
        start(SETTINGS, "join Alice" + ALL, "join Bob" + ALL, "Bob /ignore Alice",
                "Alice /mail send Bob 1", "Alice /mail send Bob 2", "Alice /mail send Bob 3");
        // The "{message}" format leaves only the bare text, and Bob sees Alice's chat despite
        // ignoring her because the chat filter is off.
        assertEquals(List.of("[Bob] 2", "[Bob] 3", "[Alice] <Alice> hi", "[Bob] <Alice> hi", "[console] <Alice> hi"),
                run("Bob /mail read", "Alice hi"));
    }
}
