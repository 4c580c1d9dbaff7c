/*
 * Part of the platform stand-in: loads the entity types from metadata/<entity>.json on the
 * classpath (the project's own and the stand-in's), once per entity. An entity without a file gets
 * a type with the id field alone. "table" names another entity whose store table the rows share;
 * "entryof" (entity, entry, parent field) makes the rows those of another entity's entry.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entity) {
        MainEntityType type = TYPES.get(entity);
        if (type == null) {
            type = load(entity);
            TYPES.put(entity, type);
        }
        return type;
    }

    private static MainEntityType load(String entity) {
        MainEntityType type = new BasedataEntityType(entity);
        JSONObject json = readJson(entity);
        fillFields(type, json.getJSONObject("fields"));
        type.setTable(json.getString("table"));
        type.setEntryOf(names(json.getJSONArray("entryof")));
        JSONObject ops = json.getJSONObject("operations");
        if (ops != null) {
            for (String key : ops.keySet()) {
                JSONObject op = ops.getJSONObject(key);
                String action = op.getString("action");
                if (action == null) {
                    action = List.of("save", "delete", "enable", "disable").contains(key) ? key : "none";
                }
                type.addOperation(new EntityOperation(key, action, names(op.getJSONArray("plugins")),
                        names(op.getJSONArray("validators"))));
            }
        }
        return type;
    }

    /**
     * The platform's cache takes entity types from its designed metadata, not from files on the
     * classpath as this stub does.
     */
    private static JSONObject readJson(String entity) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader()
                .getResourceAsStream("metadata/" + entity + ".json")) {
            if (in == null) {
                return new JSONObject();
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("metadata of " + entity + ": " + e.getMessage(), e);
        }
    }

    private static void fillFields(DynamicObjectType type, JSONObject fields) {
        type.addProperty(new DynamicProperty("id", "long", null, null));
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String key = field.getKey();
            Object spec = field.getValue();
            if (spec instanceof JSONObject) {
                DynamicObjectType rowType = new DynamicObjectType(key);
                fillFields(rowType, (JSONObject) spec);
                type.addProperty(new DynamicProperty(key, "entry", null, rowType));
            } else if (spec instanceof JSONArray) {
                String ref = ((JSONArray) spec).getString(0);
                DynamicObjectType rowType = new DynamicObjectType(key);
                rowType.addProperty(new DynamicProperty("id", "long", null, null));
                rowType.addProperty(new BasedataProp("fbasedataid", ref));
                type.addProperty(new DynamicProperty(key, "mulbasedata", ref, rowType));
            } else if (String.valueOf(spec).contains("_")) {
                type.addProperty(new BasedataProp(key, String.valueOf(spec)));
            } else {
                type.addProperty(new DynamicProperty(key, String.valueOf(spec), null, null));
            }
        }
    }

    private static List<String> names(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            array.forEach(name -> list.add(String.valueOf(name)));
        }
        return list;
    }

    /** A type of the entity that holds the id and the given fields alone. */
    public static MainEntityType getSubDataEntityType(String entity, Collection<String> properties) {
        MainEntityType type = new MainEntityType(entity);
        type.addProperty(new DynamicProperty("id", "long", null, null));
        for (String key : properties) {
            DynamicProperty property = getDataEntityType(entity).getProperty(key);
            if (property != null) {
                type.addProperty(property);
            }
        }
        return type;
    }
}
