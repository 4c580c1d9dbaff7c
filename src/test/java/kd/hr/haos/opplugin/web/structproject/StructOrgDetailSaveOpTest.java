/*
 * Places organisations into a structure project through save on haos_structorgdetail and checks
 * the resulting tree. The tree is read back as "org|parent|long number|start date" strings by
 * StructRunFiles.structs. The option key OP_STRUCT_PROJECT_ID_KEY chooses the project: 2001 is the
 * enabled one and 2002 the pending one, as the error "只有待启用的架构允许更换根组织" and the root replacement
 * cases show. Extra "data" appended after the option replaces or adds stored records for a single
 * run. Import runs add "importtag_of_datasource" and expect more row checks.
 */
package kd.hr.haos.opplugin.web.structproject;

import static kd.hr.haos.opplugin.web.RunFiles.assertErrors;
import static kd.hr.haos.opplugin.web.RunFiles.changed;
import static kd.hr.haos.opplugin.web.StructRunFiles.run;
import static kd.hr.haos.opplugin.web.StructRunFiles.structs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.hr.haos.opplugin.web.RunFiles;

class StructOrgDetailSaveOpTest {

    /**
     * The option is passed bare, so a caller can append further keys after it with a leading
     * comma, as the second run of the first test does.
     */
    private static final String ENABLED = "\"option\": {\"OP_STRUCT_PROJECT_ID_KEY\": \"2001\"}";

    @Test
    void placesOrgsAndANewVirtualOrgInAnEnabledProject() {
        // Rows 0 and 1 move 1003 and 1004 under 1001. Row 2 has boid 0 and isvirtualorg true, so
        // it is a new virtual org placed under 1002, with org 100 as its managing org.
        JSONObject out = run("haos_structorgdetail", "save", ENABLED, """
            {"id": 1003, "struct_org_parent_org": 1001, "bsed": "2024-06-01"},
            {"id": 1004, "struct_org_parent_org": 1001, "bsed": "2024-06-01"},
            {"id": 6001, "boid": 0, "number": "V61", "name": "虚拟六一", "isvirtualorg": true, "org": 100,
             "struct_org_parent_org": 1002, "bsed": "2024-06-01"}""");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        // The enabled project's structure changes from its own effective date on.
        assertEquals(List.of("1001|null|G01|2024-01-01", "1002|1001|G01!F01|2024-01-01", "1004|1001|G01!F0101|2024-01-01",
            "5001|1002|G01!F01!V01|2024-01-01", "5002|5001|G01!F01!V01!V02|2024-01-01", "1003|1001|G01!F02|2024-01-01",
            "6001|1002|G01!F01!V61|2024-01-01"), structs(out, 2001));
        // The new virtual org became an admin org through the virtual org save, and a struct org detail record.
        assertEquals(List.of("6001|V61|true|1002"), changed(out, "haos_adminorgdetail", "id", "number", "isvirtualorg",
            "parentorg").stream().filter(s -> s.startsWith("6001|")).toList());
        assertEquals(List.of("V61|6001"), changed(out, "haos_virtualorg", "number", "orgid"));
        // The new record was saved with boid 0 and comes back with boid equal to its own id 6001.
        assertTrue(changed(out, "haos_structorgdetail", "id", "boid").contains("6001|6001"));
        assertTrue(RunFiles.changed(out, "haos_structure").isEmpty());

        // The project's virtual root kept under its parent gets a new version, and the batch goes on.
        out = run("haos_structorgdetail", "save", ENABLED + """
            , "data": {"haos_structure": [ {"id": 2001, "number": "P01", "effdt": "2024-01-01", "enable": "1", "rootorg": 5001} ]}""", """
            {"id": 5001, "name": "虚拟一组甲", "struct_org_parent_org": 1002, "bsed": "2024-06-01"},
            {"id": 1003, "struct_org_parent_org": 1001, "bsed": "2024-06-01"}""");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        // A record of 5001 that is not the current version ("0") carries the new name.
        assertTrue(changed(out, "haos_structorgdetail", "boid", "name", "iscurrentversion").contains("5001|虚拟一组甲|0"));
        // Index 5 of project 2001's tree is still 1003 under 1001, with the same long number as in
        // the first run.
        assertEquals("1003|1001|G01!F02|2024-01-01", structs(out, 2001).get(5));
    }

