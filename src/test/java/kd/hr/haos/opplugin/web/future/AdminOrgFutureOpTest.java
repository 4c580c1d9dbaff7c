/*
 * Tests the operations on pending admin org versions: modifying pending adds, parent changes,
 * disables and enables in place, taking them into effect, revoking them and retrying a failed
 * effect. DATA seeds org rows, their structure rows in project 1010 and one change log per pending
 * version, built by the row, changed, added, struct and log helpers. A log's vid is the id+100 row
 * for pending adds and the id+200 row for other changes, and rows passed to the operations use
 * those ids. The private changed reader filters output rows on their first listed field.
 */
package kd.hr.haos.opplugin.web.future;

import static kd.hr.haos.opplugin.web.RunFiles.assertErrors;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.hr.haos.opplugin.web.RunFiles;

class AdminOrgFutureOpTest {

    /** Under root 1001, versions id+100 and pending versions id+200: 1002 moves under 1005 from 2024-06-01 (its
     * day has come), 1003 under 1005 from 2099-06-01; 1005 and its child 1020 are disabled from 2099-07-01;
     * the disabled 1021 and its child 1022 are enabled from 2099-01-01 and 2099-02-01; 1023 moves from 1005 to 1001.
     * Pending adds: 1008 (2099) with its child 1018 (2099-03, with a pending position) and 1019 (2024, its effect
     * failed once). The platform has an org 会计部 under 1005. */
    private static final String DATA = """
        "user": 1,
        "data": {
          "bos_org": [ {"id": 1001, "name": "星辰集团"}, {"id": 100, "name": "集团本部", "parent": 1001}, {"id": 300, "name": "会计部", "parent": 1005} ],
          "haos_orgchangetype": [ {"id": 1010, "name": "组织新设"}, {"id": 1020, "name": "上级调整"}, {"id": 1040, "name": "停用"},
                                  {"id": 1050, "name": "启用"} ],
          "haos_orgchangereason": [ {"id": 31, "name": "业务调整"} ],
          "haos_changescene": [ {"id": 21, "name": "新设", "orgchangetype": 1010}, {"id": 22, "name": "调整", "orgchangetype": 1020},
                                {"id": 24, "name": "停用", "orgchangetype": 1040}, {"id": 25, "name": "启用", "orgchangetype": 1050} ],
          "haos_structure": [ {"id": 1010, "name": "行政架构", "effdt": "2000-01-01"} ],
          "hbpm_positionhr": [ {"name": "研究员", "adminorg": 1018, "iscurrentversion": "0", "datastatus": "0", "isstandardpos": "0"} ],
          "haos_adminorgdetail": [ %s ],
          "haos_adminorgstruct": [ %s ],
          "haos_orgchangelog": [ %s ]
        },
        "entity": "haos_adminorgdetail",
        """.formatted(String.join(",", row(1001, 1001, "G01", "星辰集团", 0, ""),
        changed(1002, "F01", "财务中心", 1001, "1", "2024-06-01", ", 'parentorg': 1005, 'changescene': 22"),
        changed(1003, "F0101", "会计部", 1002, "1", "2099-06-01", ", 'parentorg': 1005, 'changescene': 22"),
        changed(1005, "G03", "共享中心", 1001, "1", "2099-07-01", ", 'enable': '0', 'changescene': 24"),
        changed(1020, "G0302", "旧所", 1005, "1", "2099-07-01", ", 'enable': '0', 'changescene': 24"),
        changed(1021, "G09", "停用部", 1001, "0", "2099-01-01", ", 'enable': '1', 'changescene': 25"),
        changed(1022, "G0901", "停用组", 1021, "0", "2099-02-01", ", 'enable': '1', 'changescene': 25"),
        changed(1023, "G10", "调出部", 1005, "1", "2099-06-01", ", 'parentorg': 1001, 'changescene': 22"),
        added(1008, "G06", "新院", 1001, "2099-01-01"), added(1018, "G0601", "新所", 1008, "2099-03-01"),
        added(1019, "G07", "新中心", 1001, "2024-01-01")),
        String.join(",", struct(1001, 0, "G01", "2020-01-01", "2999-12-31"), struct(1002, 1001, "G01!F01", "2020-01-01", "2024-05-31"),
            struct(1002, 1005, "G01!G03!F01", "2024-06-01", "2999-12-31"), struct(1003, 1002, "G01!F01!F0101", "2020-01-01", "2024-05-31"),
            struct(1003, 1002, "G01!G03!F01!F0101", "2024-06-01", "2099-05-31"), struct(1003, 1005, "G01!G03!F0101", "2099-06-01", "2999-12-31"),
            struct(1005, 1001, "G01!G03", "2020-01-01", "2999-12-31"), struct(1008, 1001, "G01!G06", "2099-01-01", "2999-12-31"),
            struct(1018, 1008, "G01!G06!G0601", "2099-03-01", "2999-12-31"), struct(1019, 1001, "G01!G07", "2024-01-01", "2999-12-31")),
        String.join(",", log(1108, 1008, 21, "2099-01-01", 0, 1001, "0"), log(1118, 1018, 21, "2099-03-01", 1008, 1008, "0"),
            log(1119, 1019, 21, "2024-01-01", 0, 1001, "2"), log(1202, 1002, 22, "2024-06-01", 1001, 1005, "0"),
            log(1203, 1003, 22, "2099-06-01", 1002, 1005, "0"), log(1205, 1005, 24, "2099-07-01", 1001, 1001, "0"),
            log(1220, 1020, 24, "2099-07-01", 1005, 1005, "0"), log(1221, 1021, 25, "2099-01-01", 1001, 1001, "0"),
            log(1222, 1022, 25, "2099-02-01", 1021, 1021, "0"), log(1223, 1023, 22, "2099-06-01", 1005, 1001, "0")));

