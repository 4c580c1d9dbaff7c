/*
 * Builds run files for operations on struct projects from one fixed base data set and runs them
 * through RunFiles. run parses a fresh copy of the base text, merges in any extra keys and data
 * arrays, then sets entity, operation and rows. structs then reads one project's still-open
 * structure rows out of the output. The base text is formatted once, when the class loads, from
 * the org, orgs and struct helpers.
 */
package kd.hr.haos.opplugin.web;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Run files on struct projects. Orgs: 1001 G01 root, 1002 F01 and 1003 F02 under it, 1004 F0101 under 1002, virtual
 * orgs 5001 V01 under 1002, 5002 V02 under 5001 and 5003 V03 under 1001; each also as a struct org detail. Struct
 * project 2001 (enabled from 2024-01-01, root 1001, user 1 its creator) holds them all but 1003 and 5003; project 2002
 * is pending and empty.
 */
public final class StructRunFiles {

    /**
     * The three placeholders take, in order, the admin org rows, the struct org detail rows (the
     * same seven orgs from orgs) and five structure rows of project 2001. Each long number joins
     * org numbers from the root down with '!', so 5002 under 5001 under 1002 under 1001 gives
     * G01!F01!V01!V02.
     */
    private static final String BASE = """
        {"user": 1, "data": {
          "bos_org": [ {"id": 100, "number": "BU01", "name": "集团本部", "enable": "1"} ],
          "haos_orgteamtype": [ {"id": 1010, "name": "行政组织"} ],
          "haos_orgchangetype": [ {"id": 1010, "name": "组织新设"} ],
          "haos_changescene": [ {"id": 1010, "name": "新设组织", "orgchangetype": 1010} ],
          "haos_adminorgtypestd": [ {"id": 1010, "name": "集团"} ],
          "haos_adminorgtype": [ {"id": 1010, "name": "集团", "adminorgtypestd": 1010, "enable": "1"} ],
          "haos_structure": [ {"id": 2001, "number": "P01", "name": "项目架构", "effdt": "2024-01-01", "enable": "1", "org": 100,
              "creator": 1, "rootorg": 1001, "roottype": "1", "isincludevirtualorg": true},
            {"id": 2002, "number": "P02", "name": "矩阵架构", "effdt": "2024-01-01", "enable": "10", "org": 100, "creator": 1} ],
          "haos_adminorgdetail": [ %s ], "haos_structorgdetail": [ %s ], "haos_adminorgstruct": [ %s ] } }
        """.formatted(orgs(""), orgs("sod"), String.join(",", struct(1001, 0, "G01"), struct(1002, 1001, "G01!F01"),
        struct(1004, 1002, "G01!F01!F0101"), struct(5001, 1002, "G01!F01!V01"), struct(5002, 5001, "G01!F01!V01!V02")));

    private StructRunFiles() {
    }

    /**
     * Joins the seven rows with commas so the result drops straight into a JSON array; the root
     * takes parent 0.
     */
    private static String orgs(String kind) {
        return String.join(",", org(kind, 1001, "G01", "星辰集团", 0), org(kind, 1002, "F01", "财务中心", 1001),
            org(kind, 1003, "F02", "人力中心", 1001), org(kind, 1004, "F0101", "会计部", 1002), org(kind, 5001, "V01", "虚拟一组", 1002),
            org(kind, 5002, "V02", "虚拟二组", 5001), org(kind, 5003, "V03", "虚拟三组", 1001));
    }

    /**
     * Each row is its own current version (boid equals id), in effect from 2020-01-01 to
     * 2999-12-31 in business unit 100, with structnumber equal to number. isvirtualorg is true
     * just for ids above 5000, so 5001 to 5003 are virtual. Names are inserted unescaped and must
     * hold no quote or backslash.
     */
    private static String org(String kind, long id, String number, String name, long parent) {
        return "{\"id\": " + id + ", \"boid\": " + id + ", \"number\": \"" + number + "\", \"structnumber\": \"" + number
            + "\", \"name\": \"" + name + "\", \"parentorg\": " + parent + ", \"iscurrentversion\": \"1\", \"datastatus\": \"1\", "
            + "\"enable\": \"1\", \"org\": 100, \"otclassify\": 1010, \"adminorgtype\": 1010, \"isvirtualorg\": " + (id > 5000)
            + ", \"bsed\": \"2020-01-01\", \"bsled\": \"2999-12-31\", \"firstbsed\": \"2020-01-01\"}";
    }

    /**
     * Public so tests can add structure rows through extra; each row belongs to project 2001 and
     * stays open to 2999-12-31, the end date structs keeps.
     */
    public static String struct(long org, long parent, String longNumber) {
        return "{\"structproject\": 2001, \"adminorg\": " + org + ", \"parentorg\": " + parent + ", \"structlongnumber\": \""
            + longNumber + "\", \"startdate\": \"2024-01-01\", \"enddate\": \"2999-12-31\"}";
    }

    /** Runs the operation on the base data; extra gives more run-file keys, its data added to the base data. */
    public static JSONObject run(String entity, String operation, String extra, String rows) {
        JSONObject run = JSON.parseObject(BASE);
        // An empty extra gives {}, which has no data and leaves the base as it is; any other extra
        // must be JSON members without the outer braces.
        JSONObject more = JSON.parseObject("{" + extra + "}");
        JSONObject data = run.getJSONObject("data");
        JSONObject moreData = more.getJSONObject("data");
        if (moreData != null) {
            // An entity the base already has gets the extra rows appended after its base rows, so
            // its value must be a JSON array or the cast fails; new entities are added whole.
            moreData.forEach((key, value) -> {
                if (data.containsKey(key)) {
                    data.getJSONArray(key).addAll((JSONArray) value);
                } else {
                    data.put(key, value);
                }
            });
            // Removed first, since putAll would otherwise replace the whole merged data object
            // with extra's data alone.
            more.remove("data");
        }
        run.putAll(more);
        // Set after putAll, so these three keys always win over keys of the same names in extra.
        run.put("entity", entity);
        run.put("operation", operation);
        run.put("rows", JSON.parseArray("[" + rows + "]"));
        return RunFiles.run(run.toJSONString());
    }

    /** The structure rows of project 2001 as "org|parent|long number|start", in the store's order. */
    public static List<String> structs(JSONObject out, long project) {
        // Each row is joined as project|org|parent|long number|start|end; rows of other projects
        // or with another end are dropped, and the text between the first and last '|' is kept, so
        // 2001|1004|1002|G01!F01!F0101|2024-01-01|2999-12-31 becomes
        // 1004|1002|G01!F01!F0101|2024-01-01.
        return RunFiles.changed(out, "haos_adminorgstruct", "structproject", "adminorg", "parentorg", "structlongnumber", "startdate",
            "enddate").stream().filter(s -> s.startsWith(project + "|") && s.endsWith("2999-12-31"))
            .map(s -> s.substring(s.indexOf('|') + 1, s.lastIndexOf('|'))).collect(Collectors.toList());
    }
}
