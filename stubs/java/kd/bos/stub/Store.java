/*
 * Part of the platform stand-in: the in-memory store of one run, rows per entity by id. Rows go in
 * and come out as copies in which every referenced row is kept as its id alone, so a read sees the
 * store as it is at that moment and references are resolved when they are read.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.EntityMetadataCache;

public final class Store {

    private static Map<String, Map<Long, DynamicObject>> tables = new LinkedHashMap<>();
    private static final Set<String> CHANGED = new LinkedHashSet<>();
    private static long nextId = 100000000L;

    private Store() {
    }

    /** Empties the store for a new run. */
    public static void clear() {
        tables = new LinkedHashMap<>();
        CHANGED.clear();
    }

    public static long genId() {
        return ++nextId;
    }

    /** A copy of each stored row of the entity; of an entry entity, each entry row with its parent's id. */
    public static List<DynamicObject> rows(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        List<String> entryOf = EntityMetadataCache.getDataEntityType(entity).getEntryOf();
        if (!entryOf.isEmpty()) {
            for (DynamicObject parent : rows(entryOf.get(0))) {
                for (DynamicObject entry : parent.getDynamicObjectCollection(entryOf.get(1))) {
                    DynamicObject row = typed(entity, entry);
                    row.set(entryOf.get(2), parent.getLong("id"));
                    list.add(row);
                }
            }
            return list;
        }
        table(entity).values().forEach(row -> list.add(typed(entity, copy(row, true))));
        return list;
    }

    /** A copy of the stored row, or null. */
    public static DynamicObject find(String entity, long id) {
        DynamicObject row = table(entity).get(id);
        return row == null ? null : typed(entity, copy(row, true));
    }

    /** Stores the row, giving it and its entry rows an id where they have none. */
    public static void put(DynamicObject row) {
        assignIds(row);
        String entity = row.getDataEntityType().getName();
        table(entity).put(row.getLong("id"), copy(row, false));
        CHANGED.add(entity);
    }

    public static void remove(String entity, long id) {
        if (table(entity).remove(id) != null) {
            CHANGED.add(entity);
        }
    }

    /** The entities that were written since the last call. */
    public static Set<String> takeChanged() {
        Set<String> changed = new LinkedHashSet<>(CHANGED);
        CHANGED.clear();
        return changed;
    }

    /** A copy of the whole store, for undoing an operation. */
    public static Map<String, Map<Long, DynamicObject>> snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new LinkedHashMap<>();
        tables.forEach((entity, rows) -> copy.put(entity, new LinkedHashMap<>(rows)));
        return copy;
    }

    public static void restore(Map<String, Map<Long, DynamicObject>> snapshot) {
        tables = snapshot;
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(EntityMetadataCache.getDataEntityType(entity).getTable(), k -> new LinkedHashMap<>());
    }

    private static void assignIds(DynamicObject row) {
        if (row.getLong("id") == 0) {
            row.set("id", genId());
        }
        for (Object value : row.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(Store::assignIds);
            }
        }
    }

    /** A copy of the row with each referenced row replaced by its id. */
    public static DynamicObject copy(DynamicObject row, boolean fromStore) {
        DynamicObject copy = new DynamicObject(row.getDynamicObjectType());
        copy.getDataEntityState().setFromDatabase(fromStore);
        row.getValues().forEach((key, value) -> {
            if (value instanceof DynamicObject) {
                long id = ((DynamicObject) value).getLong("id");
                copy.getValues().put(key, id == 0 ? null : id);
            } else if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection copies = new DynamicObjectCollection(rows.getDynamicObjectType());
                rows.forEach(item -> copies.add(copy(item, fromStore)));
                copy.getValues().put(key, copies);
            } else if (value instanceof LocaleString) {
                OrmLocaleValue locale = new OrmLocaleValue();
                locale.putAll((LocaleString) value);
                copy.getValues().put(key, locale);
            } else if (value instanceof Date) {
                copy.getValues().put(key, new Date(((Date) value).getTime()));
            } else {
                copy.getValues().put(key, value);
            }
        });
        return copy;
    }

    /** A new row of the entity. */
    public static DynamicObject newRow(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    /** The entities that have a table in the store. */
    public static Set<String> entities() {
        return new LinkedHashSet<>(tables.keySet());
    }

    /** The row as a row of the entity, when it was stored by another entity of the same table. */
    private static DynamicObject typed(String entity, DynamicObject row) {
        if (row.getDataEntityType().getName().equals(entity)) {
            return row;
        }
        DynamicObject typed = newRow(entity);
        typed.getValues().putAll(row.getValues());
        typed.getDataEntityState().setFromDatabase(true);
        return typed;
    }
}