    /** An org row in effect from 2020 (the current row when the id is the boid); extra fields win. */
    private static String row(long id, long boId, String number, String name, long parent, String extra) {
        // iscurrentversion is "1" only when id equals boId. All single quotes, values included,
        // become double quotes after formatting, so no value may hold an apostrophe.
        return ("{'id': %d, 'boid': %d, 'number': '%s', 'structnumber': '%s', 'name': '%s', 'parentorg': %d, 'iscurrentversion': '%s', "
            + "'datastatus': '1', 'enable': '1', 'org': 100, 'otclassify': 1010, 'bsed': '2020-01-01', 'bsled': '2999-12-31', "
            + "'firstbsed': '2020-01-01'%s}").formatted(id, boId, number, number, name, parent, id == boId ? "1" : "0", extra)
            .replace('\'', '"');
    }

    /** An org with its version id+100 until the day before its pending version id+200 (whose fields are given). */
    private static String changed(long id, String number, String name, long parent, String enable, String day, String pending) {
        // Both the current row and its version id+100 end the day before the pending one starts,
        // so day 2099-06-01 gives bsled 2099-05-31; enable gives their state before the change.
        String until = ", 'enable': '" + enable + "', 'bsled': '" + LocalDate.parse(day).minusDays(1) + "'";
        // The pending row id+200 gets datastatus 0 and the new start, with the pending fields last
        // so they win.
        return String.join(",", row(id, id, number, name, parent, until), row(id + 100, id, number, name, parent, until),
            row(id + 200, id, number, name, parent, ", 'datastatus': '0', 'bsed': '" + day + "'" + pending));
    }

    /** A pending new org with its version id+100. */
    private static String added(long id, String number, String name, long parent, String day) {
        // bsed and firstbsed both take the day and both rows have datastatus 0, so the org has no
        // row in effect yet.
        String pending = ", 'datastatus': '0', 'bsed': '%s', 'firstbsed': '%s', 'changescene': 21".formatted(day, day);
        return row(id, id, number, name, parent, pending) + "," + row(id + 100, id, number, name, parent, pending);
    }

    /**
     * Each structure row belongs to project 1010, seeded as haos_structure.
     */
    private static String struct(long org, long parent, String longNumber, String start, String end) {
        return ("{'structproject': 1010, 'adminorg': %d, 'parentorg': %d, 'structlongnumber': '%s', 'startdate': '%s', 'enddate': '%s'}")
            .formatted(org, parent, longNumber, start, end).replace('\'', '"');
    }

    /**
     * entrydatastatus is "0" for pending logs and "2" for 1119, whose effect failed; before and
     * after give the parent around the change.
     */
    private static String log(long vid, long org, long scene, String bsed, long before, long after, String status) {
        return ("{'vid': %d, 'adminorg': %d, 'changescene': %d, 'bsed': '%s', 'beforeparentorg': %d, 'afterparentorg': %d, "
            + "'entrydatastatus': '%s'}").formatted(vid, org, scene, bsed, before, after, status).replace('\'', '"');
    }

