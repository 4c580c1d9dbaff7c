/*
 * Part of the platform stand-in: what the platform would learn from its session and its other
 * services, taken from the run file: the current user, the enabled languages, the current language,
 * the locks held elsewhere, the orgs and struct projects that the user may reach (all when the run
 * file does not list them) and the system parameters.
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class Settings {

    public static long userId;
    public static List<String> languages = new ArrayList<>(List.of("zh_CN"));
    public static String language = "zh_CN";
    /** Locks that another holder has, by key. */
    public static Set<String> locks = new HashSet<>();
    /** The ids of the orgs that the user may reach, or null for all. */
    public static List<Long> permOrgs;
    /** The ids of the struct projects that the user may reach, or null for all. */
    public static List<Long> permStructs;
    /** The system parameters by key. */
    public static JSONObject params = new JSONObject();

    private Settings() {
    }

    /** Reads the settings of a run file; what it leaves out takes the defaults. */
    public static void load(JSONObject run) {
        userId = run.getLongValue("user");
        languages = run.containsKey("languages") ? run.getJSONArray("languages").toJavaList(String.class)
                : new ArrayList<>(List.of("zh_CN"));
        language = run.containsKey("language") ? run.getString("language") : languages.get(0);
        JSONArray held = run.getJSONArray("locks");
        locks = held == null ? new HashSet<>() : new HashSet<>(held.toJavaList(String.class));
        permOrgs = run.containsKey("permorgs") ? run.getJSONArray("permorgs").toJavaList(Long.class) : null;
        permStructs = run.containsKey("permstructs") ? run.getJSONArray("permstructs").toJavaList(Long.class) : null;
        params = run.containsKey("params") ? run.getJSONObject("params") : new JSONObject();
    }
}
