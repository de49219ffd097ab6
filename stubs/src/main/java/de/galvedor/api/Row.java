/* Stand-in for the addon framework's Row: one stored row, its key and its named columns. */
package de.galvedor.api;

import java.util.HashMap;
import java.util.Map;

public final class Row {

    final String key;
    private final Map<String, String> columns = new HashMap<>();

    private Row(String key) {
        this.key = key;
    }

    /** A new row stored under {@code key}. */
    public static Row of(String key) {
        return new Row(key);
    }

    public Row with(String column, String value) {
        columns.put(column, value);
        return this;
    }

    public String getString(String column, String def) {
        return columns.getOrDefault(column, def);
    }
}
