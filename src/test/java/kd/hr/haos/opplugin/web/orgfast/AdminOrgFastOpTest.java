/*
 * Tests the admin org save and parent-change operations. Each test fills the DATA fixture with
 * stored orgs, structure rows and reference data, runs an operation over given rows through
 * RunFiles.run, and then checks the changed rows or the per-row errors. The org and struct helpers
 * fill the two %s slots of DATA. Several tests edit DATA with String.replace on the exact text
 * those helpers produce, so a helper must give identical text for identical arguments, or those
 * replacements silently do nothing. changed() yields each row as its chosen fields joined by '|',
 * and every error is prefixed with the index of the row that caused it.
 */
package kd.hr.haos.opplugin.web.orgfast;

import static kd.hr.haos.opplugin.web.RunFiles.assertErrors;
import static kd.hr.haos.opplugin.web.RunFiles.changed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.hr.haos.opplugin.web.RunFiles;

class AdminOrgFastOpTest {

    /** Orgs: 1001 root, 1002 under it, 1003 under 1002, 1004 under 1003, 1005 under 1001, 1006 disabled,
     * 1007 to be disabled, 1008 added from 2099 on (pending, version 1108); bill BG-001 changes 1005. In
     * struct project 2010, 1005 and 1007 are under 1001. */
    private static final String DATA = """
        "user": 1, "permorgs": [100],
        "data": {
          "bos_org": [ {"id": 100, "name": "集团本部"}, {"id": 200, "name": "海外本部"} ],
          "haos_orgteamtype": [ {"id": 1010, "name": "行政组织"}, {"id": 1020, "name": "项目团队"} ],
          "haos_orgchangetype": [ {"id": 1010, "name": "组织新设"}, {"id": 1020, "name": "上级调整"}, {"id": 1030, "name": "信息变更"} ],
          "haos_orgchangereason": [ {"id": 31, "name": "业务发展"} ],
          "haos_changescene": [ {"id": 21, "name": "新设", "orgchangetype": 1010, "changereason": [31]},
                                {"id": 22, "name": "调整", "orgchangetype": 1020, "changereason": [31]} ],
          "haos_coopreltype": [ {"id": 501, "name": "业务指导", "orgteamtype": [1010]}, {"id": 502, "name": "项目支持", "orgteamtype": [1020]} ],
          "haos_structure": [ {"id": 1010, "name": "行政架构", "effdt": "2000-01-01"}, {"id": 2010, "name": "项目架构", "effdt": "2030-01-01"} ],
          "bd_country": [ {"id": 86, "name": "中国"}, {"id": 1, "name": "美国"} ],
          "bd_admindivision": [ {"id": 5101, "name": "成都", "country": 86} ],
          "haos_adminorgtypestd": [ {"id": 1010, "name": "集团"}, {"id": 1030, "name": "部门"} ],
          "haos_adminorgtype": [ {"id": 41, "name": "部门", "adminorgtypestd": 1030, "enable": "1"}, {"id": 43, "name": "海外部门", "createorg": 200} ],
          "haos_adminorgdetail": [ %s ],
          "haos_adminorgstruct": [ %s ],
          "homs_orgbatchchgbill": [ {"id": 9001, "billno": "BG-001", "billstatus": "B",
            "entryentity_all": [ {"adminorg": 1005, "changetype": 1030, "number": "G03", "name": "共享中心", "parentorg": 1001} ]} ]
        },
        "entity": "haos_adminorgdetail",
        """.formatted(String.join(",", org(1001, "G01", "星辰集团", 0, ""), org(1002, "F01", "财务中心", 1001, ""),
        org(1003, "F0101", "会计部", 1002, ""), org(1004, "F010101", "核算组", 1003, ""), org(1005, "G03", "共享中心", 1001, ""),
        org(1006, "G04", "旧部门", 1001, ", \"enable\": \"0\""), org(1007, "G05", "待撤部", 1001, ", \"tobedisableflag\": true"),
        org(1008, "G06", "新院", 1001, ", \"datastatus\": \"0\", \"bsed\": \"2099-01-01\", \"firstbsed\": \"2099-01-01\""),
        org(1108, "G06", "新院", 1001, ", \"boid\": 1008, \"iscurrentversion\": \"0\", \"datastatus\": \"0\", \"bsed\": \"2099-01-01\"")),
        String.join(",", struct(1001, 0, "G01"), struct(1002, 1001, "G01!F01"), struct(1003, 1002, "G01!F01!F0101"),
            struct(1004, 1003, "G01!F01!F0101!F010101"), struct(1005, 1001, "G01!G03"), struct(1006, 1001, "G01!G04"),
            struct(1007, 1001, "G01!G05"), struct(1001, 0, "G01").replace("1010", "2010"),
            struct(1005, 1001, "G01!G03").replace("1010", "2010"), struct(1007, 1001, "G01!G05").replace("1010", "2010")));

