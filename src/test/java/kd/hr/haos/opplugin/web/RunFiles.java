package kd.hr.haos.opplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.Runner;

/** Runs a run file given as text, as the README's start command does, and reads its output. */
public final class RunFiles {

    private RunFiles() {
    }

    public static JSONObject run(String runFile) {
        return Runner.run(JSON.parseObject(runFile));
    }

    public static List<String> errors(JSONObject output) {
        List<String> messages = new ArrayList<>();
        output.getJSONArray("errors").forEach(e -> messages.add(((JSONObject) e).getInteger("row") + ":"
                + ((JSONObject) e).getString("message")));
        return messages;
    }

    public static JSONArray changed(JSONObject output, String entity) {
        JSONArray rows = output.getJSONObject("changed").getJSONArray(entity);
        return rows == null ? new JSONArray() : rows;
    }

    /** The changed rows of the entity, each as the listed fields' values joined by "|". */
    public static List<String> changed(JSONObject output, String entity, String... fields) {
        return changed(output, entity).stream().map(row -> Arrays.stream(fields)
                .map(((JSONObject) row)::getString).collect(Collectors.joining("|"))).collect(Collectors.toList());
    }

    /** Each error starts with the expected text of the same place. */
    public static void assertErrors(JSONObject output, String... expected) {
        List<String> errors = errors(output);
        assertEquals(expected.length, errors.size(), errors.toString());
        for (int i = 0; i < expected.length; i++) {
            assertTrue(errors.get(i).startsWith(expected[i]), errors.get(i) + " / " + expected[i]);
        }
    }
}
