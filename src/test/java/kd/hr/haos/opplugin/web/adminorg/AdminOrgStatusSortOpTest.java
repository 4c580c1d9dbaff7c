/*
 * Tests the disable and enable operations on admin orgs and the save of their sort order, by
 * running run files built from one shared data fragment. Each call joins DATA with an entity,
 * operation, option and rows, and the tests read success, the ordered error list or the changed
 * org rows. Disables and enables take effect from the option's date, 2024-07-01 unless a test
 * passes another, and each seeded org sets off one rule.
 */
package kd.hr.haos.opplugin.web.adminorg;

import static kd.hr.haos.opplugin.web.RunFiles.assertErrors;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.hr.haos.opplugin.web.RunFiles;

class AdminOrgStatusSortOpTest {

    /**
     * Passed as the extra of org to store a row disabled.
     */
    private static final String DISABLED = ", \"enable\": \"0\"";

    /** Orgs under root 1001: 1002 > 1003; 1005 disabled > 1006 disabled; 1007 to be disabled from 2099 (version
     * 1107) > 1008 disabled; 1009 with a person, 1010 with a position, 1011 moved under 1002 by bill BG-001,
     * 1012 from 2025, 1013 with a pending version, 1014 of business unit 200, 1015 to 1017 disabled. */
    private static final String DATA = """
        "user": 1, "permorgs": [100],
        "data": {
          "bos_org": [ {"id": 1001, "name": "星辰集团"}, {"id": 100, "name": "集团本部", "parent": 1001}, {"id": 200, "name": "海外本部", "parent": 1001} ],
          "haos_orgchangetype": [ {"id": 1020, "name": "上级调整"}, {"id": 1040, "name": "停用"}, {"id": 1050, "name": "启用"} ],
          "haos_orgchangereason": [ {"id": 31, "name": "业务调整"} ],
          "haos_changescene": [ {"id": 22, "name": "调整", "orgchangetype": 1020}, {"id": 24, "name": "停用", "orgchangetype": 1040, "changereason": [31]},
                                {"id": 25, "name": "启用", "orgchangetype": 1050} ],
          "haos_adminorgdetail": [ %s ],
          "hrpi_employee": [ {"id": 7001, "name": "张三"} ],
          "hrpi_empposorgrel": [ {"employee": 7001, "adminorg": 1009, "isseqlatestrecord": "1", "startdate": "2020-01-01", "enddate": "2999-12-31", "isdeleted": "0"} ],
          "hbpm_positionhr": [ {"name": "市场专员", "adminorg": 1010, "iscurrentversion": "1", "datastatus": "1", "isstandardpos": "0", "enable": "1"} ],
          "homs_orgbatchchgbill": [ {"id": 9001, "billno": "BG-001", "billstatus": "B",
            "entryentity_all": [ {"adminorg": 1011, "changetype": 1020, "number": "G07", "name": "研发部", "parentorg": 1002} ]} ]
        },
        """.formatted(String.join(",", org(1001, "G01", "星辰集团", 0, ""), org(1002, "F01", "财务中心", 1001, ""),
        org(1003, "F0101", "会计部", 1002, ""), org(1004, "G02", "人力中心", 1001, ""), org(1005, "G03", "旧部门", 1001, DISABLED),
        org(1006, "G0301", "旧小组", 1005, DISABLED), org(1007, "G04", "待停部", 1001, ""),
        org(1107, "G04", "待停部", 1001, ", \"boid\": 1007, \"iscurrentversion\": \"0\", \"datastatus\": \"0\", \"enable\": \"0\", \"bsed\": \"2099-01-01\""),
        org(1008, "G0401", "子部", 1007, DISABLED), org(1009, "G05", "销售部", 1001, ""), org(1010, "G06", "市场部", 1001, ""),
        org(1011, "G07", "研发部", 1001, ""), org(1012, "G08", "采购部", 1001, ", \"bsed\": \"2025-01-01\""),
        org(1013, "G09", "法务部", 1001, ""),
        org(1113, "G09", "法务部", 1001, ", \"boid\": 1013, \"iscurrentversion\": \"0\", \"datastatus\": \"0\", \"bsed\": \"2099-01-01\""),
        org(1014, "G10", "质量部", 1001, ", \"org\": 200"), org(1015, "G11", "旧中心", 1001, DISABLED),
        org(1016, "F02", "财务中心", 1001, DISABLED), org(1017, "G12", "新部", 1001, DISABLED + ", \"bsed\": \"2025-01-01\"")));