    /** A stored org row; the extra fields come last and win over the defaults. */
    private static String org(long id, String number, String name, long parent, String extra) {
        // Sets boid equal to id, so each row is its own current version. structnumber equals
        // number. extra must be empty or begin with a comma. For example, org(1006, ..., ",
        // \"enable\": \"0\"") writes enable "1" and then enable "0".
        return "{\"id\": " + id + ", \"boid\": " + id + ", \"number\": \"" + number + "\", \"structnumber\": \""
            + number + "\", \"name\": \"" + name + "\", \"parentorg\": " + parent + ", \"iscurrentversion\": \"1\", "
            + "\"datastatus\": \"1\", \"enable\": \"1\", \"org\": 100, \"otclassify\": 1010, \"bsed\": \"2020-01-01\", "
            + "\"bsled\": \"2999-12-31\", \"firstbsed\": \"2020-01-01\"" + extra + "}";
    }

    private static String struct(long org, long parent, String longNumber) {
        // Every row lands in struct project 1010, and long numbers join ancestor numbers with '!'.
        // Tests move a row to project 2010 with replace("1010", "2010"). That works only because
        // no other "1010" appears in the text, since ids 1001 to 1008 contain none.
        return "{\"structproject\": 1010, \"adminorg\": " + org + ", \"parentorg\": " + parent + ", \"structlongnumber\": \""
            + longNumber + "\", \"startdate\": \"2020-01-01\", \"enddate\": \"2999-12-31\"}";
    }

    private static JSONObject run(String operation, String rows) {
        // DATA ends with a trailing comma after "entity", so the operation and rows can follow it
        // directly inside the braces.
        return RunFiles.run("{" + DATA + "\"operation\": \"" + operation + "\", \"rows\": [" + rows + "]}");
    }

    @Test
    void addsOrgsAsFirstVersionsUnderTheirParents() {
        // Two new orgs take effect in 2024, in the past, and G07 takes effect in 2099, in the
        // future. That difference drives their datastatus values.
        JSONObject out = run("save", """
            {"number": "F0102", "name": "资金部", "parentorg": 1002, "org": 100, "bsed": "2024-01-01", "changescene": 21,
             "cooprelentryentity": [ {"coopreltype": 501, "cooporgteam": 1005} ]},
            {"number": "F0103", "name": "税务部", "parentorg": 1002, "org": 100, "bsed": "2024-01-01", "changescene": 21},
            {"number": "G07", "name": "研究院", "parentorg": 1001, "org": 100, "bsed": "2099-01-01", "changescene": 21}""");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        List<String> orgs = changed(out, "haos_adminorgdetail", "number", "iscurrentversion", "datastatus", "bsed", "firstbsed");
        // Each new org gives two detail rows, with iscurrentversion 0 and 1. The future-dated G07
        // gets datastatus 0, the others 1. The slice starts at 9, the number of org rows in the
        // fixture.
        assertEquals(List.of("F0102|0|1|2024-01-01|2024-01-01", "F0102|1|1|2024-01-01|2024-01-01",
            "F0103|0|1|2024-01-01|2024-01-01", "F0103|1|1|2024-01-01|2024-01-01",
            "G07|0|0|2099-01-01|2099-01-01", "G07|1|0|2099-01-01|2099-01-01"), orgs.subList(9, 15));
        // Entry 10 is the current version of F0102, which must carry its cooperation entry.
        assertTrue(RunFiles.changed(out, "haos_adminorgdetail").getJSONObject(10).toJSONString()
            .contains("\"cooporgteam\":1005,\"coopreltype\":501"));
        // Each new long number is the parent's long number plus the new number, and it starts on
        // bsed. The slice starts at 10, the number of struct rows in the fixture.
        assertEquals(List.of("G01!F01!F0102|2024-01-01", "G01!F01!F0103|2024-01-01", "G01!G07|2099-01-01"),
            changed(out, "haos_adminorgstruct", "structlongnumber", "startdate").subList(10, 13));
        // There is one log entry per new org. G07, which is still pending, logs entrydatastatus 0.
        assertEquals(List.of("1002|1", "1002|1", "1001|0"), changed(out, "haos_orgchangelog", "afterparentorg", "entrydatastatus"));
    }

