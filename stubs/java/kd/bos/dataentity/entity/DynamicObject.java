/*
 * Part of the platform stand-in: a data row, a type and values by key. Reads accept dotted paths
 * (adminorg.id, fbasedataid.employee.empnumber) and the x_id alias of x.id; unset values read as
 * 0 or null. A basedata field set to an id holds the referenced row, read from the store when it is
 * first asked for; a multi-language field holds an OrmLocaleValue.
 */
package kd.bos.dataentity.entity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.stub.Store;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /**
     * This reads the field named id as a long, 0 when unset, whereas the platform's DynamicObject
     * returns whatever its type's primary-key property holds, which need not be a long.
     */
    public Object getPkValue() {
        return getLong("id");
    }

    public boolean containsProperty(String key) {
        return type.getProperty(key) != null;
    }

    /** The keys that hold a value, for copying. */
    public Map<String, Object> getValues() {
        return values;
    }

    /**
     * A key that the type does not define reads here as whatever is stored under it, or null,
     * whereas the platform's DynamicObject throws for a property its type lacks.
     */
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return getOwn(path);
        }
        Object head = getOwn(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        return head instanceof Number && "id".equals(rest) ? head : null;
    }

    private Object getOwn(String key) {
        DynamicProperty property = type.getProperty(key);
        if (property == null && key.endsWith("_id") && !values.containsKey(key)) {
            return get(key.substring(0, key.length() - 3) + ".id");
        }
        Object value = values.get(key);
        if (property == null) {
            return value;
        }
        String kind = property.getKind();
        if ("basedata".equals(kind) && value != null && !(value instanceof DynamicObject)) {
            long id = toLong(value);
            DynamicObject ref = id == 0 ? null : Store.find(property.getRefEntity(), id);
            if (id != 0 && ref == null) {
                ref = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType(property.getRefEntity()));
                ref.set("id", id);
            }
            values.put(key, ref);
            return ref;
        }
        if (value == null && property.isCollection()) {
            value = new DynamicObjectCollection(property.getItemType());
            values.put(key, value);
        } else if (value == null && "multilang".equals(kind)) {
            value = new OrmLocaleValue();
            values.put(key, value);
        }
        return value;
    }

    /**
     * A key that the type does not define is simply stored here, whereas the platform's
     * DynamicObject throws for it.
     */
    public void set(String key, Object value) {
        DynamicProperty property = type.getProperty(key);
        if (property == null && key.endsWith("_id")) {
            String base = key.substring(0, key.length() - 3);
            DynamicProperty baseProperty = type.getProperty(base);
            if (baseProperty == null || "basedata".equals(baseProperty.getKind())) {
                values.put(base, value == null || toLong(value) == 0 ? null : toLong(value));
                return;
            }
        }
        values.put(key, property == null ? value : convert(property, value));
    }

    private static Object convert(DynamicProperty property, Object value) {
        if (value == null) {
            return null;
        }
        switch (property.getKind()) {
            case "multilang":
                if (value instanceof OrmLocaleValue) {
                    return value;
                }
                OrmLocaleValue locale = new OrmLocaleValue();
                if (value instanceof Map) {
                    ((Map<?, ?>) value).forEach((k, v) -> locale.put(String.valueOf(k), v == null ? null : String.valueOf(v)));
                } else {
                    locale.put(kd.bos.stub.Settings.language, String.valueOf(value));
                }
                return locale;
            case "date":
                return value instanceof Date ? value : toDate(value);
            case "basedata":
                return value instanceof DynamicObject ? value : (toLong(value) == 0 ? null : toLong(value));
            case "int":
                return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(String.valueOf(value));
            case "long":
                return toLong(value);
            case "boolean":
                return value instanceof Boolean ? value : toBoolean(value);
            case "text":
                return value instanceof String ? value : String.valueOf(value);
            case "mulbasedata":
                if (value instanceof DynamicObjectCollection) {
                    return value;
                }
                DynamicObjectCollection rows = new DynamicObjectCollection(property.getItemType());
                for (Object id : (Collection<?>) value) {
                    DynamicObject row = new DynamicObject(property.getItemType());
                    row.set("fbasedataid", id);
                    rows.add(row);
                }
                return rows;
            default:
                return value;
        }
    }

    public long getLong(String path) {
        return toLong(get(path));
    }

    public int getInt(String path) {
        Object value = get(path);
        return value == null ? 0 : (int) toLong(value);
    }

    public boolean getBoolean(String path) {
        return toBoolean(get(path));
    }

    public String getString(String path) {
        Object value = get(path);
        if (value == null) {
            return null;
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getLong("id"));
        }
        return String.valueOf(value);
    }

    public Date getDate(String path) {
        Object value = get(path);
        return value == null || value instanceof Date ? (Date) value : toDate(value);
    }

    public DynamicObject getDynamicObject(String path) {
        Object value = get(path);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        Object value = get(path);
        // For a key the type lacks, this stub makes and keeps an empty collection instead of
        // throwing as the platform does.
        if (value == null && path.indexOf('.') < 0) {
            value = new DynamicObjectCollection(new DynamicObjectType(path));
            values.put(path, value);
        }
        return (DynamicObjectCollection) value;
    }

    public ILocaleString getLocaleString(String path) {
        Object value = get(path);
        return value == null || value instanceof ILocaleString ? (ILocaleString) value : new LocaleString(String.valueOf(value));
    }

    /** The number that a value stands for: an id for a row, 1 or 0 for a flag. */
    public static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = String.valueOf(value).trim();
        return text.matches("-?\\d+") ? Long.parseLong(text) : 0L;
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue() != 0;
        }
        return value != null && ("1".equals(String.valueOf(value)) || "true".equalsIgnoreCase(String.valueOf(value)));
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = String.valueOf(value);
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
