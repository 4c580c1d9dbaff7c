/*
 * Saves virtual org details, struct permissions and struct configs through StructRunFiles and
 * checks the changed records and error strings. A virtual org detail save writes a new version
 * and, when the parent changes, moves the org's subtree in the project's tree. Struct permissions
 * depend on the user's permitted projects, on the project having a root, and on the
 * "creatorhaspermission" parameter. Struct configs allow one per entity type and no repeated field
 * within one.
 */
package kd.hr.haos.opplugin.web.structproject;

import static kd.hr.haos.opplugin.web.RunFiles.assertErrors;
import static kd.hr.haos.opplugin.web.RunFiles.changed;
import static kd.hr.haos.opplugin.web.StructRunFiles.run;
import static kd.hr.haos.opplugin.web.StructRunFiles.structs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.hr.haos.opplugin.web.RunFiles;

class StructProjectOpTest {

    /**
     * Virtual org detail saves are dated on the run day, not on the rows' bsed, so the
     * expectations are built from this value.
     */
    private static final String TODAY = LocalDate.now().toString();

    @Test
    void savesAVirtualOrgDetailAsANewVersionAndMovesItsSubtree() {
        // 5001 starts under 1002 (G01!F01!V01, with 5002 under it) and is saved under 1001.
        JSONObject out = run("haos_virtualorgdetail", "save", "", """
            {"id": 5001, "boid": 5001, "number": "V01", "name": "虚拟一组甲", "structproject": 2001, "struct_parent_org": 1001,
             "bsed": "2024-06-01"}""");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        // Entries 3 and 4 of the tree are 5001 and its child 5002. Both get long numbers under G01
        // and start today.
        assertEquals(List.of("5001|1001|G01!V01|" + TODAY, "5002|5001|G01!V01!V02|" + TODAY), structs(out, 2001).subList(3, 5));
        assertEquals(List.of("5001|1|虚拟一组甲|1001|" + TODAY), changed(out, "haos_adminorgdetail", "id", "iscurrentversion",
            "name", "parentorg", "bsed").stream().filter(s -> s.startsWith("5001|")).toList());

        // With the parent kept, only the new version is saved.
        out = run("haos_virtualorgdetail", "save", "", """
            {"id": 5001, "boid": 5001, "number": "V01A", "name": "虚拟一组", "structproject": 2001, "struct_parent_org": 1002,
             "bsed": "2024-06-01"}""");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        assertTrue(RunFiles.changed(out, "haos_adminorgstruct").isEmpty());
        // Several changed detail rows can give the same string, so distinct collapses them before
        // the comparison.
        assertEquals(List.of("V01A|1002|" + TODAY + "|C"), changed(out, "haos_adminorgdetail", "number", "parentorg", "bsed",
            "status").stream().filter(s -> s.startsWith("V01A")).distinct().toList());

        // An org not yet in the project, its parent kept.
        out = run("haos_virtualorgdetail", "save", "", """
            {"id": 5003, "boid": 5003, "number": "V03", "name": "虚拟三组甲", "structproject": 2001, "struct_parent_org": 1001,
             "bsed": "2024-06-01"}""");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        assertTrue(changed(out, "haos_adminorgdetail", "boid", "name", "bsed").contains("5003|虚拟三组甲|" + TODAY));

        // A parent whose long number only starts with the org's own (V010 for V01) is not below it.
        out = run("haos_virtualorgdetail", "save", """
            "data": {"haos_adminorgstruct": [ {"structproject": 2001, "adminorg": 5003, "parentorg": 1002,
              "structlongnumber": "G01!F01!V010", "startdate": "2024-01-01", "enddate": "2999-12-31"} ]}""", """
            {"id": 5001, "boid": 5001, "number": "V01", "name": "虚拟一组", "structproject": 2001, "struct_parent_org": 5003,
             "bsed": "2024-06-01"}""");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        assertTrue(structs(out, 2001).contains("5001|5003|G01!F01!V010!V01|" + TODAY), out.toJSONString());
    }