    @Test
    void setsAndReplacesTheRootOfAPendingProject() {
        // Project 2002 is pending, so an org saved without a parent becomes its root.
        String pending = "\"option\": {\"OP_STRUCT_PROJECT_ID_KEY\": \"2002\"}";
        JSONObject out = run("haos_structorgdetail", "save", pending, """
            {"id": 1001, "bsed": "2024-06-01"}, {"id": 1002, "struct_org_parent_org": 1001, "bsed": "2024-06-01"}""");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        // For the pending project the start dates follow the rows' bsed (2024-06-01), unlike the
        // enabled project above.
        assertEquals(List.of("1001|null|G01|2024-06-01", "1002|1001|G01!F01|2024-06-01"), structs(out, 2002));
        // Index 1 of the changed haos_structure rows is project 2002, with root 1001 and root type
        // 1.
        assertEquals("2002|1001|1", changed(out, "haos_structure", "id", "rootorg", "roottype").get(1));

        // A new root takes the place of the former one, whose children come under it.
        out = run("haos_structorgdetail", "save", pending + """
            , "data": {"haos_adminorgstruct": [
              {"structproject": 2002, "adminorg": 1001, "structlongnumber": "G01", "startdate": "2024-06-01", "enddate": "2999-12-31"},
              {"structproject": 2002, "adminorg": 1002, "parentorg": 1001, "structlongnumber": "G01!F01", "startdate": "2024-06-01",
               "enddate": "2999-12-31"}]}""", """
            {"id": 1003, "bsed": "2024-06-01"}""");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        // 1001 drops out of the tree. 1002 now hangs under 1003, and its long number is rebuilt
        // from the new root's number: F02!F01.
        assertEquals(List.of("1002|1003|F02!F01|2024-06-01", "1003|null|F02|2024-06-01"), structs(out, 2002));
        assertEquals("2002|1003|1", changed(out, "haos_structure", "id", "rootorg", "roottype").get(1));

        // A later version of a placed org, saved without a parent, leaves the project's root and structure as they are.
        out = run("haos_structorgdetail", "save", pending + """
            , "data": {"haos_adminorgstruct": [
              {"structproject": 2002, "adminorg": 1001, "structlongnumber": "G01", "startdate": "2024-06-01", "enddate": "2999-12-31"},
              {"structproject": 2002, "adminorg": 1002, "parentorg": 1001, "structlongnumber": "G01!F01", "startdate": "2024-06-01",
               "enddate": "2999-12-31"}],
              "haos_structorgdetail": [ {"id": 1102, "boid": 1002, "number": "F01", "name": "财务中心", "parentorg": 1001,
               "iscurrentversion": "0", "datastatus": "1", "org": 100, "bsed": "2025-01-01"} ]}""", """
            {"id": 1102, "bsed": "2025-01-01"}""");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        assertTrue(RunFiles.changed(out, "haos_adminorgstruct").isEmpty(), out.toJSONString());
        assertTrue(RunFiles.changed(out, "haos_structure").isEmpty());
    }

    @Test
    void rejectsRowsOutsideTheStructRules() {
        // Row 0 saves 1002 without a parent, which would make it a root in the enabled project.
        // Row 1 places 5003, which the error shows is not a virtual org of this project. Row 2
        // puts 1004 under 1003, which is not on project 2001's tree.
        JSONObject out = run("haos_structorgdetail", "save", ENABLED, """
            {"id": 1002, "bsed": "2024-06-01"},
            {"id": 5003, "struct_org_parent_org": 1001, "bsed": "2024-06-01"},
            {"id": 1004, "struct_org_parent_org": 1003, "bsed": "2024-06-01"}""");
        assertErrors(out, "2:“会计部”的上级组织“人力中心”不在当前架构方案的结构树上", "0:只有待启用的架构允许更换根组织。",
            "1:“虚拟三组”不是当前架构方案内的虚拟组织");
    }

    @Test
    void checksImportedRows() {
        // Bill BG-9 has status B and an entry with number V09. Row 1 takes that number for a new
        // virtual org.
        JSONObject out = run("haos_structorgdetail", "save", """
            "option": {"OP_STRUCT_PROJECT_ID_KEY": "2001", "importtag_of_datasource": "true"},
            "data": {"homs_orgchgbill": [ {"id": 9001, "billno": "BG-9", "billstatus": "B",
              "entryentity": [ {"changescene": 1010, "number": "V09"} ]} ]}""", """
            {"id": 1003, "number": "F02", "name": "人力中心", "parentorg": 1002, "struct_org_parent_org": 1002, "bsed": "2024-06-01"},
            {"id": 6002, "boid": 0, "number": "V09", "name": "虚拟九", "isvirtualorg": true, "parentorg": 1001,
             "struct_org_parent_org": 1001, "bsed": "2024-06-01"},
            {"id": 6003, "boid": 0, "name": "虚拟十", "isvirtualorg": true, "parentorg": 1003, "struct_org_parent_org": 1003,
             "bsed": "2024-06-01"},
            {"id": 1001, "number": "G01", "name": "星辰集团", "parentorg": 1002, "struct_org_parent_org": 1002, "bsed": "2024-06-01"},
            {"id": 1004, "number": "F0101", "name": "会计部", "isvirtualorg": true, "parentorg": 1001, "struct_org_parent_org": 1001,
             "bsed": "2024-06-01"},
            {"id": 6004, "number": "X01", "name": "无此组织", "parentorg": 1001, "struct_org_parent_org": 1001, "bsed": "2024-06-01"}""");
        // Each message is tied to its row. Row 2 has no number and a parent (1003) that is off the
        // tree. Row 3 gives root 1001 a parent from its own subtree, so it gets two errors. Row 4
        // marks the existing org 1004 as virtual. Row 5 names an org that does not exist.
        assertErrors(out, "1:组织编码已存在在途组织调整单据“BG-9”中", "2:如果您需要新增虚拟组织，请填写“行政组织编码”",
            "2:上级组织“F02/人力中心”不存在", "3:根组织不允许调整上级", "3:不能设置自己或自己的下级组织为上级组织",
            "4:不能将已有行政组织设置为虚拟组织", "5:行政组织不存在，若您需新增虚拟组织");
        // Row 0 passes on the import. 1003 lands under 1002 with long number G01!F01!F02 and the
        // project's start date.
        assertEquals(List.of("1003|1002|G01!F01!F02|2024-01-01"), structs(out, 2001).stream()
            .filter(s -> s.startsWith("1003|")).toList());

        // A new virtual org whose managing org is disabled.
        out = run("haos_structorgdetail", "save", """
            "option": {"OP_STRUCT_PROJECT_ID_KEY": "2001", "importtag_of_datasource": "true"},
            "data": {"bos_org": [ {"id": 101, "number": "BU02", "name": "停用本部", "enable": "0"} ]}""", """
            {"id": 6005, "boid": 0, "number": "V65", "name": "虚拟六五", "isvirtualorg": true, "org": 101, "parentorg": 1002,
             "struct_org_parent_org": 1002, "bsed": "2024-06-01"}""");
        assertErrors(out, "0:组织体系管理组织被禁用");
    }
}
