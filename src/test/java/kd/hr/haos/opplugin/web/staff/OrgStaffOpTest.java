/*
 * Tests save, enable, disable and delete on staff records together with their use-org, duty-org
 * and multi-dimension detail rows and their report rows. STAFF is a complete request template
 * whose placeholders take extra top-level settings, sync-task rows, the operation and the
 * submitted rows. In the data, records with enable 10 are the ones delete accepts, and their
 * detail rows sit at enable 0 with datastatus -3. states renders id, enable and datastatus so each
 * test can show which rows an operation moved.
 */
package kd.hr.haos.opplugin.web.staff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.hr.haos.opplugin.web.RunFiles;

class OrgStaffOpTest {

    /** Orgs, dimensions, an enabled record 31 and pending records 32 to 35, with their details. */
    private static final String STAFF = """
        {"user": 1, %s
         "data": {
          "haos_adminorgdetail": [ {"id": 100, "boid": 100, "name": "总部"}, {"id": 101, "boid": 101, "name": "财务部"},
            {"id": 102, "boid": 102, "name": "人力资源部"}, {"id": 103, "boid": 103, "name": "行政部"}, {"id": 200, "boid": 200, "name": "分公司"} ],
          "haos_dynamicdimension": [ {"id": 11, "name": "项目", "staffdimension": "flexdim1"},
            {"id": 12, "name": "成本中心", "staffdimension": "flexdim2"} ],
          "haos_staff": [
            {"id": 31, "number": "S01", "name": "总部编制", "year": "2024-01-01", "org": 100, "enable": "1", "bentryentity": [ {"buseorg": 101} ]},
            {"id": 32, "number": "S02", "name": "2025编制", "year": "2025-01-01", "org": 100, "enable": "10"},
            {"id": 33, "number": "S03", "name": "财务编制", "year": "2024-01-01", "org": 100, "enable": "10"},
            {"id": 34, "number": "S04", "name": "总部编制", "year": "2025-01-01", "org": 200, "enable": "10"},
            {"id": 35, "number": "S05", "name": "空编制", "year": "2025-01-01", "org": 100, "enable": "10"} ],
          "haos_useorgdetail": [ {"id": 61, "staff": 31, "useorg": 101, "datastatus": "1", "enable": "1"},
            {"id": 62, "staff": 32, "useorg": 101, "datastatus": "-3", "enable": "0"},
            {"id": 63, "staff": 32, "useorg": 102, "datastatus": "-3", "enable": "0"},
            {"id": 64, "staff": 33, "useorg": 101, "datastatus": "-3", "enable": "0"},
            {"id": 65, "staff": 34, "useorg": 102, "datastatus": "-3", "enable": "0"} ],
          "haos_dutyorgdetail": [ {"id": 71, "staff": 32, "useorg": 102, "dutyorg": 102, "datastatus": "-3", "enable": "0"} ],
          "haos_muldimendetail": [ {"id": 72, "staff": 32, "useorg": 101, "dimension": 11, "datastatus": "-3", "enable": "0"},
            {"id": 73, "staff": 31, "useorg": 101, "dimension": 11, "datastatus": "1", "enable": "1"} ],
          "haos_staffsynctask": [ %s ] },
         "entity": "haos_staff", "operation": "%s", "rows": [ %s ] }""";

    /**
     * Arguments fill the placeholders in the template's order: settings, task rows, operation,
     * rows.
     */
    private static JSONObject run(String settings, String tasks, String op, String rows) {
        return RunFiles.run(STAFF.formatted(settings, tasks, op, rows));
    }

    /** The id, enable and datastatus of each changed row of the entity. */
    private static List<String> states(JSONObject out, String entity) {
        // An absent value renders as null. For example, "32:1:null" is a staff row, which carries
        // no datastatus.
        return RunFiles.changed(out, entity).stream().map(JSONObject.class::cast)
            .map(r -> r.getLongValue("id") + ":" + r.getString("enable") + ":" + r.getString("datastatus"))
            .collect(Collectors.toList());
    }