    @Test
    void movesAnOrgWithItsSubtreeFromADay() {
        JSONObject out = run("parentchange", """
            {"id": 1003, "parentorg": 1005, "bsed": "2024-06-01", "changescene": 22, "changereason": 31}""");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        List<String> versions = changed(out, "haos_adminorgdetail", "id", "boid", "parentorg", "datastatus", "bsed", "bsled");
        // Entry 2 is 1003's stored row, which now points at 1005 and runs from the move day.
        assertEquals("1003|1003|1005|1|2024-06-01|2999-12-31", versions.get(2));
        // The id is cut off because the two appended rows get new ids. The old parent is kept as a
        // history row with datastatus 2, ending the day before the move (2024-05-31).
        assertEquals(List.of("1003|1002|2|2020-01-01|2024-05-31", "1003|1005|1|2024-06-01|2999-12-31"),
            versions.subList(9, 11).stream().map(v -> v.substring(v.indexOf('|') + 1)).collect(Collectors.toList()));
        // The child 1004 moves with 1003. Both struct rows close on 2024-05-31 and reopen with the
        // prefix G01!F01 replaced by G01!G03.
        assertEquals(List.of("1003|G01!F01!F0101|2020-01-01|2024-05-31", "1004|G01!F01!F0101!F010101|2020-01-01|2024-05-31",
            "1003|G01!G03!F0101|2024-06-01|2999-12-31", "1004|G01!G03!F0101!F010101|2024-06-01|2999-12-31"),
            changed(out, "haos_adminorgstruct", "adminorg", "structlongnumber", "startdate", "enddate").stream()
                .filter(s -> s.startsWith("1003") || s.startsWith("1004")).collect(Collectors.toList()));
        // Only the moved org is logged, not its subtree.
        assertEquals(List.of("1003|1002|1005|1"), changed(out, "haos_orgchangelog", "adminorg", "beforeparentorg",
            "afterparentorg", "entrydatastatus"));

        // A move from a day after today waits: the org stays under its parent until then.
        out = run("parentchange", """
            {"id": 1003, "parentorg": 1005, "bsed": "2099-06-01", "changescene": 22}""");
        versions = changed(out, "haos_adminorgdetail", "boid", "parentorg", "datastatus", "bsed", "bsled");
        // The stored row and its history copy now end on 2099-05-31. The new parent lives only in
        // a pending version with datastatus 0.
        assertEquals(List.of("1003|1002|1|2020-01-01|2099-05-31", "1003|1002|1|2020-01-01|2099-05-31",
            "1003|1005|0|2099-06-01|2999-12-31"), List.of(versions.get(2), versions.get(9), versions.get(10)));
        assertEquals(List.of("1003|1002|1005|0"), changed(out, "haos_orgchangelog", "adminorg", "beforeparentorg",
            "afterparentorg", "entrydatastatus"));
    }

