package kd.hr.haos.opplugin.web;

import java.util.ArrayList;
import java.util.List;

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
}