    @Test
    void savesStaffWithItsDetailsAndReport() {
        // Record 36 has two use orgs. The first has a duty org and two flexdim1 values; the second
        // has one flexdim2 value. Record 31 lists 102 as its only use org.
        String rows = """
            {"id": 36, "number": "S06", "name": "2026编制", "year": "2026-01-01", "org": 100, "bentryentity": [
              {"buseorg": 101, "dutyentryentity": [ {"dutyorg": 101} ], "mul1entryentity": [ {"mul1flexdim1": 5001}, {"mul1flexdim1": 5002} ]},
              {"buseorg": 102, "mul2entryentity": [ {"mul2flexdim2": 6001} ]} ]},
            {"id": 31, "name": "总部编制（调整）", "bentryentity": [ {"buseorg": 102} ]}""";
        JSONObject out = run("", "", "save", rows);
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        // Index 5 is the new record 36, after the five stored ones, and it is saved with enable
        // 10.
        assertEquals("10", RunFiles.changed(out, "haos_staff").getJSONObject(5).getString("enable"));
        // Filtering on ids above 65 drops the stored detail rows 61 to 65. The new record's
        // details arrive at 0/-3, while those of the enabled record 31 arrive at 1/1.
        assertEquals(List.of("36:101:0:-3", "36:102:0:-3", "31:102:1:1"), RunFiles.changed(out, "haos_useorgdetail").stream()
            .map(JSONObject.class::cast).filter(r -> r.getLongValue("id") > 65)
            .map(r -> r.getLongValue("staff") + ":" + r.getLongValue("useorg") + ":" + r.getString("enable") + ":"
                + r.getString("datastatus")).toList());
        // The mul1flexdim1 values land on dimension 11 and the mul2flexdim2 value lands on 12,
        // matching those dimensions' staffdimension fields flexdim1 and flexdim2.
        assertEquals(List.of("11:5001", "11:5002", "12:6001"), RunFiles.changed(out, "haos_muldimendetail").stream()
            .map(JSONObject.class::cast).filter(r -> r.getLongValue("staff") == 36)
            .map(r -> r.getLongValue("dimension") + ":" + r.getLongValue("dimvalue")).toList());
        // Two duty-org rows: the stored 71 plus the one for record 36.
        assertEquals(2, RunFiles.changed(out, "haos_dutyorgdetail").size());
        assertEquals(3, RunFiles.changed(out, "haos_staffreport").size());
        // With callType onlyValidate, the same rows still pass, but no staff row is reported as
        // changed.
        out = run("\"option\": {\"callType\": \"onlyValidate\"},", "", "save", rows);
        assertTrue(out.getBooleanValue("success"));
        assertTrue(RunFiles.changed(out, "haos_staff").isEmpty());
    }

    @Test
    void rejectsStaffOutsideThePermittedOrgsOrWithBadDetails() {
        // permorgs [100] makes the record for org 200 fail. Record 32 gets a missing year, use org
        // 101 twice, and the value 5001 twice under one use org. Record 31 meets sync task 81, of
        // synctype 1 on its org 100.
        JSONObject out = run("\"permorgs\": [100],", "{\"id\": 81, \"synctype\": \"1\", \"org\": 100}", "save", """
            {"number": "S06", "name": "分公司编制", "year": "2026-01-01", "org": 200},
            {"id": 32, "year": null, "bentryentity": [ {"buseorg": 101, "mul1entryentity": [ {"mul1flexdim1": 5001}, {"mul1flexdim1": 5001} ]},
              {"buseorg": 101} ]},
            {"id": 31}""");
        assertEquals(List.of("0:无“分公司”的编制信息权限，请联系管理员。", "1:请填写“年度”。", "1:使用组织“财务部”重复，请修改。",
            "1:“财务部”的“项目”多维控编明细中存在维度值重复的数据，请修改。", "2:组织体系管理组织下存在未完成的同步任务。"),
            RunFiles.errors(out));
        // Tasks of synctype 2 point at a staff record. Only 31's task, which has no taskstatus,
        // produces an error; 32's task carries taskstatus 1 and does not.
        out = run("", "{\"id\": 81, \"synctype\": \"2\", \"staff\": 31}, {\"id\": 82, \"synctype\": \"2\", \"staff\": 32, \"taskstatus\": \"1\"}",
            "save", "{\"id\": 31}, {\"id\": 32}");
        assertEquals(List.of("0:编制信息存在未完成的占编数据同步任务。"), RunFiles.errors(out));
    }