    @Test
    void rejectsOrgsThatBreakTheAddRules() {
        // Each row breaks one rule, in order: (0) a name already under 1002; (1) a taken number;
        // (2) a '!' in the name; (3) a disabled parent; (4) a parent that is to be disabled; (5) a
        // parent pending from 2099; (6) a date before the parent's first date; (7) a scene whose
        // change type is not a new org; (8) a city outside the country; (9) a repeated or
        // mismatched cooperation type; (10) a disabled cooperation org; (11) org 200 outside
        // permorgs; (12) type 43, which belongs to org 200; (13) no parent, with a department
        // type; (14) a date before project 2010's effdt.
        JSONObject out = run("save", """
            {"name": "会计部", "number": "N0", "parentorg": 1002, "org": 100, "bsed": "2024-01-01", "changescene": 21},
            {"name": "部门1", "number": "F01", "parentorg": 1002, "org": 100, "bsed": "2024-01-01", "changescene": 21},
            {"name": "研发!部", "number": "N2", "parentorg": 1002, "org": 100, "bsed": "2024-01-01", "changescene": 21},
            {"name": "部门3", "number": "N3", "parentorg": 1006, "org": 100, "bsed": "2024-01-01", "changescene": 21},
            {"name": "部门4", "number": "N4", "parentorg": 1007, "org": 100, "bsed": "2024-01-01", "changescene": 21},
            {"name": "部门5", "number": "N5", "parentorg": 1008, "org": 100, "bsed": "2050-01-01", "changescene": 21},
            {"name": "部门6", "number": "N6", "parentorg": 1002, "org": 100, "bsed": "2010-01-01", "changescene": 21},
            {"name": "部门7", "number": "N7", "parentorg": 1002, "org": 100, "bsed": "2024-01-01", "changescene": 22},
            {"name": "部门8", "number": "N8", "parentorg": 1002, "org": 100, "bsed": "2024-01-01", "changescene": 21, "companyarea": 1, "city": 5101},
            {"name": "部门9", "number": "N9", "parentorg": 1002, "org": 100, "bsed": "2024-01-01", "changescene": 21,
             "cooprelentryentity": [ {"coopreltype": 501, "cooporgteam": 1005}, {"coopreltype": 501, "cooporgteam": 1003}, {"coopreltype": 502, "cooporgteam": 1003} ]},
            {"name": "部门10", "number": "N10", "parentorg": 1002, "org": 100, "bsed": "2024-01-01", "changescene": 21,
             "cooprelentryentity": [ {"coopreltype": 501, "cooporgteam": 1006} ]},
            {"name": "部门11", "number": "N11", "parentorg": 1002, "org": 200, "bsed": "2024-01-01", "changescene": 21},
            {"name": "部门12", "number": "N12", "parentorg": 1002, "org": 100, "bsed": "2024-01-01", "changescene": 21, "adminorgtype": 43},
            {"name": "部门13", "number": "N13", "org": 100, "bsed": "2024-01-01", "changescene": 21, "adminorgtype": 41},
            {"name": "部门14", "number": "N14", "parentorg": 1002, "org": 100, "bsed": "2024-01-01", "changescene": 21,
             "struct_project_entry": [ {"struct_project": 2010, "struct_parent_org": 1001} ]}""");
        // Row 5 breaks two date rules and row 13 two root rules, so each reports twice.
        assertErrors(out, "7:需填写变动类型为“组织新设”", "0:“财务中心”下已存在zh_CN名称为“会计部”", "1:相同的HR行政组织编码已存在",
            "2:行政组织zh_CN名称不允许有特殊的分隔符!_\\", "3:上级行政组织已停用或不存在", "4:上级行政组织为待停用组织，不能在该组织下新设",
            "13:上级行政组织不存在或不能为空", "5:上级行政组织为未来生效数据，新增行政组织的生效日期需晚于等于上级行政组织的生效日期“2099-01-01”",
            "5:生效日期需晚于等于上级行政组织的最早生效日期“2099-01-01”", "6:生效日期需晚于等于上级行政组织的最早生效日期“2020-01-01”",
            "14:生效日期应晚于或等于架构方案为“项目架构”的生效日期“2030-01-01”", "9:“业务指导”协作关系出现重复",
            "9:协作类型“项目支持”的组织分类不包含", "10:“业务指导”对应的协作组织“旧部门”已停用", "8:所在城市“成都”不属于国家/地区“美国”",
            "12:adminorgtype：“海外部门”不在组织体系管理组织“集团本部”的使用范围内", "11:组织体系管理组织不在权限范围内",
            "13:根组织行政组织类型归属只能为集团、公司");

        // On import, a parent outside the user's admin orgs is rejected.
        out = RunFiles.run("{" + DATA + """
            "operation": "save", "option": {"importtag_of_datasource": "1"},
            "rows": [ {"name": "部门15", "number": "N15", "parentorg": 1002, "org": 100, "changescene": 21} ] }""");
        assertErrors(out, "0:上级行政组织不在用户权限范围内");

        // Two stored orgs put under each other in one batch make a loop in the struct project.
        out = run("save", """
            {"id": 1005, "bsed": "2030-01-01", "changescene": 21, "struct_project_entry": [ {"struct_project": 2010, "struct_parent_org": 1007} ]},
            {"id": 1007, "bsed": "2030-01-01", "changescene": 21, "struct_project_entry": [ {"struct_project": 2010, "struct_parent_org": 1005} ]}""");
        // The error falls on the second row, the one that closes the 1005–1007 loop.
        assertErrors(out, "1:在架构方案“项目架构”中，不能选择自己或者自己的下级行政组织为上级行政组织");

        // In struct project 2010, F0101 sits under G01 alone: its long number only starts with F01, so F01 may go under it.
        String inProject = struct(1007, 1001, "G01!G05").replace("1010", "2010");
        // The replace inserts a 1003 row in project 2010 right after 1007's project row. That
        // row's text occurs once in DATA.
        out = RunFiles.run("{" + DATA.replace(inProject, inProject + "," + struct(1003, 1001, "G01!F0101").replace("1010", "2010"))
            + """
            "operation": "save", "rows": [ {"id": 1002, "bsed": "2030-01-01", "changescene": 21,
              "struct_project_entry": [ {"struct_project": 2010, "struct_parent_org": 1003} ]} ] }""");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());

