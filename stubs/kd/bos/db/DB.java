/*
 * Stand-in for the platform's database: one in-memory store, entity name to rows, with the
 * global id source. Reads hand out copies; save puts a copy of each row under its own entity.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DB {
    private static final AtomicLong IDS = new AtomicLong();
    private static Map<String, List<DynamicObject>> store = new HashMap<>();

    static {
        clear();
    }

    public static long genGlobalLongId() {
        return IDS.incrementAndGet();
    }

    /** Empties the store and restarts the ids, as a freshly started host has them. */
    public static synchronized void clear() {
        store = new HashMap<>();
        IDS.set(1900000000000L);
    }

    /** The stored rows themselves, for the stand-in's own writers. */
    public static synchronized List<DynamicObject> rows(String entityName) {
        return store.computeIfAbsent(entityName, key -> new ArrayList<>());
    }

    public static synchronized List<DynamicObject> query(String entityName, QFilter[] filters) {
        return rows(entityName).stream().filter(row -> QFilter.testAll(filters, row))
                .map(DynamicObject::copy).collect(Collectors.toList());
    }

    /** The matching rows ordered by "field [asc|desc]", numbers by value. */
    public static List<DynamicObject> query(String entityName, QFilter[] filters, String orderBy) {
        String[] order = orderBy.trim().split("\\s+");
        Comparator<DynamicObject> comparator = Comparator.comparing(row -> {
            Object value = row.get(order[0]);
            return value instanceof Number ? (Comparable) ((Number) value).doubleValue() : (Comparable) value;
        }, Comparator.nullsFirst(Comparator.naturalOrder()));
        List<DynamicObject> rows = query(entityName, filters);
        rows.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? comparator.reversed() : comparator);
        return rows;
    }

    /** Inserts or replaces the row by id; a row without id gets one. */
    public static synchronized void save(DynamicObject row) {
        if (row.getLong("id") == 0L) {
            row.set("id", genGlobalLongId());
        }
        List<DynamicObject> rows = rows(row.getDataEntityType().getName());
        rows.removeIf(stored -> stored.getLong("id") == row.getLong("id"));
        rows.add(row.copy());
    }

    public static synchronized int delete(String entityName, QFilter[] filters) {
        List<DynamicObject> rows = rows(entityName);
        int before = rows.size();
        rows.removeIf(row -> QFilter.testAll(filters, row));
        return before - rows.size();
    }

    public static synchronized Map<String, List<DynamicObject>> snapshot() {
        Map<String, List<DynamicObject>> copy = new HashMap<>();
        store.forEach((name, rows) -> copy.put(name, rows.stream().map(DynamicObject::copy).collect(Collectors.toList())));
        return copy;
    }

    public static synchronized void restore(Map<String, List<DynamicObject>> snapshot) {
        store = snapshot;
    }
}