    /**
     * Every run is on haos_adminorgdetail, set in DATA.
     */
    private static JSONObject run(String operation, String rows) {
        return RunFiles.run("{" + DATA + "\"operation\": \"" + operation + "\", \"rows\": [" + rows + "]}");
    }

    /** The changed rows of the entity whose first field is one of the keys, each as the fields' values joined by "|". */
    private static List<String> changed(JSONObject out, String entity, List<Long> keys, String... fields) {
        // getLong of the first field decides membership, so keys must be Longs such as 1008L.
        return RunFiles.changed(out, entity).stream().map(row -> (JSONObject) row)
            .filter(row -> keys.contains(row.getLong(fields[0])))
            .map(row -> Arrays.stream(fields).map(row::getString).collect(Collectors.joining("|"))).collect(Collectors.toList());
    }

    @Test
    void modifiesPendingNewOrgsInPlace() {
        // 1108 is the version row of pending new org 1008: it is renamed, moved under 1002 and
        // brought forward; 1118 only gets a later start.
        JSONObject out = run("futuremodifyadd", """
            {"id": 1108, "name": "新研究院", "bsed": "2098-12-01", "parentorg": 1002}, {"id": 1118, "bsed": "2099-03-15"}""");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        // Both rows of 1008 change together; firstbsed follows bsed and the data stays pending.
        assertEquals(List.of("1008|1008|新研究院|2098-12-01|2098-12-01|0|1002", "1108|1008|新研究院|2098-12-01|2098-12-01|0|1002"),
            changed(out, "haos_adminorgdetail", List.of(1008L, 1108L), "id", "boid", "name", "bsed", "firstbsed", "datastatus", "parentorg"));
        // 1008 now sits under 1002, whose long number is G01!G03!F01 since it moved under 1005,
        // and child 1018's long number follows; its start takes the new date.
        assertEquals(List.of("1008|G01!G03!F01!G06|2098-12-01", "1018|G01!G03!F01!G06!G0601|2099-03-15"),
            changed(out, "haos_adminorgstruct", List.of(1008L, 1018L), "adminorg", "structlongnumber", "startdate"));
        assertEquals(List.of("1108|2098-12-01|1002|0", "1118|2099-03-15|1008|0"),
            changed(out, "haos_orgchangelog", List.of(1108L, 1118L), "vid", "bsed", "afterparentorg", "entrydatastatus"));
    }

    @Test
    void modifiesPendingParentChangesInPlace() {
        // 1203 is the pending move of 1003 under 1005 from 2099-06-01 and now goes under 1001 from
        // 2099-08-01; 1223 keeps its parent and moves to 2099-09-01.
        JSONObject out = run("futuremodifychange", """
            {"id": 1203, "parentorg": 1001, "bsed": "2099-08-01"}, {"id": 1223, "bsed": "2099-09-01"}""");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        // 1003 and 1103 now end 2099-07-31, the day before the new date, and keep parent 1002
        // until then.
        assertEquals(List.of("1003|2020-01-01|2099-07-31|1002", "1103|2020-01-01|2099-07-31|1002", "1203|2099-08-01|2999-12-31|1001"),
            changed(out, "haos_adminorgdetail", List.of(1003L, 1103L, 1203L), "id", "bsed", "bsled", "parentorg"));
        // The old pending segment from 2099-06-01 goes back to 1002's path and ends 2099-07-31;
        // the new segment under the root starts 2099-08-01.
        assertEquals(List.of("1003|G01!F01!F0101|2020-01-01|2024-05-31", "1003|G01!G03!F01!F0101|2024-06-01|2099-05-31",
            "1003|G01!G03!F01!F0101|2099-06-01|2099-07-31", "1003|G01!F0101|2099-08-01|2999-12-31"),
            changed(out, "haos_adminorgstruct", List.of(1003L), "adminorg", "structlongnumber", "startdate", "enddate"));
        assertEquals(List.of("1203|2099-08-01|1002|1001|0", "1223|2099-09-01|1005|1001|0"), changed(out, "haos_orgchangelog",
            List.of(1203L, 1223L), "vid", "bsed", "beforeparentorg", "afterparentorg", "entrydatastatus"));
    }

