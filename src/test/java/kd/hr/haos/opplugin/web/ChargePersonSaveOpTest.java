/*
 * Tests the charge-person save operation through RunFiles.run, which takes one JSON object of seed
 * data, user, entity, operation, options and rows, and returns a result whose success flag and
 * changed rows per entity the tests read. Each test joins the shared DATA fixture with its own
 * operation fields, runs it, then checks the charge-person rows it added or changed and the
 * employees and users it touched. New records are told apart from the two seeded ones by an id
 * above 802.
 */
package kd.hr.haos.opplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class ChargePersonSaveOpTest {

    /** Orgs 100 (with a main-duty position) and 200; relations 501, 502, 504 in 100 and 503 in 200. */
    public static final String DATA = """
        "user": 1,
        "data": {
          "haos_adminorgdetail": [ {"id": 100, "name": "研发部", "org": 1, "firstbsed": "2020-01-01"},
                                   {"id": 200, "name": "市场部", "org": 2, "firstbsed": "2020-01-01"} ],
          "hrpi_employee": [ {"id": 11, "empnumber": "E011", "name": "张三"}, {"id": 12, "empnumber": "E012", "name": "李四"},
                             {"id": 13, "empnumber": "E013", "name": "王五", "user": 9001} ],
          "bos_user": [ {"id": 9001, "number": "E013"} ],
          "hrpi_empentrel": [ {"id": 31, "employee": 11, "entrydate": "2021-03-01"}, {"id": 32, "employee": 12, "entrydate": "2022-05-01"} ],
          "hbpm_positionhr": [ {"id": 701, "name": "研发经理", "adminorg": 100, "ismainduty": "1", "iscurrentversion": "1", "enable": "1"},
                               {"id": 702, "name": "架构师", "adminorg": 100}, {"id": 703, "name": "专员", "adminorg": 200} ],
          "hrpi_empposorgrel": [
            {"id": 501, "employee": 11, "adminorg": 100, "position": 701, "startdate": "2021-03-01", "enddate": "2999-12-31", "isseqlatestrecord": "1"},
            {"id": 502, "employee": 12, "adminorg": 100, "position": 702, "startdate": "2022-05-01", "enddate": "2999-12-31", "isseqlatestrecord": "1"},
            {"id": 503, "employee": 13, "adminorg": 200, "position": 703, "startdate": "2020-06-01", "enddate": "2999-12-31", "isseqlatestrecord": "1"},
            {"id": 504, "employee": 12, "adminorg": 100, "position": 701, "startdate": "2023-01-01", "enddate": "2999-12-31", "isseqlatestrecord": "1"} ],
          "haos_chargeperson": [
            {"id": 801, "adminorg": 100, "empposorgrel": 502, "mulemployee": [502], "effdt": "2023-01-01", "leffdt": "2999-12-31", "datastatus": "1", "changesource": 1010},
            {"id": 802, "adminorg": 200, "empposorgrel": 501, "mulemployee": [501], "effdt": "2023-01-01", "leffdt": "2999-12-31", "datastatus": "1", "changesource": 1010} ]
        },
        "entity": "haos_chargeperson",
        """;

    /**
     * DATA ends with a comma and has no braces, so rest must hold the remaining fields with no
     * leading comma and no trailing one.
     */
    static JSONObject run(String rest) {
        return RunFiles.run("{" + DATA + rest + "}");
    }

    /** The stored charge persons that the run added, i.e. all but 801 and 802. */
    public static List<JSONObject> added(JSONObject out) {
        // Assumes that the run gives new charge persons ids above 802, the highest seeded id.
        return RunFiles.changed(out, "haos_chargeperson").toJavaList(JSONObject.class).stream()
            .filter(row -> row.getLongValue("id") > 802).toList();
    }

    @Test
    void addsOneRecordPerRelationAndSyncsTheirEmployeesToUsers() {
        // One row naming relations 501 and 504 of org 100 must become two records, one per
        // relation, in that order.
        JSONObject out = run("""
            "operation": "save",
            "rows": [ {"adminorg": 100, "mulemployee": [501, 504], "effdt": "2023-06-01", "changesource": 1010} ]""");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        List<JSONObject> added = added(out);
        assertEquals(List.of(501L, 504L), added.stream().map(row -> row.getLong("empposorgrel")).toList());
        added.forEach(row -> {
            assertEquals(List.of(row.getLong("empposorgrel")), row.getJSONArray("mulemployee").toJavaList(Long.class));
            assertEquals("1", row.getString("datastatus"));
            assertEquals("1", row.getString("ismain"));
            assertEquals("2999-12-31", row.getString("leffdt"));
            assertTrue(row.getBooleanValue("isinner"));
        });
        JSONArray employees = RunFiles.changed(out, "hrpi_employee");
        assertEquals(3, RunFiles.changed(out, "bos_user").size());
        // Employees 11 and 12 have no user in DATA, so a user id above zero on the first two
        // changed employees shows that they were linked.
        assertTrue(employees.getJSONObject(0).getLongValue("user") > 0 && employees.getJSONObject(1).getLongValue("user") > 0);
    }

    @Test
    void flagsRecordsAsInnerOnlyForTheOrgsOwnHeads() {
        // Here choosechargeperson is a map keyed "1" and "2"; the removal test passes it as a
        // plain true.
        String params = "\"params\": {\"choosechargeperson\": {\"1\": true, \"2\": true}}, \"operation\": \"save\", ";
        // A mixed selection, and an outer head of an org that already has a head and a main-duty position.
        JSONObject out = run(params + """
            "rows": [ {"adminorg": 100, "mulemployee": [504, 503], "effdt": "2023-06-01", "leffdt": "2999-12-31", "changesource": 1010},
                      {"adminorg": 100, "mulemployee": [503], "effdt": "2023-06-01", "leffdt": "2999-12-31", "changesource": 1010} ]""");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        // The rows are 504 and 503 together, then 503 alone, both for org 100, which already has
        // head 801 and main-duty position 701; all three records are expected not to be inner.
        assertEquals(List.of(false, false, false), added(out).stream().map(row -> row.getBoolean("isinner")).toList());
        // The only head of an org with no main-duty position (802 moved to org 100), posted elsewhere: not synced.
        out = RunFiles.run("{" + DATA.replace("\"id\": 802, \"adminorg\": 200", "\"id\": 802, \"adminorg\": 100") + params + """
            "rows": [ {"adminorg": 200, "mulemployee": [504], "effdt": "2023-06-01", "leffdt": "2999-12-31", "changesource": 1020} ] }""");
        // The replace above must match the fixture text exactly; if it does not, DATA is used
        // unchanged and this case no longer has an org 200 without a head.
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        // Relation 504 lies in org 100 while the record is for org 200, which has no main-duty
        // position, yet the record is expected to be inner.
        assertEquals(List.of(true), added(out).stream().map(row -> row.getBoolean("isinner")).toList());
        assertEquals(0, RunFiles.changed(out, "bos_user").size());
    }

    @Test
    void modifiesAStoredRecord() {
        // The operation donothing_savenew with isfrompagesave edits stored record 801 instead of
        // adding one.
        JSONObject out = run("""
            "operation": "donothing_savenew", "option": {"isfrompagesave": "1"},
            "rows": [ {"id": 801, "ismain": "0", "effdt": "2023-02-01", "datastatus": "2"} ]""");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        JSONObject row = RunFiles.changed(out, "haos_chargeperson").getJSONObject(0);
        // The submitted row has no empposorgrel, so the 502 comes from the stored record.
        assertEquals(List.of("801", "0", "2023-02-01", "2", "502"), List.of(row.getString("id"), row.getString("ismain"),
            row.getString("effdt"), row.getString("datastatus"), row.getString("empposorgrel")));
        assertEquals(2, RunFiles.changed(out, "haos_chargeperson").size());
        // The run reports the id of the saved record in customData under chargepersonids.
        assertEquals("801", out.getJSONObject("customData").getString("chargepersonids"));
    }

    @Test
    void removesInnerAndOuterRecords() {
        // The removal rows give only the id, status 2, an end date and an explanation;
        // removeSaveField lists ismain.
        JSONObject out = run("""
            "params": {"choosechargeperson": true}, "operation": "save", "option": {"removeSaveField": ["ismain"]},
            "rows": [ {"id": 801, "datastatus": "2", "leffdt": "2024-06-30", "explain": "调岗", "ismain": "0"},
                      {"id": 802, "datastatus": "2", "leffdt": "2024-07-31", "explain": "离任"} ]""");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        JSONArray rows = RunFiles.changed(out, "haos_chargeperson");
        // Six values per changed row, in order: leffdt, explain, ismain, datastatus, changesource,
        // isinner. Both rows end with changesource 1020 though they were stored with 1010. For
        // 802, ismain reads as null, which String.valueOf turns into "null". 801 is inner because
        // its relation 502 is in its own org 100; 802 is not, because its relation 501 is in org
        // 100, not 200.
        assertEquals("[2024-06-30, 调岗, 0, 2, 1020, true, 2024-07-31, 离任, null, 2, 1020, false]",
            rows.toJavaList(JSONObject.class).stream().flatMap(row -> List.of(row.getString("leffdt"), row.getString("explain"),
                String.valueOf(row.getString("ismain")), row.getString("datastatus"), row.getString("changesource"),
                row.getString("isinner")).stream()).toList().toString());
        // The inner removal (801) gives its employee a user; the outer one (802) gives none.
        assertEquals(2, RunFiles.changed(out, "bos_user").size());
    }

    @Test
    void importsTheMatchedRows() {
        // The import rows name an employee, and optionally a position, instead of relations; the
        // run must find the relation.
        JSONObject out = run("""
            "operation": "save", "option": {"importtype": "new"},
            "rows": [ {"adminorg": 100, "employee": 11, "effdt": "2023-06-01"},
                      {"adminorg": 100, "employee": 12, "position": 701, "effdt": "2023-06-01"} ]""");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        List<JSONObject> added = added(out);
        // Employee 11 has only relation 501; employee 12 has 502 and 504, and position 701 picks
        // 504.
        assertEquals(List.of(501L, 504L), added.stream().map(row -> row.getLong("empposorgrel")).toList());
        // Both matched relations are in org 100, the rows' own org, and both records are expected
        // to be inner.
        assertEquals(List.of(true, true), added.stream().map(row -> row.getBoolean("isinner")).toList());
        assertEquals(3, RunFiles.changed(out, "bos_user").size());
    }
}
