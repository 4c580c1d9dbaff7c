/*
 * Part of the platform stand-in: a condition on rows, evaluated in Java. and/or join further
 * conditions to this one (they change the filter itself) and are applied left to right. A path
 * through an entry or a multi-select field matches when any of its rows matches.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{true, filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{false, filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether every non-null filter matches the row. */
    public static boolean matchAll(QFilter[] filters, DynamicObject row) {
        return filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(row));
    }

    public boolean test(DynamicObject row) {
        boolean result = testOwn(row);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(row);
            result = (Boolean) nest[0] ? result && next : result || next;
        }
        return result;
    }

    private boolean testOwn(DynamicObject row) {
        List<Object> found = new ArrayList<>();
        collect(row, property, found);
        if (found.isEmpty()) {
            found.add(null);
        }
        return found.stream().anyMatch(this::compare);
    }

    /** The values that the path gives on the row, fanning out over the rows of entries. */
    private static void collect(Object node, String path, List<Object> found) {
        if (node instanceof DynamicObjectCollection) {
            for (DynamicObject item : (DynamicObjectCollection) node) {
                collect(item, path, found);
            }
            return;
        }
        if (!(node instanceof DynamicObject)) {
            if (path == null) {
                found.add(node);
            } else if (node instanceof Number && "id".equals(path)) {
                found.add(node);
            }
            return;
        }
        if (path == null) {
            found.add(node);
            return;
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        collect(((DynamicObject) node).get(head), dot < 0 ? null : path.substring(dot + 1), found);
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=":
                return equal(actual, value);
            case "!=":
            case "<>":
                return !equal(actual, value);
            case "in":
                return values().stream().anyMatch(v -> equal(actual, v));
            case "not in":
                return values().stream().noneMatch(v -> equal(actual, v));
            case "like":
                // Only % and _ become regex wildcards here, so any other regex character in the
                // pattern keeps its regex meaning, unlike SQL LIKE, where such characters match
                // themselves.
                return actual != null && Pattern.compile(String.valueOf(value).replace("%", ".*").replace("_", "."),
                        Pattern.DOTALL).matcher(text(actual)).matches();
            case "<":
                return actual != null && order(actual, value) < 0;
            case "<=":
                return actual != null && order(actual, value) <= 0;
            case ">":
                return actual != null && order(actual, value) > 0;
            case ">=":
                return actual != null && order(actual, value) >= 0;
            default:
                throw new IllegalArgumentException("unknown operator " + cp);
        }
    }

    private List<Object> values() {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            Arrays.stream((long[]) value).forEach(list::add);
            return list;
        }
        return Collections.singletonList(value);
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        if (value instanceof Character) {
            return String.valueOf(value);
        }
        return value;
    }

    private static String text(Object value) {
        Object plain = plain(value);
        return plain == null ? "" : String.valueOf(plain);
    }

    private static BigDecimal number(Object value) {
        Object plain = plain(value);
        if (plain instanceof Number) {
            return new BigDecimal(String.valueOf(plain));
        }
        String text = plain == null ? "" : String.valueOf(plain).trim();
        return text.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(text) : null;
    }

    private static boolean equal(Object actual, Object expected) {
        if (actual instanceof Date || expected instanceof Date) {
            return actual != null && expected != null && order(actual, expected) == 0;
        }
        BigDecimal a = number(actual);
        BigDecimal b = number(expected);
        if (a != null && b != null && (plain(actual) instanceof Number || plain(expected) instanceof Number)) {
            return a.compareTo(b) == 0;
        }
        if (actual == null || expected == null) {
            // An unset field reads as 0 or an empty text.
            Object other = actual == null ? expected : actual;
            return other == null || text(other).isEmpty() || BigDecimal.ZERO.equals(number(other));
        }
        return text(actual).equals(text(expected));
    }

    private static int order(Object actual, Object expected) {
        if (actual instanceof Date || expected instanceof Date) {
            return DynamicObject.toDate(actual).compareTo(DynamicObject.toDate(expected));
        }
        BigDecimal a = number(actual);
        BigDecimal b = number(expected);
        return a != null && b != null ? a.compareTo(b) : text(actual).compareTo(text(expected));
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " more");
    }
}