    /** A stored org row; the extra fields come last and win over the defaults. */
    private static String org(long id, String number, String name, long parent, String extra) {
        // Defaults make each row its own current, enabled version from 2020-01-01 to 2999-12-31 in
        // business unit 100; rows 1107 and 1113 override boid and the version fields to become
        // pending versions of 1007 and 1013 from 2099-01-01.
        return "{\"id\": " + id + ", \"boid\": " + id + ", \"number\": \"" + number + "\", \"name\": \"" + name
            + "\", \"parentorg\": " + parent + ", \"iscurrentversion\": \"1\", \"datastatus\": \"1\", \"enable\": \"1\", "
            + "\"org\": 100, \"otclassify\": 1010, \"bsed\": \"2020-01-01\", \"bsled\": \"2999-12-31\", \"firstbsed\": \"2020-01-01\""
            + extra + "}";
    }

    /**
     * 2024-07-01 is after every current version's start but before the orgs that start in 2025.
     */
    private static JSONObject run(String operation, String rows) {
        return run(operation, "2024-07-01", rows);
    }

    /** Runs the operation on the admin orgs from the list, with the list's date and operation in the option. */
    private static JSONObject run(String operation, String date, String rows) {
        // The operation name goes both to the run file's operation and to the option's
        // adminorg_operation, with OP_ORG_EFFECT_DATE carrying the date.
        return RunFiles.run("{" + DATA + "\"entity\": \"haos_adminorgdetail\", \"operation\": \"" + operation
            + "\", \"option\": {\"adminorg_operation\": \"" + operation + "\", \"OP_ORG_EFFECT_DATE\": \"" + date + "\"}, "
            + "\"rows\": [" + rows + "]}");
    }

    /**
     * Saves a single sort row whose entryentity holds the given entries in order.
     */
    private static JSONObject sort(String entries) {
        return RunFiles.run("{" + DATA + "\"entity\": \"haos_adminorgsort\", \"operation\": \"save\", \"rows\": [ {\"entryentity\": ["
            + entries + "]} ]}");
    }

    /** Each changed row of the admin orgs as boid|iscurrentversion|enable|bsed|bsled. */
    private static List<String> orgs(JSONObject out, long... boIds) {
        // Filters on boid, not id, so an org's older and pending versions come along with it, in
        // the store's order.
        return RunFiles.changed(out, "haos_adminorgdetail").stream().map(row -> (JSONObject) row)
            .filter(row -> java.util.Arrays.stream(boIds).anyMatch(id -> id == row.getLongValue("boid")))
            .map(row -> String.join("|", row.getString("boid"), row.getString("iscurrentversion"), row.getString("enable"),
                row.getString("bsed"), row.getString("bsled"))).collect(Collectors.toList());
    }

    @Test
    void disablesOrgsFromTheListsDate() {
        // Row 0 gives a change reason and row 1 does not; both pass with scene 24.
        JSONObject out = run("disableorg", """
            {"id": 1003, "changescene": 24, "changereason": 31}, {"id": 1004, "changescene": 24}""");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        // The version before ends the day before the list's date.
        assertEquals(List.of("1003|1|0|2024-07-01|2999-12-31", "1003|0|1|2020-01-01|2024-06-30", "1003|0|0|2024-07-01|2999-12-31"),
            orgs(out, 1003));
        // From a later day the org stays enabled until then and the disable waits as a pending version.
        assertEquals(List.of("1004|1|1|2020-01-01|2098-04-30", "1004|0|1|2020-01-01|2098-04-30", "1004|0|0|2098-05-01|2999-12-31"),
            orgs(run("disableorg", "2098-05-01", "{\"id\": 1004, \"changescene\": 24}"), 1004));
    }