    @Test
    void modifiesPendingDisablesInPlace() {
        JSONObject out = run("futuremodifydisable", """
            {"id": 1205, "bsed": "2099-08-01", "changereason": 31}, {"id": 1220, "bsed": "2099-08-01"}""");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        // 1105 stays enabled until 2099-07-31; the pending rows of 1005 and 1020 both disable from
        // 2099-08-01.
        assertEquals(List.of("1105|2020-01-01|2099-07-31|1", "1205|2099-08-01|2999-12-31|0", "1220|2099-08-01|2999-12-31|0"),
            changed(out, "haos_adminorgdetail", List.of(1105L, 1205L, 1220L), "id", "bsed", "bsled", "enable"));
        // The change reason given on row 0 lands on its log.
        assertEquals(List.of("1205|2099-08-01|31|0"), changed(out, "haos_orgchangelog", List.of(1205L), "vid", "bsed", "changereason",
            "entrydatastatus"));
    }

    @Test
    void modifiesPendingEnablesInPlace() {
        JSONObject out = run("futuremodifyenable", """
            {"id": 1221, "bsed": "2099-01-15"}, {"id": 1222, "bsed": "2099-02-15"}""");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        // 1021 and 1022 stay disabled, their current rows ending the day before the new dates:
        // 2099-01-15 gives 2099-01-14.
        assertEquals(List.of("1021|0|2099-01-14", "1121|0|2099-01-14", "1022|0|2099-02-14", "1122|0|2099-02-14"),
            changed(out, "haos_adminorgdetail", List.of(1021L, 1121L, 1022L, 1122L), "id", "enable", "bsled"));
        assertEquals(List.of("1221|2099-01-15|0", "1222|2099-02-15|0"),
            changed(out, "haos_orgchangelog", List.of(1221L, 1222L), "vid", "bsed", "entrydatastatus"));
    }

    @Test
    void takesAPendingNewOrgIntoEffect() {
        // 1019 started on 2024-01-01, a day already past, so its effect runs now.
        JSONObject out = run("futureaddeffect", "{\"id\": 1119}");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        assertEquals(List.of("1019|1|2024-01-01", "1119|1|2024-01-01"),
            changed(out, "haos_adminorgdetail", List.of(1019L, 1119L), "id", "datastatus", "bsed"));
        assertEquals(List.of("1119|1"), changed(out, "haos_orgchangelog", List.of(1119L), "vid", "entrydatastatus"));
    }

    @Test
    void takesAPendingParentChangeIntoEffect() {
        JSONObject out = run("futurechangeeffect", "{\"id\": 1202}");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        // The current row takes 1202's parent and dates, the old version 1102 keeps parent 1001
        // and turns datastatus 2 ending 2024-05-31, and 1202 comes into effect.
        assertEquals(List.of("1002|1005|1|2024-06-01|2999-12-31", "1102|1001|2|2020-01-01|2024-05-31", "1202|1005|1|2024-06-01|2999-12-31"),
            changed(out, "haos_adminorgdetail", List.of(1002L, 1102L, 1202L), "id", "parentorg", "datastatus", "bsed", "bsled"));
        assertEquals(List.of("1202|1"), changed(out, "haos_orgchangelog", List.of(1202L), "vid", "entrydatastatus"));
    }

    @Test
    void revokesPendingVersions() {
        JSONObject out = run("futurerevoke", "{\"id\": 1203}, {\"id\": 1222}, {\"id\": 1119}");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        // The pending rows 1203 and 1222 and both rows of new org 1019 are gone from the output,
        // while 1003 and 1022 are open again to 2999-12-31.
        assertEquals(List.of("1003|2999-12-31", "1103|2999-12-31", "1022|2999-12-31", "1122|2999-12-31"), changed(out,
            "haos_adminorgdetail", List.of(1003L, 1103L, 1203L, 1022L, 1122L, 1222L, 1019L, 1119L), "id", "bsled"));
        // 1003 is back under 1002 from the revoked day, the revoked new org 1019 leaves the structure, the logs go.
        assertEquals(List.of("1003|1002|G01!F01!F0101|2020-01-01|2024-05-31", "1003|1002|G01!G03!F01!F0101|2024-06-01|2099-05-31",
            "1003|1002|G01!G03!F01!F0101|2099-06-01|2999-12-31"), changed(out, "haos_adminorgstruct", List.of(1003L, 1019L),
            "adminorg", "parentorg", "structlongnumber", "startdate", "enddate"));
        // Of the four logs only 1202, whose version was not revoked, is left.
        assertEquals(List.of("1202"), changed(out, "haos_orgchangelog", List.of(1202L, 1203L, 1222L, 1119L), "vid"));
    }