        // A cooperation loop counts within one relation type: 1002 leads back to 1003 only by another type.
        out = RunFiles.run("{" + DATA.replace(org(1002, "F01", "财务中心", 1001, ""), org(1002, "F01", "财务中心", 1001,
            ", \"cooprelentryentity\": [ {\"coopreltype\": 502, \"cooporgteam\": 1003} ]")).replace(org(1004, "F010101", "核算组",
            1003, ""), org(1004, "F010101", "核算组", 1003, ", \"cooprelentryentity\": [ {\"coopreltype\": 501, \"cooporgteam\": 1002} ]"))
            + """
            "operation": "save", "rows": [
              {"id": 1003, "bsed": "2024-06-01", "changescene": 21, "cooprelentryentity": [ {"coopreltype": 501, "cooporgteam": 1002} ]},
              {"id": 1002, "bsed": "2024-06-01", "changescene": 21, "cooprelentryentity": [ {"coopreltype": 501, "cooporgteam": 1004} ]} ] }""");
        assertErrors(out, "1:“业务指导”协作关系出现协作循环");
    }

    @Test
    void rejectsParentChangesThatBreakTheRules() {
        // In order, the rows: keep the same parent; pick a disabled parent; pick a to-be-disabled
        // parent; move 1008, which has a pending version; move 1005, which is in bill BG-001 with
        // status B; use a date before 2020; use org 200; and put 1002 under its own grandchild
        // 1004.
        JSONObject out = run("parentchange", """
            {"id": 1003, "parentorg": 1002, "bsed": "2024-06-01", "changescene": 22},
            {"id": 1003, "parentorg": 1006, "bsed": "2024-06-01", "changescene": 22},
            {"id": 1003, "parentorg": 1007, "bsed": "2024-06-01", "changescene": 22},
            {"id": 1008, "parentorg": 1002, "bsed": "2024-06-01", "changescene": 22},
            {"id": 1005, "parentorg": 1008, "bsed": "2099-06-01", "changescene": 22},
            {"id": 1003, "parentorg": 1005, "bsed": "2019-01-01", "changescene": 22},
            {"id": 1003, "parentorg": 1005, "bsed": "2024-06-01", "changescene": 22, "org": 200},
            {"id": 1002, "parentorg": 1004, "bsed": "2024-06-01", "changescene": 22}""");
        assertErrors(out, "3:行政组织有未来2099-01-01的待生效数据", "4:行政组织已存在在途单据[单据编号：BG-001]的信息变更中",
            "0:调整后上级行政组织未发生变化", "5:生效日期需晚于等于当前生效日期“2020-01-01”",
            "5:生效日期需晚于等于上级行政组织的最早生效日期“2020-01-01”", "5:生效日期需晚于等于上级行政组织的最早生效日期“2020-01-01”",
            "7:不能选择自己或者自己的下级行政组织为上级行政组织", "1:上级行政组织已停用或不存在", "2:上级行政组织为待停用组织，不能调整到该组织下",
            "3:“新院”有未来“2099-01-01”的待生效数据，需要将未来生效的数据撤销后才可调整上级", "6:组织体系管理组织不在权限范围内");
        // No struct rows are written when every row fails.
        assertTrue(RunFiles.changed(out, "haos_adminorgstruct").isEmpty());

        // A parent whose long number only has a part starting with the org's number (F011 for F01) is no loop.
        out = RunFiles.run("{" + DATA.replace(struct(1005, 1001, "G01!G03"), struct(1005, 1001, "G01!F011")) + """
            "operation": "parentchange", "rows": [ {"id": 1002, "parentorg": 1005, "bsed": "2024-06-01", "changescene": 22} ] }""");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
    }
}
