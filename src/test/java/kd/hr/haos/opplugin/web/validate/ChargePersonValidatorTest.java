/*
 * Saves department heads on the data of ChargePersonSaveOpTest and checks the date, overlap and
 * posting rules. Each call builds a whole request from that data, the save operation and the rest
 * given.
 */
package kd.hr.haos.opplugin.web.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.haos.opplugin.web.ChargePersonSaveOpTest;
import kd.hr.haos.opplugin.web.RunFiles;

class ChargePersonValidatorTest {

    private static List<String> errors(String rest) {
        return RunFiles.errors(RunFiles.run("{" + ChargePersonSaveOpTest.DATA + "\"operation\": \"save\", " + rest + "}"));
    }

    @Test
    void rejectsEarlyDatesAndOverlapsWithEffectiveRecords() {
        // Row 0's date falls before both the org's earliest date and 李四's hire date, so it gets
        // two errors. Row 1 overlaps a stored effective head record of relation 502. Rows 2 and 3
        // pass.
        assertEquals(List.of("0:生效日期应晚于或等于行政组织的最早生效日期“2020-01-01”。", "0:生效日期应晚于或等于“李四”入职日期“2022-05-01”。",
            "1:李四已为该部门负责人，无需重复添加。"), errors("""
            "rows": [ {"adminorg": 100, "mulemployee": [504], "effdt": "2019-12-31", "leffdt": "2020-01-01", "changesource": 1010},
                      {"adminorg": 100, "mulemployee": [502], "effdt": "2024-01-01", "leffdt": "2999-12-31", "changesource": 1010},
                      {"adminorg": 100, "mulemployee": [502], "effdt": "2022-06-01", "leffdt": "2023-01-01", "changesource": 1010},
                      {"adminorg": 100, "mulemployee": [501], "effdt": "2021-03-01", "leffdt": "2999-12-31", "changesource": 1010} ]"""));
        // The same overlap with a record that is no longer effective passes.
        String ended = ChargePersonSaveOpTest.DATA.replace("\"leffdt\": \"2999-12-31\", \"datastatus\": \"1\"",
            "\"leffdt\": \"2999-12-31\", \"datastatus\": \"2\"");
        assertEquals(List.of(), RunFiles.errors(RunFiles.run("{" + ended + """
            "operation": "save",
            "rows": [ {"adminorg": 100, "mulemployee": [502], "effdt": "2024-01-01", "leffdt": "2999-12-31", "changesource": 1010} ] }""")));
    }

    @Test
    void rejectsAHeadPostedOutsideTheOrgUnlessTheOrgAllowsIt() {
        // Org 200 is 市场部, and relation 502 (李四) is not posted there.
        String rows = """
            "rows": [ {"adminorg": 200, "mulemployee": [503, 502], "effdt": "2023-06-01", "leffdt": "2999-12-31", "changesource": 1010} ]""";
        assertEquals(List.of("0:人员[E012/李四]没有任职在行政组织[市场部]上，无法设置为该组织的部门负责人;"), errors(rows));
        // The choosechargeperson flag keyed "1" leaves the error in place, while the flag keyed
        // "2" below lifts it.
        assertEquals(List.of("0:人员[E012/李四]没有任职在行政组织[市场部]上，无法设置为该组织的部门负责人;"),
            errors("\"params\": {\"choosechargeperson\": {\"1\": true}}, " + rows));
        assertEquals(List.of(), errors("\"params\": {\"choosechargeperson\": {\"2\": true}}, " + rows));
    }
}