    @Test
    void enablesStaffWithItsDetails() {
        // Enabling 32 moves its use-org rows 62 and 63, its duty row 71 and its dimension row 72
        // to 1/1. Rows 64 and 65 belong to 33 and 34 and stay pending.
        JSONObject out = run("", "", "enable", "{\"id\": 32}");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        assertEquals("32:1:null", states(out, "haos_staff").get(1));
        assertEquals(List.of("61:1:1", "62:1:1", "63:1:1", "64:0:-3", "65:0:-3"), states(out, "haos_useorgdetail"));
        assertEquals(List.of("71:1:1"), states(out, "haos_dutyorgdetail"));
        assertEquals(List.of("72:1:1", "73:1:1"), states(out, "haos_muldimendetail"));
        // Report ids are not known in advance, so the leading digits are masked. Two rows appear,
        // one per use org of 32.
        assertEquals(List.of("0:1:null", "0:1:null"), states(out, "haos_staffreport").stream()
            .map(s -> s.replaceAll("^\\d+", "0")).toList());
    }

    @Test
    void rejectsEnablingClashingOrEmptyStaff() {
        // 33 reuses use org 101, which the enabled 31 already holds for 2024. 32 renamed to 财务编制
        // clashes with 33 in the same batch, giving errors at 0 and 3. 34 and 32 both use 102.
        // 34's name equals 31's. 35 has no use-org rows.
        JSONObject out = run("", "", "enable", "{\"id\": 33}, {\"id\": 34}, {\"id\": 35}, {\"id\": 32, \"name\": \"财务编制\"}");
        String usedOrg = "所选编制信息中的“使用组织”重复，不能同时启用。";
        String sameName = "不能同时启用名称相同的人力编制。";
        assertEquals(List.of("0:“财务编制”中的使用组织存在已启用的人力编制（年份：2024），无需重复设置。", "0:" + sameName,
            "1:" + usedOrg, "1:名称已存在，请修改。", "2:“空编制”中无有效的组织数据，请添加。", "3:" + usedOrg, "3:" + sameName),
            RunFiles.errors(out));
        // Both kinds of unfinished task block 32: synctype 1 on its org 100 and synctype 2 on 32
        // itself.
        out = run("", "{\"id\": 81, \"synctype\": \"1\", \"org\": 100}, {\"id\": 82, \"synctype\": \"2\", \"staff\": 32}",
            "enable", "{\"id\": 32}");
        assertEquals(List.of("0:组织体系管理组织下存在未完成的同步任务。", "0:编制信息存在未完成的占编数据同步任务。"), RunFiles.errors(out));
    }

    @Test
    void disablesStaffWithItsEffectiveDetails() {
        // Only rows of record 31 change: 73 and 61 drop to enable 0 and keep datastatus 1, while
        // 32's pending 72 stays 0/-3.
        JSONObject out = run("", "", "disable", "{\"id\": 31}");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        assertEquals("31:0:null", states(out, "haos_staff").get(0));
        assertEquals(List.of("72:0:-3", "73:0:1"), states(out, "haos_muldimendetail"));
        assertEquals("61:0:1", states(out, "haos_useorgdetail").get(0));
    }

    @Test
    void deletesOnlyPendingStaff() {
        // STAFF has no report table, so the replace inserts one, with a row for 31 and a row for
        // 32, just before the sync tasks. Deleting 32 and 33 takes their use-org rows, the duty
        // row 71 and report 92 with them.
        JSONObject out = RunFiles.run(STAFF.formatted("", "", "delete", "{\"id\": 31}, {\"id\": 32}, {\"id\": 33}").replace(
            "\"haos_staffsynctask\"", "\"haos_staffreport\": [ {\"id\": 91, \"staff\": 31}, {\"id\": 92, \"staff\": 32} ], \"haos_staffsynctask\""));
        assertEquals(List.of("31:1:null", "34:10:null", "35:10:null"), states(out, "haos_staff"));
        assertEquals(List.of("91|31"), RunFiles.changed(out, "haos_staffreport", "id", "staff"));
        assertEquals(List.of("61:1:1", "65:0:-3"), states(out, "haos_useorgdetail"));
        assertTrue(RunFiles.changed(out, "haos_dutyorgdetail").isEmpty());
        JSONObject option = out.getJSONObject("option");
        // The summary counts 3 submitted, 2 deleted and 1 failed, names S01 as not pending, and
        // sets showConfirm to "false".
        assertEquals(List.of("单据总条数：3，删除成功条数：2，删除失败总条数：1。", "“S01”不为“待启用”，不可删除。", "false"),
            List.of(option.getString("title"), option.getString("message"), option.getString("showConfirm")));
        // When the only submitted record fails, showConfirm is "true" instead.
        assertEquals("true", run("", "", "delete", "{\"id\": 31}").getJSONObject("option").getString("showConfirm"));
    }
}
