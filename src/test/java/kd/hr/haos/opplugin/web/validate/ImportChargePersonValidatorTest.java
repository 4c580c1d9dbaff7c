/*
 * Runs new imports of department heads, where a row names an employee and optionally a position
 * and a posting department rather than a relation. The import validator must match each row to
 * exactly one relation (empposorgrel) within the user's permitted orgs. Its errors come first,
 * followed by those of ChargePersonValidator for matched rows. ChargePersonSaveOpTest.added reads
 * which relations were stored as heads.
 */
package kd.hr.haos.opplugin.web.validate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.hr.haos.opplugin.web.ChargePersonSaveOpTest;
import kd.hr.haos.opplugin.web.RunFiles;

class ImportChargePersonValidatorTest {

    /**
     * Every run is a new import ("importtype" "new"). The caller supplies rows, permitted orgs and
     * parameters.
     */
    private static JSONObject run(String rest) {
        return RunFiles.run("{" + ChargePersonSaveOpTest.DATA + "\"operation\": \"save\", \"option\": {\"importtype\": \"new\"}, " + rest + "}");
    }

    @Test
    void matchesEachRowToOneRelationInItsOrg() {
        // Row 0 is ambiguous because employee 12 holds several posts in org 100. Row 1 names a
        // post he does not hold. Row 3's employee has no post in the org. Row 4's org is outside
        // the permitted orgs [1, 100]. Row 5 has a future date and repeats row 2's org and
        // employee. Row 6 matches relation 502.
        JSONObject out = run("""
            "permorgs": [1, 100],
            "rows": [ {"adminorg": 100, "employee": 12, "effdt": "2023-06-01"},
                      {"adminorg": 100, "employee": 12, "position": 703, "effdt": "2023-06-01"},
                      {"adminorg": 100, "employee": 12, "position": 701, "effdt": "2023-06-01"},
                      {"adminorg": 100, "employee": 13, "effdt": "2023-06-01"},
                      {"adminorg": 200, "employee": 13, "effdt": "2023-06-01"},
                      {"adminorg": 100, "employee": 12, "position": 701, "effdt": "2999-01-01"},
                      {"adminorg": 100, "employee": 12, "position": 702, "effdt": "2023-06-01"} ]""");
        assertEquals(List.of("0:人员[E012/李四]在本部门有多个任职，请填写其任岗岗位/职位;",
            "1:人员[E012/李四]未在本部门任岗[专员]，请重新填写任岗岗位/职位;",
            "3:人员[E013/王五]没有任职在行政组织[研发部]上，无法设置为该组织的部门负责人;",
            "4:行政组织不在用户权限范围内，请修改;", "4:人员“E013/王五”任职部门不在用户权限内，您无权设置该员工为部门负责人。",
            "5:生效日期不能晚于当前日期;", "5:行政组织、负责人的组合值重复，请至少修改一项；",
            // ChargePersonValidator then finds the stored head 801 of relation 502.
            "6:李四已为该部门负责人，无需重复添加。"), RunFiles.errors(out));
        // Row 2 is the only row without an error, so relation 504 is the one it matched and the
        // only head stored.
        assertEquals(List.of(504L), ChargePersonSaveOpTest.added(out).stream().map(row -> row.getLong("empposorgrel")).toList());
    }

    @Test
    void looksInOtherOrgsWhenTheOrgAllowsOuterHeads() {
        // With choosechargeperson set, the match also looks at posts outside org 200. Row 1 is
        // then ambiguous across departments. Row 2 fixes the department at 100 and the position at
        // 702. Row 3 names a post that does not exist in 市场部.
        JSONObject out = run("""
            "params": {"choosechargeperson": true}, "permorgs": [1, 2, 100, 200],
            "rows": [ {"adminorg": 200, "employee": 11, "effdt": "2023-06-01"},
                      {"adminorg": 200, "employee": 12, "effdt": "2023-06-01"},
                      {"adminorg": 200, "employee": 12, "depadminorg": 100, "position": 702, "effdt": "2023-06-01"},
                      {"adminorg": 200, "employee": 12, "depadminorg": 200, "position": 702, "effdt": "2023-06-01"} ]""");
        assertEquals(List.of("1:人员[E012/李四]有多个任职，请填写其任职部门以及任岗岗位/职位;",
            "3:人员[E012/李四]未在部门[市场部]任岗[架构师]，请重新填写;",
            // Row 0 matched relation 501, whose stored head record 802 ChargePersonValidator finds.
            "0:张三已为该部门负责人，无需重复添加。"), RunFiles.errors(out));
        // Only row 2's relation 502 is stored.
        assertEquals(List.of(502L), ChargePersonSaveOpTest.added(out).stream().map(row -> row.getLong("empposorgrel")).toList());
        // A user without the relation's org gets no match.
        out = run("""
            "params": {"choosechargeperson": true}, "permorgs": [2, 200],
            "rows": [ {"adminorg": 200, "employee": 11, "effdt": "2023-06-01"} ]""");
        assertEquals(List.of("0:人员“E011/张三”任职部门不在用户权限内，您无权设置该员工为部门负责人。"), RunFiles.errors(out));
    }
}
