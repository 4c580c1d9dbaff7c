/*
 * Tests the operations on other-structure orgs and on their structure types. Each case builds one
 * JSON request from the shared DATA set, hands it to RunFiles.run, and checks the result through
 * its success flag, RunFiles.errors or the changed rows. Each error string begins with the index
 * of the submitted row it belongs to, followed by a colon and the message. Each run starts again
 * from DATA, so no test sees another's changes.
 */
package kd.hr.haos.opplugin.web.otherstruct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.hr.haos.opplugin.web.RunFiles;

class OtherOrgOpTest {

    /** Types 2001 (orgs 3001 top, 3002 with role 5003 and 3003 disabled under it, 3004 disabled under 3003,
     * 3005 top from 2024-05-01, 3007 disabled under 3001), 2002 (a disabled top org) and 2003 (empty). */
    private static final String DATA = """
        "user": 1,
        "data": {
          "haos_orgteamtype": [ {"id": 2001, "name": "项目架构", "enable": "1"}, {"id": 2002, "name": "质量架构", "enable": "1"},
                                {"id": 2003, "name": "空架构", "enable": "1"} ],
          "haos_otheradminorg": [ %s ],
          "haos_othrole": [ {"id": 5003, "number": "R02", "name": "组员", "adminorg": 3002, "businessstatus": "1"} ]
        },
        """.formatted(String.join(",", org(3001, "项目部", 0, 1, "1", "2024-01-01", 2001), org(3002, "一组", 3001, 2, "1", "2024-03-01", 2001),
        org(3003, "二组", 3001, 2, "0", "2024-03-01", 2001), org(3004, "三组", 3003, 3, "0", "2024-03-01", 2001),
        org(3005, "质量部", 0, 1, "1", "2024-05-01", 2001), org(3007, "一组", 3001, 2, "0", "2024-03-01", 2001),
        org(3101, "委员会", 0, 1, "0", "2024-01-01", 2002)));

    /**
     * Every built row uses its id as boid and "P" plus the id as number, uses bsed as both bsed
     * and firstbsed, and is marked current with datastatus 1. For example, org(3002, ...) gives
     * number P3002, which versions filters on.
     */
    private static String org(long id, String name, long parent, int level, String enable, String bsed, long type) {
        return "{\"id\": " + id + ", \"boid\": " + id + ", \"number\": \"P" + id + "\", \"name\": \"" + name + "\", \"parentorg\": "
            + parent + ", \"level\": " + level + ", \"enable\": \"" + enable + "\", \"otclassify\": " + type + ", \"bsed\": \""
            + bsed + "\", \"firstbsed\": \"" + bsed + "\", \"iscurrentversion\": \"1\", \"datastatus\": \"1\"}";
    }

    private static JSONObject run(String entity, String operation, String rows) {
        // rows is a comma-separated list of row objects that goes inside the array. A malformed
        // row breaks the whole request, not just that row.
        return RunFiles.run("{" + DATA + "\"entity\": \"" + entity + "\", \"operation\": \"" + operation + "\", \"rows\": [" + rows + "]}");
    }

    private static JSONObject runOrg(String operation, String rows) {
        return run("haos_otheradminorg", operation, rows);
    }

    /** The changed rows of the org number, each as the listed fields' values joined by "|". */
    private static List<String> versions(JSONObject out, String number, String... fields) {
        // Rows keep the order RunFiles.changed gives them, so the tests' index-based checks depend
        // on it. A field that a row lacks joins as "null".
        return RunFiles.changed(out, "haos_otheradminorg").stream().map(row -> (JSONObject) row)
            .filter(row -> number.equals(row.getString("number"))).map(row -> String.join("|", java.util.Arrays.stream(fields)
            .map(row::getString).toArray(String[]::new))).collect(Collectors.toList());
    }

    @Test
    void saveMakesANewHistoryRecord() {
        // No stored org has number P11, so every P11 row belongs to the new org.
        JSONObject out = runOrg("save", """
            {"number": "P11", "name": "五组", "otclassify": 2001, "level": 2, "parentorg": 3001, "enable": "1", "bsed": "2024-06-01"}""");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        List<String> rows = versions(out, "P11", "id", "boid", "iscurrentversion", "bsed", "datastatus");
        // The second row's id is taken as the boid. The first row's own id is cut off before
        // comparing because its value is not known in advance, so a row like "x|B|0|2024-06-01|1"
        // is compared as "B|0|2024-06-01|1".
        String boId = rows.get(1).split("\\|")[0];
        // A version row of its own, and the record's current row whose id is the boid.
        assertEquals(List.of(boId + "|0|2024-06-01|1", boId + "|" + boId + "|1|2024-06-01|1"),
            List.of(rows.get(0).substring(rows.get(0).indexOf('|') + 1), rows.get(1)));
    }

