/*
 * Tests virtual org saves, other-structure saves and struct project disabling through
 * StructRunFiles.run. That method takes an entity, an operation, extra JSON fields and rows, and
 * the tests read the results through changed(), structs() and assertErrors. The expected dates
 * come from the clock: rows the other-structure operations add start today, and rows they close
 * end yesterday.
 */
package kd.hr.haos.opplugin.web.otherframework;

import static kd.hr.haos.opplugin.web.RunFiles.assertErrors;
import static kd.hr.haos.opplugin.web.RunFiles.changed;
import static kd.hr.haos.opplugin.web.StructRunFiles.run;
import static kd.hr.haos.opplugin.web.StructRunFiles.structs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class OtherFrameworkOpTest {

    /**
     * Uses the ISO form yyyy-MM-dd given by LocalDate.toString, which matches the date fields in
     * the output.
     */
    private static final String TODAY = LocalDate.now().toString();

    @Test
    void savesVirtualOrgsAsAdminOrgs() {
        // The first row gets a new id. The second brings its own orgid, 6006. The third is linked
        // to the existing admin org 1003.
        JSONObject out = run("haos_virtualorg", "btnsave", "\"option\": {\"OP_STRUCT_PROJECT_ID_KEY\": \"2001\"}", """
            {"number": "V05", "name": "虚拟五", "parentorg": 1002, "org": 100},
            {"orgid": 6006, "number": "V06", "name": "虚拟六", "parentorg": 1001, "org": 100},
            {"orgid": 1003, "number": "F02", "name": "人力中心", "adminorg": 1003, "org": 100}""");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        List<String> virtualOrgs = changed(out, "haos_virtualorg", "number", "orgid");
        assertEquals(List.of("V06|6006", "F02|1003"), virtualOrgs.subList(1, 3));
        // The entry reads "V05|<id>", so substring(4) skips "V05|" to get the generated id.
        long newId = Long.parseLong(virtualOrgs.get(0).substring(4));
        // The filter keeps current versions with status A and strips the trailing "|1". Only the
        // two new virtual orgs appear, both flagged isvirtualorg.
        assertEquals(List.of(newId + "|V05|true|1002|A", "6006|V06|true|1001|A"), changed(out, "haos_adminorgdetail", "id",
            "number", "isvirtualorg", "parentorg", "status", "iscurrentversion").stream().filter(s -> s.endsWith("|A|1"))
            .map(s -> s.substring(0, s.length() - 2)).toList());
        // Added for a struct project, they are in no structure yet.
        assertTrue(out.getJSONObject("changed").containsKey("haos_orgchangelog"));
        assertFalse(out.getJSONObject("changed").containsKey("haos_adminorgstruct"));

        // An admin org save that fails fails the virtual org save with its message, and nothing is kept.
        out = run("haos_virtualorg", "btnsave", "", """
            {"number": "V05", "name": "虚拟五", "parentorg": 1002, "org": 100},
            {"number": "F01", "name": "重复", "parentorg": 1001, "org": 100}""");
        assertFalse(out.getBooleanValue("success"));
        assertTrue(out.getString("message").startsWith("相同的HR行政组织编码已存在"), out.getString("message"));
        // The admin org table keeps its 7 rows, so neither V05 nor the duplicate was added.
        assertEquals(7, changed(out, "haos_adminorgdetail", "id").size());
    }

    @Test
    void savesAnOtherStructureWithItsNewVirtualOrgs() {
        // Each param places orgId under parentId. Org 6001 is the new virtual org from
        // entryentity, placed under 1003.
        JSONObject out = run("haos_otherstruct", "save", """
            "option": {"other_struct_op_params": [ {"orgId": 1003, "parentId": 1001, "changeTypeId": 1010},
              {"orgId": 1004, "parentId": 1001}, {"orgId": 6001, "parentId": 1003, "changeTypeId": 1010} ]}""", """
            {"structproject": 2001, "bsed": "2024-06-01", "entryentity": [ {"orgid": 6001, "number": "V61", "name": "虚拟六一", "org": 100} ]}""");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        // Each long number extends the parent's long number. For example, 6001 under 1003
        // (G01!F02) gets G01!F02!V61. All three rows start today, not on bsed.
        assertEquals(List.of("1003|1001|G01!F02|" + TODAY, "1004|1001|G01!F0101|" + TODAY, "6001|1003|G01!F02!V61|" + TODAY),
            structs(out, 2001).stream().filter(s -> s.endsWith(TODAY)).toList());
        assertEquals(List.of("V61|6001|1003"), changed(out, "haos_virtualorg", "number", "orgid", "parentorg"));
        // The project is enabled with rootorg 1001, the parent used in the params.
        assertEquals("2001|1|1001", changed(out, "haos_structure", "id", "enable", "rootorg").get(0));

        // Saved and enabled, a pending project gets its new root, which takes the former root's place, and the
        // enable state.
        out = run("haos_otherstruct", "saveandenable", """
            "option": {"other_struct_op_params": [ {"orgId": 1003}, {"orgId": 1002, "parentId": 1003} ]},
            "data": {"haos_structure": [ {"id": 2002, "number": "P02", "effdt": "2024-01-01", "enable": "10", "rootorg": 1001} ],
              "haos_adminorgstruct": [ {"structproject": 2002, "adminorg": 1001, "structlongnumber": "G01", "startdate": "2024-06-01",
                "enddate": "2999-12-31"}, {"structproject": 2002, "adminorg": 1004, "parentorg": 1001, "structlongnumber": "G01!F0101",
                "startdate": "2024-06-01", "enddate": "2999-12-31"} ]}""", """
            {"structproject": 2002, "bsed": "2024-06-01"}""");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        String yesterday = LocalDate.now().minusDays(1).toString();
        // The old rows for 1001 and 1004 close yesterday. The new root 1003 has no parent, so the
        // long numbers restart at F02: 1002 becomes F02!F01 and 1004 becomes F02!F0101. The open
        // rows' 2999-12-31 end is stripped.
        assertEquals(List.of("1001|null|G01|2024-06-01|" + yesterday, "1004|1001|G01!F0101|2024-06-01|" + yesterday,
            "1003|null|F02|" + TODAY, "1002|1003|F02!F01|" + TODAY, "1004|1003|F02!F0101|" + TODAY), changed(out,
            "haos_adminorgstruct", "adminorg", "parentorg", "structlongnumber", "startdate", "enddate").subList(5, 10).stream()
            .map(s -> s.replace("|2999-12-31", "")).toList());
        assertEquals("2002|1|1003", changed(out, "haos_structure", "id", "enable", "rootorg").get(1));
    }

    @Test
    void rejectsOtherStructuresBeforeTheirDates() {
        JSONObject out = run("haos_otherstruct", "save", "\"option\": {\"other_struct_op_params\": []}",
            "{\"structproject\": 2002, \"bsed\": \"2023-12-16\"}");
        // Two errors on row 0: bsed 2023-12-16 is before the matrix project's effdt, and the
        // params list no orgs.
        assertErrors(out, "0:生效日期应晚于或等于矩阵架构的生效日期“2024-01-01”", "0:架构不能为空，请至少设置一个组织。");
        out = run("haos_otherstruct", "save", """
            "option": {"other_struct_op_params": [ {"orgId": 1003, "parentId": 1001, "changeTypeId": 1010},
              {"orgId": 1004, "parentId": 1001, "changeTypeId": 1020} ]}""", "{\"structproject\": 2001, \"bsed\": \"2023-12-31\"}");
        // 2023-12-31 falls before both the project's effdt and the date the orgs first joined it.
        assertErrors(out, "0:生效日期应晚于或等于矩阵架构的生效日期“2024-01-01”", "0:生效日期应晚于或等于该组织首次加入该架构的日期“2024-01-01”");
    }

    @Test
    void disablesEnabledStructProjects() {
        JSONObject out = run("haos_structure", "disable", "", "{\"id\": 2001}, {\"id\": 2002}");
        assertErrors(out, "1:数据为待启用，不能禁用。");
        // 2001 is disabled (0). 2002 stays "10" because a pending project cannot be disabled.
        assertEquals(List.of("2001|0", "2002|10"), changed(out, "haos_structure", "id", "enable"));
    }
}
