/*
 * Tests save and enable on staff cases, each tied to an employee with an effective date bsed and
 * an optional end date bsled. CASES is a template taking the operation and the submitted rows. The
 * expected errors treat ranges that share even one day as overlapping, whether the other case is
 * stored or in the same batch; a missing bsled leaves the range open.
 */
package kd.hr.haos.opplugin.web.staff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.hr.haos.opplugin.web.RunFiles;

class StaffCaseOpTest {

    private static final String CASES = """
        {"data": {"haos_staffcase": [
            {"id": 41, "employee": 1001, "bsed": "2024-01-01", "bsled": "2024-06-30", "enable": "1"},
            {"id": 42, "employee": 1001, "bsed": "2024-09-01", "bsled": "2024-12-31", "status": "B"},
            {"id": 43, "employee": 1002, "bsed": "2024-01-01", "status": "A", "enable": "0"},
            {"id": 44, "employee": 1003, "bsed": "2024-01-01", "bsled": "2024-03-31", "status": "A", "enable": "0"},
            {"id": 45, "employee": 1003, "bsed": "2024-03-31", "status": "A", "enable": "0"} ]},
         "entity": "haos_staffcase", "operation": "%s", "rows": [ %s ] }""";

    @Test
    void savesCasesBesideTheEmployeesOtherCases() {
        // Seven rows: the five stored cases plus two new ones. Case 42 is changed in place, not
        // added.
        JSONObject out = RunFiles.run(CASES.formatted("save", """
            {"employee": 1001, "bsed": "2024-07-01", "bsled": "2024-08-31"},
            {"employee": 1002, "bsed": "2024-03-01"},
            {"id": 42, "bsed": "2024-10-01"}"""));
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        assertEquals(7, RunFiles.changed(out, "haos_staffcase").size());
    }

    @Test
    void rejectsReversedDatesAndOverlaps() {
        // Row 0 starts on 2024-06-30, the last day of case 41. Row 1 opens on 2024-12-31, the last
        // day of 42. Row 2 ends before it starts and also meets the open row 4. Rows 3 and 4 share
        // 2024-04-20.
        JSONObject out = RunFiles.run(CASES.formatted("save", """
            {"employee": 1001, "bsed": "2024-06-30", "bsled": "2024-07-15"},
            {"employee": 1001, "bsed": "2024-12-31"},
            {"employee": 1004, "bsed": "2024-05-01", "bsled": "2024-04-30"},
            {"employee": 1004, "bsed": "2024-04-15", "bsled": "2024-04-20"},
            {"employee": 1004, "bsed": "2024-04-20"}"""));
        String overlap = "当前生效日期范围内存在其他编制个例，不可重复设置。";
        assertEquals(List.of("0:" + overlap, "1:" + overlap, "2:生效日期应早于或等于失效日期。", "2:" + overlap,
            "3:" + overlap, "4:" + overlap), RunFiles.errors(out));
    }

    @Test
    void enablesCasesThatOverlapNoOther() {
        // 44 ends and 45 starts on 2024-03-31, so both are refused, while 43 goes through.
        JSONObject out = RunFiles.run(CASES.formatted("enable", "{\"id\": 43}, {\"id\": 44}, {\"id\": 45}"));
        String overlap = "所选编制个例生效日期范围与其他编制个例重复，不可启用。";
        assertEquals(List.of("1:" + overlap, "2:" + overlap), RunFiles.errors(out));
        // Index 2 of the changed cases is 43, now enabled.
        assertEquals("1", RunFiles.changed(out, "haos_staffcase").getJSONObject(2).getString("enable"));
        // Moving 44 to employee 1001 with an open range from 2024-06-01 meets 41 and 42.
        out = RunFiles.run(CASES.formatted("enable", "{\"id\": 44, \"bsed\": \"2024-06-01\", \"bsled\": null, \"employee\": 1001}"));
        assertEquals(List.of("0:" + overlap), RunFiles.errors(out));
    }
}