    @Test
    void retriesAFailedEffect() {
        // Retrying 1119's failed effect puts both rows of 1019 and its log into effect.
        JSONObject out = run("futureretry", "{\"id\": 1119}");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        assertEquals(List.of("1019|1", "1119|1"), changed(out, "haos_adminorgdetail", List.of(1019L, 1119L), "id", "datastatus"));
        assertEquals(List.of("1119|1"), changed(out, "haos_orgchangelog", List.of(1119L), "vid", "entrydatastatus"));
    }

    @Test
    void rejectsModifiesThatBreakTheRules() {
        // Row 0 would start 1008 after its pending child 1018 (2099-03-01); row 1 would put 1018
        // under 1005, which disables on 2099-07-01. Errors come in emitted order, row 1 first.
        JSONObject out = run("futuremodifyadd", """
            {"id": 1108, "bsed": "2099-04-01"}, {"id": 1118, "parentorg": 1005}""");
        assertErrors(out, "1:上级行政组织将在2099-07-01停用，不能调整到该组织下",
            "0:存在待生效的下级行政组织“新所”，生效日期需早于等于下级组织的生效日期“2099-03-01”");
        // Moving 1003 under 1005 on 1005's disable day fails, as does the name clash with platform
        // org 300, which sits under 1005 and shares 1003's Chinese name.
        assertErrors(run("futuremodifychange", "{\"id\": 1203, \"bsed\": \"2099-07-01\"}"),
            "0:上级行政组织将在2099-07-01停用", "0:在“基础服务云>企业建模>组织管理-行政组织”中，“共享中心”下已存在中文名称[会计部]");
    }

    @Test
    void rejectsEffectsUnderAPendingParentOrOverEnabledChildren() {
        // Row 0: 1018's parent 1008 is still pending; row 1: disabling 1005 while 1020 and 1023
        // are in effect under it; row 2: 1203's day, 2099-06-01, has not come, which gives no
        // message.
        JSONObject out = run("futurechangeeffect", "{\"id\": 1118}, {\"id\": 1205}, {\"id\": 1203}");
        assertErrors(out, "0:不存在生效中的上级行政组织数据，数据生效失败", "1:存在生效中的下级行政组织“旧所、调出部”，数据生效失败");
        // A version whose day has not come stays pending and its log records the failed effect.
        assertEquals(List.of("1203|0"), changed(out, "haos_adminorgdetail", List.of(1203L), "id", "datastatus"));
        assertEquals(List.of("1203|2"), changed(out, "haos_orgchangelog", List.of(1203L), "vid", "entrydatastatus"));
    }

    @Test
    void rejectsRevokesThatLeavePendingVersionsBehind() {
        // Revoking new org 1008 alone fails while its child 1018 is pending.
        assertErrors(run("futurerevoke", "{\"id\": 1108}"), "0:存在未来生效的下级行政组织“新所“");
        // Row 0 still fails with 1118 in the batch; row 1: 1018 has a pending position; row 2:
        // 1021's child 1022 will be enabled; rows 3 and 4: revoking 1020's disable or 1023's move
        // out leaves each under 1005, which disables on 2099-07-01.
        JSONObject out = run("futurerevoke", "{\"id\": 1108}, {\"id\": 1118}, {\"id\": 1221}, {\"id\": 1220}, {\"id\": 1223}");
        assertErrors(out, "1:组织下存在未来生效的岗位“研究员“", "2:下级行政组织“停用组”未来将会启用",
            "3:上级行政组织共享中心将在2099-07-01停用", "4:上级行政组织“共享中心”将在2099-07-01停用", "0:存在未来生效的下级行政组织“新所“");
    }

    @Test
    void rejectsRetryingAnEffectThatDidNotFail() {
        // Log 1202 has entrydatastatus "0", so there is no failed effect to retry.
        assertErrors(run("futureretry", "{\"id\": 1202}"), "0:只能对生效失败的数据进行重试");
    }
}
