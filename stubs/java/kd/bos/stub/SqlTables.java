/*
 * Part of the platform stand-in: runs raw SQL unchanged on an H2 database made for the query. Each
 * table that the SQL names is filled from the store: t_<entity> holds fid and a column f<field> per
 * field (f<field>id for a basedata field; a multi-language field holds its text in the current
 * language), and t_<entity>_l holds fid, flocaleid and the text of each multi-language field in
 * that language. A table t_<entity>entry that no entity of its own names holds the rows of the
 * entity's entry: fid is the id of their head row and fentryid their own.
 */
package kd.bos.stub;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public final class SqlTables {

    private static final Pattern TABLE = Pattern.compile("\\bt_\\w+", Pattern.CASE_INSENSITIVE);

    private SqlTables() {
    }

    public static DataSet query(String sql, Object[] params) {
        // An unnamed in-memory H2 database is private to this connection and dropped when it
        // closes, so each query rebuilds its tables from the store as it is at that moment.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:")) {
            Set<String> tables = new LinkedHashSet<>();
            Matcher matcher = TABLE.matcher(sql);
            // Table names come from the whole SQL text, so a t_ word inside a string literal is
            // filled too; the set fills a repeated name only once.
            while (matcher.find()) {
                tables.add(matcher.group().toLowerCase());
            }
            for (String table : tables) {
                fill(connection, table);
            }
            List<Row> rows = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (int i = 0; params != null && i < params.length; i++) {
                    statement.setObject(i + 1, params[i]);
                }
                try (ResultSet result = statement.executeQuery()) {
                    ResultSetMetaData meta = result.getMetaData();
                    while (result.next()) {
                        Map<String, Object> values = new LinkedHashMap<>();
                        for (int i = 1; i <= meta.getColumnCount(); i++) {
                            // H2 reports unquoted identifiers in upper case, so labels are lowered
                            // to let callers read columns by lower-case names.
                            values.put(meta.getColumnLabel(i).toLowerCase(), result.getObject(i));
                        }
                        rows.add(new Row(values));
                    }
                }
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + e.getMessage(), e);
        }
    }

    private static void fill(Connection connection, String table) throws SQLException {
        String name = table.substring(2);
        // The entry check goes first: a name ending in entry whose own type has at most one
        // property is taken as the entry of the shorter entity.
        if (fillEntry(connection, table, name)) {
            return;
        }
        if (name.endsWith("_l")) {
            String entity = name.substring(0, name.length() - 2);
            List<DynamicProperty> texts = fields(EntityMetadataCache.getDataEntityType(entity)).stream()
                    .filter(p -> "multilang".equals(p.getKind())).collect(Collectors.toList());
            // With no multi-language field, a name ending in _l falls through and is treated as an
            // entity of that whole name.
            if (!texts.isEmpty()) {
                fillLocales(connection, table, entity, texts);
                return;
            }
        }
        List<DynamicProperty> fields = fields(EntityMetadataCache.getDataEntityType(name));
        List<String> columns = new ArrayList<>();
        for (DynamicProperty field : fields) {
            columns.add(column(field) + " " + sqlType(field.getKind()));
        }
        create(connection, table, columns);
        for (DynamicObject row : Store.rows(name)) {
            List<Object> values = new ArrayList<>();
            for (DynamicProperty field : fields) {
                values.add(sqlValue(row.getValues().get(field.getName())));
            }
            insert(connection, table, values);
        }
    }

    private static void fillLocales(Connection connection, String table, String entity, List<DynamicProperty> texts)
            throws SQLException {
        List<String> columns = new ArrayList<>(List.of("fid BIGINT", "flocaleid VARCHAR"));
        texts.forEach(text -> columns.add(column(text) + " VARCHAR"));
        create(connection, table, columns);
        for (DynamicObject row : Store.rows(entity)) {
            Set<String> locales = new LinkedHashSet<>();
            texts.forEach(text -> locales.addAll(locale(row, text).keySet()));
            for (String locale : locales) {
                List<Object> values = new ArrayList<>(List.of(row.getLong("id"), locale));
                texts.forEach(text -> values.add(locale(row, text).get(locale)));
                insert(connection, table, values);
            }
        }
    }

    private static Map<String, String> locale(DynamicObject row, DynamicProperty text) {
        Object value = row.getValues().get(text.getName());
        return value instanceof ILocaleString ? (ILocaleString) value : Map.of();
    }

    /** The id and the plain fields of the type; entries and multi-select fields have tables of their own. */
    private static List<DynamicProperty> fields(DynamicObjectType type) {
        return type.getProperties().stream().filter(p -> !p.isCollection()).collect(Collectors.toList());
    }

    private static String column(DynamicProperty field) {
        return "f" + field.getName() + ("basedata".equals(field.getKind()) ? "id" : "");
    }

    private static String sqlType(String kind) {
        switch (kind) {
            case "long":
            case "int":
            case "basedata":
                return "BIGINT";
            case "decimal":
                return "DECIMAL(38,10)";
            case "date":
                return "TIMESTAMP";
            default:
                return "VARCHAR";
        }
    }

    private static Object sqlValue(Object value) {
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Boolean) {
            // Booleans go in as "1" or "0" text, since sqlType gives VARCHAR to any kind it does
            // not list.
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        return value;
    }

    private static void create(Connection connection, String table, List<String> columns) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "create table " + table + " (" + String.join(", ", columns) + ")")) {
            statement.execute();
        }
    }

    private static void insert(Connection connection, String table, List<Object> values) throws SQLException {
        String marks = values.stream().map(v -> "?").collect(Collectors.joining(","));
        try (PreparedStatement statement = connection.prepareStatement("insert into " + table + " values (" + marks + ")")) {
            for (int i = 0; i < values.size(); i++) {
                statement.setObject(i + 1, values.get(i));
            }
            statement.execute();
        }
    }

    private static boolean fillEntry(Connection connection, String table, String name) throws SQLException {
        if (!name.endsWith("entry") || EntityMetadataCache.getDataEntityType(name).getProperties().size() > 1) {
            return false;
        }
        String entity = name.substring(0, name.length() - "entry".length());
        DynamicProperty entry = EntityMetadataCache.getDataEntityType(entity).getProperties().stream()
                .filter(p -> "entry".equals(p.getKind())).findFirst().orElse(null);
        if (entry == null) {
            return false;
        }
        List<DynamicProperty> fields = fields(entry.getItemType()).stream().filter(p -> !"id".equals(p.getName()))
                .collect(Collectors.toList());
        List<String> columns = new ArrayList<>(List.of("fid BIGINT", "fentryid BIGINT"));
        fields.forEach(field -> columns.add(column(field) + " " + sqlType(field.getKind())));
        create(connection, table, columns);
        for (DynamicObject row : Store.rows(entity)) {
            for (DynamicObject item : row.getDynamicObjectCollection(entry.getName())) {
                List<Object> values = new ArrayList<>(List.of(row.getLong("id"), item.getLong("id")));
                fields.forEach(field -> values.add(sqlValue(item.getValues().get(field.getName()))));
                insert(connection, table, values);
            }
        }
        return true;
    }
}
