/*
 * Saves, enables and deletes structure projects and checks the project validator's rules. Names
 * must be free, root numbers must not be held by an org or by an in-flight batch change bill, only
 * pending projects ("10") may be enabled, and enabled ones may not be deleted.
 */
package kd.hr.haos.opplugin.web.validate;

import static kd.hr.haos.opplugin.web.RunFiles.assertErrors;
import static kd.hr.haos.opplugin.web.RunFiles.changed;
import static kd.hr.haos.opplugin.web.StructRunFiles.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class StructProjectValidatorTest {

    @Test
    void savesProjectsWithAFreeNameAndRootNumber() {
        // Org 200 is added so that P07 can use another managing org. Bill BG-101 has status B and
        // holds number R09.
        JSONObject out = run("haos_structure", "save", """
            "data": {"bos_org": [ {"id": 200, "number": "BU02", "name": "华南本部", "enable": "1"} ], "homs_orgbatchchgbill": [ {"id": 9101, "billno": "BG-101", "billstatus": "B",
              "entryentity_all": [ {"number": "R09", "name": "新根"} ]} ]}""", """
            {"number": "P03", "name": "项目架构", "org": 100, "enable": "10"},
            {"number": "P04", "name": "虚拟架构", "org": 100, "enable": "10", "roottype": "2", "rootnumber": "V01"},
            {"number": "P05", "name": "虚拟架构二", "org": 100, "enable": "10", "roottype": "2", "rootnumber": "R09"},
            {"id": 2001, "name": "项目架构", "roottype": "2", "rootnumber": "V01", "rootorg": 5001},
            {"number": "P06", "name": "新架构", "org": 100, "enable": "10", "roottype": "2", "rootnumber": "R10"},
            {"number": "P07", "name": "项目架构", "org": 200, "enable": "10"}""");
        // Row 0 repeats the name 项目架构 under org 100. Row 1 takes V01, an existing org number. Row
        // 2 takes R09 from the bill. Row 3 is project 2001 keeping its own name and root, and row
        // 5 uses the same name under org 200; both pass.
        assertErrors(out, "0:P03：名称已存在，请修改。", "1:有相同组织编码存在，请修改;", "2:组织编码已存在在途组织调整单据“BG-101”中");
        assertEquals(List.of("P01|V01", "P02|null", "P06|R10", "P07|null"), changed(out, "haos_structure", "number", "rootnumber"));
    }

    @Test
    void enablesAndDeletesProjectsByTheirState() {
        // Projects 3001 and 3002 are added as pending ("10") for this run only.
        JSONObject out = run("haos_structure", "enable", """
            "data": {"haos_structure": [ {"id": 3001, "number": "P06", "name": "矩阵架构", "org": 100, "enable": "10"},
              {"id": 3002, "number": "P07", "name": "新架构", "org": 100, "enable": "10"} ]}""",
            "{\"id\": 2002}, {\"id\": 3001}, {\"id\": 3002}");
        assertErrors(out, "0:P02：存在相同名称的数据，不能启用。", "1:P06：存在相同名称的数据，不能启用。");
        // The rejected 2002 and 3001 stay "10", while 3002 becomes "1".
        assertEquals(List.of("2001|1", "2002|10", "3001|10", "3002|1"), changed(out, "haos_structure", "id", "enable"));

        // 2001 is enabled, so its deletion is refused.
        out = run("haos_structure", "delete_project", "", "{\"id\": 2001}, {\"id\": 2002}");
        assertErrors(out, "0:P01：数据已被启用，不能删除。");
        assertEquals(List.of("2001"), changed(out, "haos_structure", "id"));
    }
}