    @Test
    void rejectsVirtualOrgDetailsOutsideTheRules() {
        // The name contains "!". F01 is the number of another org. bsed 2023-12-01 falls before
        // the org joined the project on 2024-01-01. 5002 lies under 5001, so it cannot be its
        // parent.
        JSONObject out = run("haos_virtualorgdetail", "save", "", """
            {"id": 5001, "boid": 5001, "number": "F01", "name": "虚拟!组", "structproject": 2001, "struct_parent_org": 5002,
             "bsed": "2023-12-01"}""");
        assertErrors(out, "0:组织“zh_CN”名称“虚拟!组”名称不允许有特殊的分隔符(! _ \\)字符", "0:有相同组织编码存在，请修改。",
            "0:生效日期应晚于或等于组织“F01”/“虚拟!组”首次加入该架构的日期“2024-01-01”", "0:不能选择自己或自己的下级组织为上级组织");
        // A number of an org outside the project, or of a new org in an in-flight bill.
        String bill = """
            "data": {"homs_orgchgbill": [ {"id": 9001, "billno": "BG-9", "billstatus": "D",
              "entryentity": [ {"changescene": 1010, "number": "V09"} ]} ]}""";
        out = run("haos_virtualorgdetail", "save", bill, """
            {"id": 5001, "boid": 5001, "number": "F02", "name": "虚拟一组", "structproject": 2001, "struct_parent_org": 5001,
             "bsed": "2024-06-01"}""");
        assertErrors(out, "0:有相同组织编码存在", "0:不能选择自己或自己的下级组织为上级组织");
        out = run("haos_virtualorgdetail", "save", bill, """
            {"id": 5001, "boid": 5001, "number": "V09", "name": "虚拟一组", "structproject": 2001, "struct_parent_org": 1002,
             "bsed": "2024-06-01"}""");
        assertErrors(out, "0:组织编码已存在在途组织调整单据“BG-9”中");
    }

    @Test
    void savesStructPermissionsOfProjectsWithARoot() {
        // User 2 may maintain project 2001, which has a root, so the permission save passes.
        JSONObject out = run("haos_structure", "permsave", "\"user\": 2, \"permstructs\": [2001]", "{\"id\": 2001}");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());

        // No permission on the first project; no root in the pending one.
        out = run("haos_structure", "permsave", "\"user\": 2, \"permstructs\": [2002]", "{\"id\": 2001}, {\"id\": 2002}");
        assertErrors(out, "0:您没有架构方案“ P01 ”架构维护权限", "1:架构方案“ P02 ”没有根组织");
        // With no permitted projects, pending project 2002 fails both on not being enabled and on
        // having no root.
        out = run("haos_structure", "permsave", "\"user\": 2, \"permstructs\": []", "{\"id\": 2002}");
        assertErrors(out, "0:架构未启用。请先启用架构并分配该架构的权限再进行维护。", "0:架构方案“ P02 ”没有根组织");
        // The creator passes while the parameter gives creators the permission.
        out = run("haos_structure", "permsave", "\"permstructs\": [], \"params\": {\"creatorhaspermission\": true}", "{\"id\": 2001}");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
    }

    @Test
    void savesStructConfigsOnePerEntityType() {
        // Stored config 7001 covers entity type 8001 and has one entry.
        String stored = "\"data\": {\"haos_structconfig\": [ {\"id\": 7001, \"entitytype\": 8001, \"entryentity\": [ {\"propkey\": \"a\"} ]} ]}";
        // Row 0 updates 7001 itself, so entity type 8001 is not a repeat. Row 1 adds a config for
        // a new type.
        JSONObject out = run("haos_structconfig", "save", stored, """
            {"id": 7001, "entitytype": 8001, "entryentity": [ {"propkey": "a"}, {"propkey": "b"} ]},
            {"entitytype": 8002, "entryentity": [ {"propkey": "a"} ]}""");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        // Each changed config maps to "entity type|entry count": 8001 now has two entries and 8002
        // one.
        assertEquals(List.of("8001|2", "8002|1"), RunFiles.changed(out, "haos_structconfig").stream().map(row -> ((JSONObject) row)
            .getString("entitytype") + "|" + ((JSONObject) row).getJSONArray("entryentity").size()).toList());

        // Row 0 is a new config for 8001, which 7001 already covers. Row 1 repeats "a", and the
        // message names the field once.
        out = run("haos_structconfig", "save", stored, """
            {"entitytype": 8001, "entryentity": [ {"propkey": "x"} ]},
            {"entitytype": 8003, "entryentity": [ {"propkey": "a"}, {"propkey": "b"}, {"propkey": "a"} ]}""");
        assertErrors(out, "0:实体“8001”已存在架构配置信息", "1:存在重复的字段“a”");
    }
}
