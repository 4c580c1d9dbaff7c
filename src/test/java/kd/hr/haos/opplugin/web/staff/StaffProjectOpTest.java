/*
 * Runs save and enable on staff projects through RunFiles and checks the rule that a project's
 * name may not repeat within one language. Every run starts from the same stored data: three
 * projects, of which only 22 is disabled, and a staff record that references project 23. Each test
 * fills an operation name and a list of rows into the PROJECTS template. Errors come back as "row
 * index:message" strings, so each expectation names the batch row it belongs to.
 */
package kd.hr.haos.opplugin.web.staff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.hr.haos.opplugin.web.RunFiles;

class StaffProjectOpTest {

    /**
     * The first %s takes the operation and the second takes the row objects. The stored data fit
     * the cases below: project 22 is disabled ("enable" "0"), and staff 31 references project 23
     * through "staffproject".
     */
    private static final String PROJECTS = """
        {"languages": ["zh_CN", "en"],
         "data": {"haos_staffproject": [
            {"id": 21, "number": "P01", "name": {"zh_CN": "年度方案", "en": "Annual"}, "enable": "1"},
            {"id": 22, "number": "P02", "name": {"zh_CN": "季度方案", "en": "Quarterly"}, "enable": "0"},
            {"id": 23, "number": "P03", "name": {"zh_CN": "项目方案", "en": "Project"}, "enable": "1"} ],
          "haos_staff": [ {"id": 31, "number": "S01", "staffproject": 23} ]},
         "entity": "haos_staffproject", "operation": "%s", "rows": [ %s ] }""";

    /**
     * String.formatted fills the placeholders in order, so op must come before rows.
     */
    private static JSONObject run(String op, String rows) {
        return RunFiles.run(PROJECTS.formatted(op, rows));
    }

    @Test
    void savesProjectsWithNamesFreeInEachLanguage() {
        // P04 reuses the Chinese name of disabled project 22. P05 reuses the English name "Annual"
        // while project 21 renames itself to "Annual 2" in the same batch. Row 3 gives a plain
        // string name. The save still succeeds.
        JSONObject out = run("save", """
            {"number": "P04", "name": {"zh_CN": "季度方案", "en": "Monthly"}, "enable": "1"},
            {"number": "P05", "name": {"zh_CN": "月度方案", "en": "Annual"}, "enable": "1"},
            {"id": 21, "name": {"zh_CN": "年度方案", "en": "Annual 2"}},
            {"id": 23, "unitycontrolmode": false, "name": "项目方案"}""");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        assertEquals(5, RunFiles.changed(out, "haos_staffproject").size());
    }

    @Test
    void rejectsRepeatedNamesAndUnityModesOfAReferencedProject() {
        JSONObject out = run("save", """
            {"number": "P04", "name": {"zh_CN": "新方案", "en": "Project"}},
            {"number": "P05", "name": {"zh_CN": "年度方案"}},
            {"number": "P06", "name": {"zh_CN": "其他方案", "en": "Other"}},
            {"number": "P07", "name": {"zh_CN": "另一方案", "en": "Other"}},
            {"id": 23, "unitycontrolmode": true, "unitystaffdimension": true},
            {"id": 22, "unitycontrolmode": true}""");
        // The stored project 23 is in the batch, so the new project 0 claims its name first.
        assertEquals(List.of("3:“en”语言环境下，名称“Other”已存在，请修改。", "4:“en”语言环境下，名称“Project”已存在，请修改。",
            "1:“zh_CN”语言环境下，名称“年度方案”已存在，请修改。",
            "4:编制方案已被引用，不能开启统一控编模式。", "4:编制方案已被引用，不能开启统一编制维度。"), RunFiles.errors(out));
        assertEquals(5, RunFiles.changed(out, "haos_staffproject").size());
    }

    @Test
    void enablesProjectsWhoseNamesNoEnabledProjectHolds() {
        // Project 22's names "季度方案" and "Quarterly" are held by no enabled project, so it can be
        // enabled.
        JSONObject out = run("enable", "{\"id\": 22}");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        // Index 1 of the changed projects is project 22, the second stored entry, which now reads
        // "1".
        assertEquals("1", RunFiles.changed(out, "haos_staffproject").getJSONObject(1).getString("enable"));
        // The replace finds the end of project 22's stored entry, the only one with "enable" "0".
        // It inserts project 24 after it, with the same Chinese name as a plain string. Enabling
        // 22 and 24 together fails only on row 1, under zh_CN, so 22 claims the name first.
        out = RunFiles.run(PROJECTS.formatted("enable", "{\"id\": 22}, {\"id\": 24}")
            .replace("\"enable\": \"0\"}", "\"enable\": \"0\"}, {\"id\": 24, \"number\": \"P09\", \"name\": \"季度方案\"}"));
        assertEquals(List.of("1:“zh_CN”语言环境下，名称“季度方案”已存在，请修改。"), RunFiles.errors(out));
        // The row gives project 22 the English name "Annual", which enabled project 21 holds, so
        // row 0 fails under "en".
        out = run("enable", "{\"id\": 22, \"name\": {\"en\": \"Annual\"}}");
        assertEquals(List.of("0:“en”语言环境下，名称“Annual”已存在，请修改。"), RunFiles.errors(out));
    }
}
