/*
 * Tests the save of collaboration relation types: a name may not repeat under an org team type
 * that a type already holds, whether against a stored type or an earlier row of the same batch,
 * and in either of the languages given.
 */
package kd.hr.haos.opplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class TeamcoopreltypeOpTest {

    /**
     * A fragment without braces: tests wrap it in braces and end it with rows. Type 501 is stored
     * under 1010 with a name in both languages.
     */
    private static final String DATA = """
        "languages": ["zh_CN", "en"],
        "data": {
          "haos_orgteamtype": [ {"id": 1010, "name": "行政组织"}, {"id": 1020, "name": "项目团队"} ],
          "haos_coopreltype": [ {"id": 501, "name": {"zh_CN": "业务指导", "en": "Guidance"}, "orgteamtype": [1010]} ]
        },
        "entity": "haos_coopreltype", "operation": "save",
        """;

    @Test
    void savesTypesWithDistinctNames() {
        JSONObject out = RunFiles.run("{" + DATA + """
            "rows": [ {"number": "CR002", "name": "财务协作", "orgteamtype": [1010, 1020]},
                      {"number": "CR003", "name": "项目支持", "orgteamtype": [1010]} ] }""");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        // Three is the stored type 501 plus both new rows.
        assertEquals(3, RunFiles.changed(out, "haos_coopreltype").size());
    }

    @Test
    void rejectsANameRepeatedUnderASharedOrgTeamType() {
        // Row 0 clashes with 501's English name under 1010; row 1 shares 501's Chinese name but
        // only under 1020; row 2 repeats row 1 under 1020, so only the later row fails.
        JSONObject out = RunFiles.run("{" + DATA + """
            "rows": [ {"name": {"zh_CN": "项目支持", "en": "Guidance"}, "orgteamtype": [1010]},
                      {"name": "业务指导", "orgteamtype": [1020]},
                      {"name": "业务指导", "orgteamtype": [1020]} ] }""");
        List<String> errors = RunFiles.errors(out);
        assertEquals(List.of("0:组织分类“行政组织”下已存在名称为“Guidance”的协作关系类型，请修改。",
            "2:组织分类“项目团队”下已存在名称为“业务指导”的协作关系类型，请修改。"), errors);
        // The name of the stored type under another org team type passes.
        assertEquals(2, RunFiles.changed(out, "haos_coopreltype").size());
    }
}
