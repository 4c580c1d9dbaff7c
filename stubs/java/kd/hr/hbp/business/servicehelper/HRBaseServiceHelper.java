/*
 * Part of the platform stand-in: reads and writes the rows of one entity in the store. The reads
 * give whole rows whatever the select string names; an order string sorts them by its fields
 * ("bsed", "startdate asc", "index desc").
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/**
 * Every read here filters the in-memory Store rows with QFilter.matchAll and sorts them in Java,
 * and every write or delete changes the Store at once, whereas the platform's helper runs these
 * reads and writes against its database through the ORM.
 */
public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    private List<DynamicObject> find(QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Store.rows(entityName).stream()
                .filter(row -> QFilter.matchAll(filters, row)).collect(Collectors.toList());
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<DynamicObject> next = Comparator.comparing(row -> sortKey(row.get(words[0])),
                        Comparator.nullsFirst(Comparator.naturalOrder()));
                if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                    next = next.reversed();
                }
                order = order == null ? next : order.thenComparing(next);
            }
            rows.sort(order);
        }
        return rows;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparable sortKey(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return value instanceof Comparable ? (Comparable) value : value == null ? null : String.valueOf(value);
    }

    public DynamicObject[] load(String selectProperties, QFilter[] filters) {
        return find(filters, null).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] load(String selectProperties, QFilter[] filters, String orderBy) {
        return find(filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return load(selectProperties, filters);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy) {
        return load(selectProperties, filters, orderBy);
    }

    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] filters) {
        return load(selectProperties, filters);
    }

    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] filters, String orderBy) {
        return load(selectProperties, filters, orderBy);
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = find(filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject queryOne(String selectProperties, QFilter filter) {
        return queryOne(selectProperties, new QFilter[]{filter});
    }

    public DynamicObject queryOne(String selectProperties, Object pk) {
        return Store.find(entityName, DynamicObject.toLong(pk));
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return load("", filters);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return queryOne("", new QFilter[]{filter});
    }

    public DynamicObject loadOne(Object pk) {
        return Store.find(entityName, DynamicObject.toLong(pk));
    }

    public DynamicObject generateEmptyDynamicObject() {
        return Store.newRow(entityName);
    }

    public boolean isExists(QFilter filter) {
        return !find(new QFilter[]{filter}, null).isEmpty();
    }

    public Object[] save(DynamicObject[] rows) {
        Arrays.stream(rows).forEach(Store::put);
        return Arrays.stream(rows).map(row -> row.getLong("id")).toArray();
    }

    public Object save(DynamicObject row) {
        Store.put(row);
        return row.getLong("id");
    }

    public void update(DynamicObject[] rows) {
        Arrays.stream(rows).forEach(Store::put);
    }

    public void deleteByFilter(QFilter[] filters) {
        find(filters, null).forEach(row -> Store.remove(entityName, row.getLong("id")));
    }

    public void delete(Object[] ids) {
        Arrays.stream(ids).forEach(id -> Store.remove(entityName, DynamicObject.toLong(id)));
    }

    public DynamicObjectCollection queryOriginalCollection(String selectProperties, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityName));
        rows.addAll(find(filters, orderBy));
        return rows;
    }
}
