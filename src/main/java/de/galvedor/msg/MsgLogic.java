/*
 * Static string helpers for messaging: joining command words, converting between stored
 * comma-separated text and mutable lists, and capping a mailbox. Each helper returns a new object.
 */
package de.galvedor.msg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Pure helpers for the msg addon — no Bukkit/table-IO dependencies, fully unit-testable. */
public final class MsgLogic {

    private MsgLogic() {
    }

    /** Joins command arguments starting at {@code from} back into one message. */
    public static String join(String[] args, int from) {
        if (args.length <= from) return "";
        // Only the outer whitespace is trimmed; inner spacing follows the arguments.
        return String.join(" ", Arrays.copyOfRange(args, from, args.length)).trim();
    }

    /** A stored ignore/mail list: comma-separated, never null, blanks removed. */
    public static List<String> parseList(String csv) {
        List<String> out = new ArrayList<>();
        if (csv == null || csv.isBlank()) return out;
        // Example: "a,,b ," parses to [a, b], because blank parts are dropped and kept parts are
        // trimmed.
        for (String part : csv.split(",")) {
            if (!part.isBlank()) out.add(part.trim());
        }
        return out;
    }

    /**
     * Reverses parseList only for values that contain no commas.
     */
    public static String toCsv(List<String> values) {
        return String.join(",", values);
    }

    /** Appends {@code entry} and trims to the newest {@code max} entries (0 = unlimited). */
    public static List<String> addMail(List<String> mails, String entry, int max) {
        List<String> out = new ArrayList<>(mails);
        out.add(entry);
        while (max > 0 && out.size() > max) out.remove(0);
        return out;
    }
}
