/*
 * Tests delete and save on staff rule configs, whose entry rows list orgs, an includesub flag and
 * an optional referenced staff record. CONFIGS is a template whose placeholders take the enable
 * value of the haos_staff code rule, the operation and the submitted rows. The structure rows give
 * each org a "!"-separated long number. The overlap messages follow its prefixes, as with 招聘组
 * 01!02!01 under 人力资源部 01!02.
 */
package kd.hr.haos.opplugin.web.staff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.hr.haos.opplugin.web.RunFiles;

class OrgStaffRuleConfigOpTest {

    /** 总部 01 with 财务部 01!01 and 人力资源部 01!02 (招聘组 01!02!01) below it; 分公司 02; 筹建部 in no structure. */
    private static final String CONFIGS = """
        {"data": {
          "bos_coderule": [ {"id": 1, "bizobject": "haos_staff", "enable": "%s"} ],
          "haos_adminorgdetail": [ {"id": 100, "name": "总部"}, {"id": 101, "name": "财务部"}, {"id": 102, "name": "人力资源部"},
            {"id": 103, "name": "招聘组"}, {"id": 200, "name": "分公司"}, {"id": 104, "name": "筹建部"} ],
          "haos_adminorgstruct": [
            {"id": 1, "adminorg": 100, "structproject": 1010, "structlongnumber": "01", "startdate": "2020-01-01", "enddate": "2999-12-31"},
            {"id": 2, "adminorg": 101, "structproject": 1010, "structlongnumber": "01!01", "startdate": "2020-01-01", "enddate": "2999-12-31"},
            {"id": 3, "adminorg": 102, "structproject": 1010, "structlongnumber": "01!02", "startdate": "2020-01-01", "enddate": "2999-12-31"},
            {"id": 4, "adminorg": 103, "structproject": 1010, "structlongnumber": "01!02!01", "startdate": "2020-01-01", "enddate": "2999-12-31"},
            {"id": 5, "adminorg": 200, "structproject": 1010, "structlongnumber": "02", "startdate": "2020-01-01", "enddate": "2999-12-31"},
            {"id": 6, "adminorg": 101, "structproject": 2001, "structlongnumber": "09!01", "startdate": "2020-01-01", "enddate": "2999-12-31"},
            {"id": 7, "adminorg": 103, "structproject": 1010, "structlongnumber": "01!01!09", "startdate": "2020-01-01", "enddate": "2021-01-01"} ],
          "haos_staff": [ {"id": 31, "enable": "10"}, {"id": 32, "enable": "10"}, {"id": 33, "enable": "1"}, {"id": 34, "enable": "0"} ],
          "haos_useorgdetail": [ {"id": 61, "staff": 31, "datastatus": "-3"}, {"id": 62, "staff": 33, "datastatus": "1"} ],
          "haos_staffruleconfig": [
            {"id": 51, "org": 200, "year": "2025-01-01", "enable": "1", "entryentity": [ {"staffruleorg": [200, 101], "refstaff": 33} ]},
            {"id": 52, "org": 100, "year": "2026-01-01", "enable": "1", "entryentity": [
              {"includesub": true, "staffruleorg": [100], "refstaff": 31}, {"staffruleorg": [102], "refstaff": 32} ]} ] },
         "entity": "haos_staffruleconfig", "operation": "%s", "rows": [ %s ] }""";

    /**
     * The code-rule value goes straight into the enable field of bos_coderule row 1.
     */
    private static JSONObject run(String codeRule, String op, String rows) {
        return RunFiles.run(CONFIGS.formatted(codeRule, op, rows));
    }

    @Test
    void deletesAConfigWithItsPendingStaff() {
        // Config 52 refers to the pending 31 and 32. Afterwards the staff table holds only 33 and
        // 34, and the use-org table holds only 62, so 31, 32 and 31's detail 61 are removed along
        // with it.
        JSONObject out = run("1", "delete", "{\"id\": 52}");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        assertEquals(1, RunFiles.changed(out, "haos_staffruleconfig").size());
        assertEquals(List.of(33L, 34L), RunFiles.changed(out, "haos_staff").stream().map(r -> ((JSONObject) r).getLong("id")).toList());
        assertEquals(List.of(62L), RunFiles.changed(out, "haos_useorgdetail").stream().map(r -> ((JSONObject) r).getLong("id")).toList());
    }

