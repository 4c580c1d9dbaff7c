/*
 * Tests role operations on other-structure orgs (save, changenew, changecurrent, importchange,
 * remove) and member saves against the DATA fixture. The org, role and member helpers fill its
 * three %s slots, and run() adds the entity and operation. changed() lists the fixture rows first,
 * so new roles begin at index 4 and new templates at index 2. Roles are tied to templates through
 * sourcetpl, which is why renaming a role can rename its template and the template's other
 * effective roles.
 */
package kd.hr.haos.opplugin.web.otherstruct;

import static kd.hr.haos.opplugin.web.RunFiles.changed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.hr.haos.opplugin.web.RunFiles;

class OthRoleOpTest {

    /** Type 2001; orgs 3001 top, 3002 and 3004 under it, 3003 disabled; templates R01 (4001), R02 (4002);
     * roles 5001 R01 and 5002 R02 in 3001, 5003 R02 in 3002, 5004 ended; 6001 and 6002 members of 5001. */
    private static final String DATA = """
        "user": 1,
        "data": {
          "haos_orgteamtype": [ {"id": 2001, "number": "PT", "name": "项目架构", "enable": "1"} ],
          "haos_otheradminorg": [ %s ],
          "haos_othroletpl": [ {"id": 4001, "number": "R01", "name": "组长", "structtype": 2001, "index": 1},
                               {"id": 4002, "number": "R02", "name": "组员", "structtype": 2001, "index": 2} ],
          "haos_othrole": [ %s ],
          "hrpi_employee": [ {"id": 6001, "empnumber": "E001", "name": "张三"}, {"id": 6002, "empnumber": "E002", "name": "李四"} ],
          "haos_othemprole": [ %s ]
        },
        """.formatted(String.join(",", org(3001, "项目部", 0, "1"), org(3002, "一组", 3001, "1"), org(3003, "二组", 3001, "0"),
            org(3004, "三组", 3001, "1")),
        String.join(",", role(5001, "R01", "组长", 3001, 1, 4001, "1"), role(5002, "R02", "组员", 3001, 2, 4002, "1"),
            role(5003, "R02", "组员", 3002, 1, 4002, "1"), role(5004, "R05", "旧角色", 3002, 2, 4002, "2")),
        String.join(",", member(7001, 3001, 6001, 5001), member(7002, 3001, 6002, 5001)));

    private static String org(long id, String name, long parent, String enable) {
        // Number is "P" plus the id, for example P3002, as the remove error shows.
        return "{\"id\": " + id + ", \"boid\": " + id + ", \"number\": \"P" + id + "\", \"name\": \"" + name + "\", \"otclassify\": 2001, "
            + "\"parentorg\": " + parent + ", \"enable\": \"" + enable + "\", \"iscurrentversion\": \"1\", \"datastatus\": \"1\"}";
    }

    private static String role(long id, String number, String name, long org, int index, long tpl, String status) {
        // The businessstatus "1" marks an effective role and "2" an ended one, as 5004 shows.
        // Every fixture role starts 2024-01-01.
        return "{\"id\": " + id + ", \"number\": \"" + number + "\", \"name\": \"" + name + "\", \"adminorg\": " + org + ", \"index\": "
            + index + ", \"sourcetpl\": " + tpl + ", \"businessstatus\": \"" + status + "\", \"startdate\": \"2024-01-01\"}";
    }

    private static String member(long id, long org, long employee, long role) {
        // Every fixture member is effective.
        return "{\"id\": " + id + ", \"adminorg\": " + org + ", \"employee\": " + employee + ", \"otherrole\": " + role
            + ", \"businessstatus\": \"1\"}";
    }

    private static JSONObject run(String entity, String operation, String rows) {
        return RunFiles.run("{" + DATA + "\"entity\": \"" + entity + "\", \"operation\": \"" + operation + "\", \"rows\": [" + rows + "]}");
    }

