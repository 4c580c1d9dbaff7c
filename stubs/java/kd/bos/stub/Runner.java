/*
 * Part of the platform stand-in: the start. It reads a run file (the user and other settings, the
 * store's rows, the entity, the operation, the option and the submitted rows), runs the operation
 * through OperationServiceImpl and prints the result: success, each error with its row, the custom
 * data, the rows of every entity that the operation changed and the option's variables, which
 * plug-ins may set for the caller.
 */
package kd.bos.stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.OperationServiceImpl;

public final class Runner {

    private Runner() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: Runner <run file>");
            System.exit(2);
        }
        JSONObject run = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        JSONObject output = run(run);
        System.out.println(JSON.toJSONString(output, SerializerFeature.PrettyFormat));
    }

    /** Runs the run file's operation on a new store and gives what the runner prints. */
    public static JSONObject run(JSONObject run) {
        Settings.load(run);
        Store.clear();
        JSONObject data = run.getJSONObject("data");
        if (data != null) {
            for (String entity : data.keySet()) {
                for (Object row : data.getJSONArray(entity)) {
                    Store.put(toRow(EntityMetadataCache.getDataEntityType(entity), (JSONObject) row, null));
                }
            }
        }
        // Storing the loaded rows marks their entities as changed; taking the set here empties it,
        // so "changed" in the output lists only what the operation itself wrote.
        Store.takeChanged();
        String entity = run.getString("entity");
        List<DynamicObject> rows = new ArrayList<>();
        JSONArray submitted = run.getJSONArray("rows");
        if (submitted != null) {
            for (Object item : submitted) {
                JSONObject row = (JSONObject) item;
                // A submitted row starts from the stored row of the same id, so fields it leaves
                // out keep their stored values; with no stored row it starts empty.
                DynamicObject stored = Store.find(entity, row.getLongValue("id"));
                rows.add(toRow(EntityMetadataCache.getDataEntityType(entity), row, stored));
            }
        }
        OperateOption option = OperateOption.create();
        JSONObject variables = run.getJSONObject("option");
        if (variables != null) {
            // Option variables hold strings, so a non-string value is passed as its JSON text,
            // e.g. 5 becomes "5" and [1,2] becomes "[1,2]".
            variables.forEach((key, value) -> option.setVariableValue(key, value == null ? null
                    : value instanceof String ? (String) value : JSON.toJSONString(value)));
        }
        OperationResult result = new OperationServiceImpl().localInvokeOperation(run.getString("operation"),
                rows.toArray(new DynamicObject[0]), option);
        JSONObject output = toOutput(result);
        output.put("option", option.getVariables());
        return output;
    }

    private static JSONObject toOutput(OperationResult result) {
        JSONObject output = new JSONObject(true);
        output.put("success", result.isSuccess());
        if (result.getMessage() != null) {
            output.put("message", result.getMessage());
        }
        JSONArray errors = new JSONArray();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            JSONObject error = new JSONObject(true);
            if (info instanceof OperateErrorInfo) {
                error.put("row", ((OperateErrorInfo) info).getDataEntityIndex());
                error.put("id", ((OperateErrorInfo) info).getPkValue());
            }
            error.put("message", info.getMessage());
            errors.add(error);
        }
        output.put("errors", errors);
        output.put("customData", result.getCustomData());
        JSONObject changed = new JSONObject(true);
        for (String entity : Store.takeChanged()) {
            JSONArray rows = new JSONArray();
            Store.rows(entity).forEach(row -> rows.add(toJson(row)));
            changed.put(entity, rows);
        }
        output.put("changed", changed);
        return output;
    }

    /** A row of a run file as a row of the type, starting from the stored row when there is one. */
    public static DynamicObject toRow(DynamicObjectType type, JSONObject json, DynamicObject start) {
        DynamicObject row = start == null ? new DynamicObject(type) : start;
        for (Map.Entry<String, Object> field : json.entrySet()) {
            DynamicProperty property = type.getProperty(field.getKey());
            Object value = field.getValue();
            // An entry given as an array is rebuilt from new rows, so it replaces the stored entry
            // as a whole rather than merging with it.
            if (property != null && "entry".equals(property.getKind()) && value instanceof JSONArray) {
                DynamicObjectCollection entries = new DynamicObjectCollection(property.getItemType());
                for (Object item : (JSONArray) value) {
                    entries.add(toRow(property.getItemType(), (JSONObject) item, null));
                }
                value = entries;
            }
            row.set(field.getKey(), value);
        }
        return row;
    }

    /** A row as the runner prints it: references as ids, dates as yyyy-MM-dd. */
    public static JSONObject toJson(DynamicObject row) {
        JSONObject json = new JSONObject(true);
        row.getValues().forEach((key, value) -> {
            DynamicProperty property = row.getDynamicObjectType().getProperty(key);
            if (value instanceof DynamicObjectCollection) {
                JSONArray items = new JSONArray();
                boolean ids = property != null && "mulbasedata".equals(property.getKind());
                ((DynamicObjectCollection) value).forEach(item -> items.add(ids ? item.getLong("fbasedataid_id") : toJson(item)));
                value = items;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getLong("id");
            } else if (value instanceof Date) {
                value = new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
            } else if (value instanceof LocaleString) {
                LocaleString locale = (LocaleString) value;
                // A text held only in the current language prints as plain text; any other text
                // prints as the whole map of languages.
                value = locale.size() == 1 && locale.containsKey(Settings.language) ? locale.getLocaleValue() : locale;
            }
            json.put(key, value);
        });
        return json;
    }
}
