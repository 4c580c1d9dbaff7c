/*
 * Part of the platform stand-in: a row of a raw SQL query's result, its values by column label.
 */
package kd.bos.algo;

import java.util.Map;

public class Row {

    private final Map<String, Object> values;

    /** The values by lower-case column label. */
    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public String getString(String column) {
        Object value = values.get(column.toLowerCase());
        return value == null ? null : String.valueOf(value);
    }

    public Long getLong(String column) {
        Object value = values.get(column.toLowerCase());
        if (value == null) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(String.valueOf(value).trim());
    }
}