    @Test
    void saveMatchesTemplatesAndNumbersRolesPerOrg() {
        // R01 in 3004 reuses template 4001. R03 has no template, so one is created.
        JSONObject out = run("haos_othrole", "save", """
            {"number": "R01", "name": "组长", "adminorg": 3004, "businessstatus": "1"},
            {"number": "R03", "name": "秘书", "adminorg": 3004, "businessstatus": "1"},
            {"number": "R03", "name": "秘书", "adminorg": 3002, "businessstatus": "1"}""");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        List<String> tpls = changed(out, "haos_othroletpl", "id", "number", "index");
        assertEquals(3, tpls.size(), tpls.toString());
        String newTpl = tpls.get(2).split("\\|")[0];
        // The new template takes index 3, after R01 (1) and R02 (2).
        assertEquals(newTpl + "|R03|3", tpls.get(2));
        // Indexes go on per org (3002 holds an effective role with index 1); both R03 roles share one template.
        assertEquals(List.of("3004|R01|1|4001|2999-12-31", "3004|R03|2|" + newTpl + "|2999-12-31", "3002|R03|2|" + newTpl + "|2999-12-31"),
            changed(out, "haos_othrole", "adminorg", "number", "index", "sourcetpl", "enddate").subList(4, 7));
    }

    @Test
    void saveRejectsRepeatedNumbersAndDisabledOrgs() {
        // In order, the rows: R02 already exists in 3001; R01 is renamed 主管, clashing with the
        // stored R01; two R07 rows have different names, so both fail; and org 3003 is disabled.
        JSONObject out = run("haos_othrole", "save", """
            {"number": "R02", "name": "组员", "adminorg": 3001}, {"number": "R01", "name": "主管", "adminorg": 3004},
            {"number": "R07", "name": "甲", "adminorg": 3004}, {"number": "R07", "name": "乙", "adminorg": 3004},
            {"number": "R08", "name": "丙", "adminorg": 3003}""");
        assertEquals(List.of("0:该角色在组织中已存在，请修改", "1:已存在相同编码的角色，无法重复新增", "2:相同的角色编码有不同的名称",
            "3:相同的角色编码有不同的名称", "4:所属组织已停用，无法导入。"), RunFiles.errors(out));
        assertFalse(out.getBooleanValue("success"));
    }

    @Test
    void changeNewEndsTheRoleAndMovesItsMembers() {
        JSONObject out = run("haos_othrole", "changenew", """
            {"id": 5001, "number": "R09", "name": "主管", "startdate": "2099-01-01"}""");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        List<String> roles = changed(out, "haos_othrole", "id", "number", "name", "businessstatus", "startdate", "enddate", "adminorg");
        // The old role ends the day before the new start (2098-12-31) with status 2.
        assertEquals("5001|R01|组长|2|2024-01-01|2098-12-31|3001", roles.get(0));
        String newRole = roles.get(4).split("\\|")[0];
        // The copy is effective in the same org from 2099-01-01, and a new R09 template is added
        // at index 2.
        assertEquals(newRole + "|R09|主管|1|2099-01-01|2999-12-31|3001", roles.get(4));
        assertEquals("R09", changed(out, "haos_othroletpl", "number").get(2));
        // Both members of 5001 are ended and copied onto the new role.
        assertEquals(List.of("5001|6001|2", "5001|6002|2", newRole + "|6001|1", newRole + "|6002|1"),
            changed(out, "haos_othemprole", "otherrole", "employee", "businessstatus"));
    }

    @Test
    void changeNewFailsWholeWhenTheCopiesAreNotSaved() {
        JSONObject out = run("haos_othrole", "changenew", """
            {"id": 5001, "number": "R09", "name": "主管"}, {"id": 5002, "number": "R09", "name": "副主管"}""");
        // Two R09 rows with different names fail, and no role row is written for either.
        assertFalse(out.getBooleanValue("success"));
        assertTrue(out.getString("message").contains("相同的角色编码有不同的名称"), out.toJSONString());
        assertTrue(changed(out, "haos_othrole").isEmpty(), out.toJSONString());
    }

    @Test
    void changeCurrentWritesTheTemplateAndItsOtherEffectiveRoles() {
        JSONObject out = run("haos_othrole", "changecurrent", """
            {"id": 5002, "name": "成员", "description": "组内成员"}""");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        // Renaming 5002 renames template 4002 and 5003, which is effective and also from 4002.
        // 5004 is from 4002 too, but it is ended and keeps its name.
        assertEquals(List.of("5001|组长", "5002|成员", "5003|成员", "5004|旧角色"), changed(out, "haos_othrole", "id", "name"));
        assertEquals(List.of("4001|组长|null", "4002|成员|组内成员"), changed(out, "haos_othroletpl", "id", "name", "description"));
    }