    @Test
    void rejectsDisablesThatBreakTheRules() {
        JSONObject out = run("disableorg", """
            {"id": 1002, "changescene": 24}, {"id": 1001, "changescene": 24}, {"id": 1005, "changescene": 24},
            {"id": 1009, "changescene": 24}, {"id": 1010, "changescene": 24}, {"id": 1011, "changescene": 24},
            {"id": 1012, "changescene": 22}, {"id": 1013, "changescene": 24}, {"id": 1014, "changescene": 24}""");
        // Expected in emitted order, not row order, each message matched as a prefix. Rows: 0=1002
        // (enabled child 1003, bill BG-001 moving 1011 under it), 1=1001 (root, enabled children,
        // pending versions 1107 and 1113 under it), 2=1005 (already disabled), 3=1009 (employee
        // 7001), 4=1010 (position), 5=1011 (in bill BG-001), 6=1012 (scene 22 is a parent change
        // scene; starts 2025-01-01), 7=1013 (pending version 1113), 8=1014 (business unit 200 is
        // not in permorgs).
        assertErrors(out, "6:需填写变动类型为“停用组织”的变动场景", "2:组织已停用，不允许再次停用", "6:停用日期必须大于等于生效日期“2025-01-01”",
            "1:根组织不能停用", "3:存在在职人员，不允许停用", "0:存在启用中的下级行政组织“会计部”", "1:存在启用中的下级行政组织",
            "1:行政组织“待停部在未来[2099-01-01]会调整到该组织下", "1:行政组织“法务部在未来[2099-01-01]会调整到该组织下", "4:存在启用中的岗位，不允许停用",
            "0:在途单据[单据编号：BG-001]存在其下级组织，不允许停用", "5:已存在单据[单据编号：BG-001]的上级调整中，不允许再次停用",
            "7:“法务部”有未来“2099-01-01”的待生效数据，需要将未来生效的数据撤销后才可停用", "8:组织体系管理组织不在权限范围内");
    }

    @Test
    void enablesOrgsWithADisabledParentInTheSameBatch() {
        // 1006's parent 1005 is disabled but in the same batch, so all three rows pass.
        JSONObject out = run("enableorg", """
            {"id": 1005, "changescene": 25}, {"id": 1006, "changescene": 25}, {"id": 1015, "changescene": 25}""");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        // The current row turns enabled from 2024-07-01, the old version closes on 2024-06-30, and
        // a new version carries the enabled state.
        assertEquals(List.of("1006|1|1|2024-07-01|2999-12-31", "1006|0|0|2020-01-01|2024-06-30", "1006|0|1|2024-07-01|2999-12-31"),
            orgs(out, 1006));
    }

    @Test
    void rejectsEnablesThatBreakTheRules() {
        JSONObject out = run("enableorg", """
            {"id": 1001, "changescene": 25}, {"id": 1017, "changescene": 25}, {"id": 1008, "changescene": 25},
            {"id": 1016, "changescene": 25}""");
        // Rows: 0=1001 already enabled, 1=1017 starts 2025-01-01 after the date, 2=1008 whose
        // parent 1007 has disabled version 1107 from 2099-01-01 (two messages), 3=1016 shares the
        // Chinese name of enabled 1002 under 1001.
        assertErrors(out, "0:组织已启用，不允许再次启用", "1:启用日期必须大于等于生效日期“2025-01-01”",
            "2:存在未来“2099-01-01”即将停用的上级行政组织“待停部”，不允许启用", "2:上级行政组织将在2099-01-01停用，不允许启用该组织",
            "3:“星辰集团”下已存在zh_CN名称为“财务中心”的行政组织，不允许启用");

        // Without its disabled parent in the batch, a child stays disabled.
        assertErrors(run("enableorg", "{\"id\": 1006, \"changescene\": 25}"), "0:上级行政组织已停用或不存在");
    }

    @Test
    void savesTheSortOfOrgsUnderOneParent() {
        JSONObject out = sort("{\"adminorg\": 1009, \"parentorg\": 1001}, {\"adminorg\": 1002, \"parentorg\": 1001}");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        // The stored sort row keeps the entries in the given order, so 1009 comes first.
        assertTrue(RunFiles.changed(out, "haos_adminorgsort").getJSONObject(0).toJSONString()
            .contains("[{\"adminorg\":1009,\"parentorg\":1001,"));
    }

    @Test
    void rejectsSortsOfTheRootAndAcrossParents() {
        // Entries under parents 1001 and 1002 are rejected together.
        assertErrors(sort("{\"adminorg\": 1002, \"parentorg\": 1001}, {\"adminorg\": 1003, \"parentorg\": 1002}"),
            "0:只能对同一上级组织下的行政组织进行排序");
        // 1001 is the root, seeded with parent 0.
        assertErrors(sort("{\"adminorg\": 1001}"), "0:不能对根组织进行排序");
    }
}