    @Test
    void rejectsDeletingAConfigWithEnabledStaff() {
        // 51 refers to the enabled 33. The error joins 51's entry orgs with 、 in listed order. 52
        // is still deleted, leaving only 51.
        JSONObject out = run("1", "delete", "{\"id\": 51}, {\"id\": 52}");
        assertEquals(List.of("0:“分公司、财务部”关联编制信息不为“待启用”，不可删除。"), RunFiles.errors(out));
        assertEquals(List.of(51L), RunFiles.changed(out, "haos_staffruleconfig").stream().map(r -> ((JSONObject) r).getLong("id")).toList());
    }

    @Test
    void savesConfigsWithoutOverlaps() {
        // New config 60 pairs org 100 with 2025, which no stored config uses. 104 has no structure
        // row.
        JSONObject out = run("1", "save", """
            {"id": 60, "org": 100, "year": "2025-01-01", "enable": "1", "entryentity": [
              {"includesub": true, "staffruleorg": [102]}, {"staffruleorg": [101]}, {"includesub": true, "staffruleorg": [104]} ]},
            {"id": 52, "entryentity": [ {"includesub": true, "staffruleorg": [100], "refstaff": 31},
              {"staffruleorg": [102], "refstaff": 32}, {"staffruleorg": [103]} ]}""");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        // Three configs: the stored 51 and 52 plus 60.
        assertEquals(3, RunFiles.changed(out, "haos_staffruleconfig").size());
    }

    @Test
    void rejectsMissingCodeRulesRepeatedConfigsAndOverlaps() {
        // With the code rule disabled, a single error is reported at index 0 although two rows are
        // submitted.
        assertEquals(List.of("0:请先启用编制信息的编码规则。"), RunFiles.errors(run("0", "save", """
            {"id": 60, "org": 100, "year": "2025-01-01", "entryentity": [ {"staffruleorg": [101], "refstaff": 31}, {"staffruleorg": [102]} ]},
            {"id": 61, "org": 100, "year": "2024-01-01", "entryentity": [ {"staffruleorg": [101], "refstaff": 31} ]}""")));
        String overlap = "组织范围重合，“%s”为“%s”的下级，请修改。";
        // Row 60 repeats 51's org 200 and year 2025. Row 61 lists 103 while 102, which covers it,
        // has includesub. The changed 52 puts 101 in the same entry as 100 with includesub.
        JSONObject out = run("1", "save", """
            {"id": 60, "org": 200, "year": "2025-01-01", "enable": "1", "entryentity": [ {"staffruleorg": [200]} ]},
            {"id": 61, "org": 100, "year": "2024-01-01", "enable": "1", "entryentity": [
              {"includesub": true, "staffruleorg": [102]}, {"staffruleorg": [103, 101]} ]},
            {"id": 52, "entryentity": [ {"includesub": true, "staffruleorg": [100, 101], "refstaff": 31},
              {"staffruleorg": [102], "refstaff": 32} ]}""");
        assertEquals(List.of("0:“分公司”在“2025”内已配置编制规则，不可重复配置。", "1:" + overlap.formatted("招聘组", "人力资源部"),
            "2:" + overlap.formatted("财务部", "总部")), RunFiles.errors(out));
        // A stored enabled config meets the same org and year again.
        out = run("1", "save", "{\"id\": 51}, {\"id\": 62, \"org\": 200, \"year\": \"2025-06-01\", \"enable\": \"1\"}");
        // The error lands on the new row 62, not on 51. The message's "2025" shows that 2025-06-01
        // is taken by its year.
        assertEquals(List.of("1:“分公司”在“2025”内已配置编制规则，不可重复配置。"), RunFiles.errors(out));
    }
}