    @Test
    void importChangeRenamesTheTemplate() {
        JSONObject out = run("haos_othrole", "importchange", """
            {"id": 5001, "name": "负责人", "description": "导入"}""");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        // Only template 4001 of role 5001 changes.
        assertEquals(List.of("4001|负责人|导入", "4002|组员|null"), changed(out, "haos_othroletpl", "id", "name", "description"));
    }

    @Test
    void changesRejectTakenNumbersEndedRolesAndSharedTemplates() {
        // 5002 taking R01 clashes with 5001 in the same org, giving two errors, and 5004 has
        // ended.
        assertEquals(List.of("0:已存在编码相同的角色，无法重复新增", "0:组织“项目部”下已存在编码为R01的角色，请修改", "1:角色已失效，无法修改"),
            RunFiles.errors(run("haos_othrole", "changenew", "{\"id\": 5002, \"number\": \"R01\"}, {\"id\": 5004, \"number\": \"R08\"}")));
        List<String> errors = RunFiles.errors(run("haos_othrole", "changecurrent", "{\"id\": 5001, \"number\": \"R02\"}"));
        assertEquals(2, errors.size());
        // Only the start of this message is fixed.
        assertTrue(errors.get(0).startsWith("0:已存在相同编码的角色，无法变更。"), errors.toString());
        assertEquals("0:组织“项目部”下已存在编码为R02的角色，请修改", errors.get(1));
        RunFiles.assertErrors(run("haos_othrole", "changecurrent", "{\"id\": 5003, \"sourcetpl\": null}"),
            "0:已存在相同编码的角色，无法变更。");
        // 5002's template 4002 is used in orgs 3002 and 3001, so an import cannot change it.
        assertEquals(List.of("0:角色已被添加到组织”“一组“，“项目部““，无法修改，可通过页面进行操作"),
            RunFiles.errors(run("haos_othrole", "importchange", "{\"id\": 5002, \"name\": \"成员\"}")));
    }

    @Test
    void removeEndsRolesWithoutMembers() {
        JSONObject out = run("haos_othrole", "remove", "{\"id\": 5003}, {\"id\": 5001}, {\"id\": 5004}");
        // 5001 still has members 6001 and 6002, and 5004 has already ended. Only 5003 is removed.
        assertEquals(List.of("1:“项目部”-“组长”下还有任职人员，请先移除角色下的人员", "2:“P3002”-“R05”:只能移除生效中的角色"),
            RunFiles.errors(out));
        assertEquals(List.of("5001|1", "5002|1", "5003|2", "5004|2"), changed(out, "haos_othrole", "id", "businessstatus"));
    }

    @Test
    void memberSaveChecksTheOrgTheRoleAndRepeats() {
        // Row 0 is valid. Row 1 repeats stored member 7001. Row 2 uses role 5001, which belongs to
        // 3001, not 3002. Row 3 uses disabled 3003 and role 5003, which belongs to 3002, so it
        // gets two errors.
        JSONObject out = run("haos_othemprole", "save", """
            {"adminorg": 3001, "employee": 6002, "otherrole": 5002, "businessstatus": "1"},
            {"adminorg": 3001, "employee": 6001, "otherrole": 5001, "businessstatus": "1"},
            {"adminorg": 3002, "employee": 6002, "otherrole": 5001, "businessstatus": "1"},
            {"adminorg": 3003, "employee": 6002, "otherrole": 5003, "businessstatus": "1"}""");
        assertEquals(List.of("3:所属组织已停用，无法添加成员。", "2:所属组织不存在当前角色", "3:所属组织不存在当前角色",
            "1:“张三”在“项目部”担任“组长”已存在，请修改"), RunFiles.errors(out));
        // Only row 0 is added to the two stored members.
        assertEquals(List.of("5001|6001", "5001|6002", "5002|6002"), changed(out, "haos_othemprole", "otherrole", "employee"));
    }
}