    @Test
    void saveRejectsSpecialCharactersAndSiblingNames() {
        // Row 0 reuses 一组, the name of 3002 and 3007 under 3001. In row 1, the four backslashes in
        // the text block become two in the JSON text, which leaves one backslash in the parsed
        // zh_CN name.
        assertEquals(List.of("1:组织zh_CN名称不允许有特殊的分隔符\\，请修改。", "0:“项目部”下已存在zh_CN名称为“一组”的组织，请修改。"),
            RunFiles.errors(runOrg("save", """
                {"name": "一组", "otclassify": 2001, "parentorg": 3001, "bsed": "2024-06-01"},
                {"name": {"zh_CN": "四\\\\组"}, "otclassify": 2001, "parentorg": 3001, "bsed": "2024-06-01"}""")));
    }

    @Test
    void enableAndDisableCheckParentSiblingsChildrenAndRoles() {
        // 3003 is enabled because its parent 3001 is enabled and no sibling shares its name. 3004
        // fails because its parent 3003 is stored disabled. 3007 fails because its name matches
        // the enabled 3002.
        JSONObject out = runOrg("enable", "{\"id\": 3003}, {\"id\": 3004}, {\"id\": 3007}");
        assertEquals(List.of("2:“项目部”下已存在zh_CN名称为“一组”的组织，无法启用。", "1:请先将上级组织启用。"), RunFiles.errors(out));
        // P3003 shows a current row with enable 1 next to a non-current row.
        assertEquals(List.of("1|1", "0|1"), versions(out, "P3003", "iscurrentversion", "enable"));
        // 3005 is a top org with no children and is disabled. 3001 still has the enabled 3002
        // below it. 3002 holds role 5003.
        out = runOrg("disable", "{\"id\": 3005}, {\"id\": 3001}, {\"id\": 3002}");
        assertEquals(List.of("1:该组织有已启用的下级组织，不可停用。", "2:该组织下有角色，请先将角色移除。"), RunFiles.errors(out));
        assertEquals(List.of("1|0", "0|0"), versions(out, "P3005", "iscurrentversion", "enable"));
    }

    @Test
    void changeAndParentChangeAddVersionsFromTheirDates() {
        // 3002 is renamed from 2025-01-01. 3003's date 2023-01-01 comes before its current bsed
        // 2024-03-01, so it is refused.
        JSONObject out = runOrg("change", "{\"id\": 3002, \"name\": \"一组(新)\", \"bsed\": \"2025-01-01\"}, {\"id\": 3003, \"bsed\": \"2023-01-01\"}");
        assertEquals(List.of("1:生效日期应晚于等于当前版本生效日期“2024-03-01”。"), RunFiles.errors(out));
        assertEquals(List.of("1|2025-01-01|一组(新)", "0|2024-03-01|一组", "0|2025-01-01|一组(新)"),
            versions(out, "P3002", "iscurrentversion", "bsed", "name"));
        // Moving 3003 under 3005 from 2024-04-01 is refused because 3005's firstbsed is
        // 2024-05-01. 3002's date, 2025-01-01, passes.
        out = runOrg("parentchange", "{\"id\": 3002, \"parentorg\": 3005, \"bsed\": \"2025-01-01\"}, "
            + "{\"id\": 3003, \"parentorg\": 3005, \"bsed\": \"2024-04-01\"}");
        assertEquals(List.of("1:生效日期应晚于等于上级组织的最早生效日期“2024-05-01”。"), RunFiles.errors(out));
        assertEquals(List.of("1|3005", "0|3001", "0|3005"), versions(out, "P3002", "iscurrentversion", "parentorg"));
    }

    @Test
    void structTypesSaveDisableAndDelete() {
        // The second name carries one backslash after parsing and is refused. The count of four is
        // the three stored types plus the new ST.
        JSONObject out = run("haos_orgteamtype", "save", "{\"number\": \"ST\", \"name\": \"安全架构\"}, {\"name\": {\"zh_CN\": \"安全\\\\架构\"}}");
        assertEquals(List.of("1:名称不允许有特殊的分隔符\\，请修改。"), RunFiles.errors(out));
        assertEquals(4, RunFiles.changed(out, "haos_orgteamtype").size());
        // 2002's only org, 3101, is disabled, so 2002 can be disabled. 2001 still has enabled
        // orgs. Index 1 of the changed types is 2002.
        out = run("haos_orgteamtype", "disable", "{\"id\": 2002}, {\"id\": 2001}");
        assertEquals(List.of("1:架构下存在启用的组织，不允许禁用。"), RunFiles.errors(out));
        assertEquals("0", RunFiles.changed(out, "haos_orgteamtype").getJSONObject(1).getString("enable"));
        // Only 2001 is refused, and the single type row left afterwards is that one.
        out = run("haos_orgteamtype", "delete", "{\"id\": 2003}, {\"id\": 2001}, {\"id\": 2002}");
        assertEquals(List.of("1:该架构下存在组织结构、角色，不允许删除，只能禁用处理。"), RunFiles.errors(out));
        assertEquals(1, RunFiles.changed(out, "haos_orgteamtype").size());
    }
}
