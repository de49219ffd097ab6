/* Stand-in for the addon framework's Table: rows kept in memory by key, for as long as the host runs. */
package de.galvedor.api;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public final class Table {

    private final Map<String, Row> rows = new ConcurrentHashMap<>();

    /** The stored row for this key, or empty. */
    public CompletableFuture<Optional<Row>> get(String key) {
        return CompletableFuture.completedFuture(Optional.ofNullable(rows.get(key)));
    }

    /** Stores the row, replacing any row under the same key. */
    public void put(Row row) {
        rows.put(row.key, row);
    }

    public void delete(String key) {
        rows.remove(key);
    }
}
