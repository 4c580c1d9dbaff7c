/*
 * Tests save and delete on dynamic dimensions, which are either single dimensions tied to a base
 * data source or combined dimensions made of others. DIMS holds the staff flex 900, its two
 * properties and four stored dimensions on flexdim1 to flexdim4. Its first placeholder either
 * extends the dimension array or, through REFERENCED, adds a detail table; the others take the
 * operation and the rows. In the results, a new dimension takes flexdim5, and a single one gets a
 * flex property whose id is copied into flexprop and its flexpropentryentity.
 */
package kd.hr.haos.opplugin.web.staff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.hr.haos.opplugin.web.RunFiles;

class StaffDimOpTest {

    private static final String DIMS = """
        {"data": {"bos_flex": [ {"id": 900, "formid": "haos_staffflex"} ],
          "bos_flex_property": [ {"id": 950, "flexid": 900, "valuesource": 801}, {"id": 951, "flexid": 900} ],
          "haos_dynamicdimension": [
            {"id": 11, "number": "D01", "name": "项目", "basedata": 801, "flexprop": 950, "staffdimension": "flexdim1"},
            {"id": 12, "number": "D02", "name": "成本中心", "basedata": 802, "flexprop": 951, "staffdimension": "flexdim2"},
            {"id": 13, "number": "C01", "iscombdim": true, "combdim": [11, 12], "staffdimension": "flexdim3"},
            {"id": 14, "number": "D04", "staffdimension": "flexdim4"}%s ]},
         "entity": "haos_dynamicdimension", "operation": "%s", "rows": [ %s ] }""";

    /** Closes the dimensions and adds a detail row referring to a dimension. */
    private static final String REFERENCED = "], \"haos_muldimendetail\": [ {\"id\": 70, \"dimension\": %s}";

    private static JSONObject run(String data, String op, String rows) {
        return RunFiles.run(DIMS.formatted(data, op, rows));
    }

    /**
     * Returns the first changed dimension with that number, and throws NoSuchElementException if
     * none has it.
     */
    private static JSONObject stored(JSONObject out, String number) {
        JSONArray rows = RunFiles.changed(out, "haos_dynamicdimension");
        return rows.stream().map(JSONObject.class::cast).filter(r -> number.equals(r.getString("number"))).findFirst().orElseThrow();
    }

    @Test
    void savesASingleDimensionWithItsFlexProperty() {
        // The name is 32 characters long.
        JSONObject out = run("", "save", """
            {"number": "D05", "name": "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二", "basedata": 805}""");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        JSONObject dim = stored(out, "D05");
        assertEquals("flexdim5", dim.getString("staffdimension"));
        // Index 2 is the first property after the stored 950 and 951. Its number is "HR-" plus
        // D05, its value source is basedata 805, and its name is cut to 30 characters.
        JSONObject prop = RunFiles.changed(out, "bos_flex_property").getJSONObject(2);
        assertEquals(List.of("HR-D05", 805L, 900L, 30), List.of(prop.getString("number"), prop.getLongValue("valuesource"),
            prop.getLongValue("flexid"), prop.getString("name").length()));
        assertEquals(prop.getLongValue("id"), dim.getLongValue("flexprop"));
        // Only the property's name is cut; the dimension keeps its own.
        assertEquals(32, dim.getString("name").length());
        assertEquals(prop.getLongValue("id"), dim.getJSONArray("flexpropentryentity").getJSONObject(0).getLongValue("entryflexprop"));
        // A stored dimension keeps its property, found by its value source.
        out = run("", "save", """
            {"id": 11, "name": "项目维度"}""");
        // Saving the stored 11 adds no property. Its entry points at 950, whose valuesource 801
        // equals 11's basedata.
        assertEquals(2, RunFiles.changed(out, "bos_flex_property").size());
        assertEquals(950, stored(out, "D01").getJSONArray("flexpropentryentity").getJSONObject(0).getLongValue("entryflexprop"));
    }

    @Test
    void savesACombinedDimensionFromItsMembersProperties() {
        // The combination of 11 and 14 gets two entries. The first points at 950, the property of
        // 11.
        JSONObject out = run("", "save", """
            {"number": "C02", "iscombdim": true, "combdim": [11, 14]}""");
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        JSONObject dim = stored(out, "C02");
        assertEquals("flexdim5", dim.getString("staffdimension"));
        assertEquals(950, dim.getJSONArray("flexpropentryentity").getJSONObject(0).getLongValue("entryflexprop"));
        assertEquals(2, dim.getJSONArray("flexpropentryentity").size());
    }

    @Test
    void rejectsBadCombinationsAndAFullKeySet() {
        // A single member is refused. The set [12, 11] equals C01's [11, 12] in another order, so
        // it counts as the same combination.
        assertEquals(List.of("0:组合维度需至少选择两个维度。"), RunFiles.errors(run("", "save", """
            {"number": "C02", "iscombdim": true, "combdim": [11]}""")));
        assertEquals(List.of("0:已存在该组合维度，维度编码为 C01。"), RunFiles.errors(run("", "save", """
            {"number": "C02", "iscombdim": true, "combdim": [12, 11]}""")));
        // Detail row 70 refers to 13, so its members cannot change. Without that reference, the
        // same change succeeds.
        assertEquals(List.of("0:当前数据已被引用，不能修改维度。"), RunFiles.errors(run(REFERENCED.formatted(13), "save",
            "{\"id\": 13, \"combdim\": [11, 14]}")));
        assertTrue(run("", "save", "{\"id\": 13, \"combdim\": [11, 14]}").getBooleanValue("success"));
        // A stored dimension already on flexdim5 leaves no slot for a new one.
        assertEquals(List.of("0:扩展维度数量达到上限，无法新增维度。"), RunFiles.errors(run(
            ", {\"id\": 15, \"staffdimension\": \"flexdim5\"}", "save", "{\"number\": \"D06\", \"basedata\": 806}")));
    }

    @Test
    void checksAndSavesEveryDimensionOfABatch() {
        // The refused C02 takes no slot, so D05 still gets flexdim5 and D06 at index 3 finds none
        // left.
        JSONObject out = run("", "save", """
            {"number": "C02", "iscombdim": true, "combdim": [12, 11]}, {"id": 11, "name": "项目维度"},
            {"number": "D05", "basedata": 805}, {"number": "D06", "basedata": 806}""");
        assertEquals(List.of("0:已存在该组合维度，维度编码为 C01。", "3:扩展维度数量达到上限，无法新增维度。"), RunFiles.errors(out));
        JSONObject dim = stored(out, "D05");
        assertEquals("flexdim5", dim.getString("staffdimension"));
        assertTrue(dim.getLongValue("flexprop") != 0, dim.toJSONString());
        assertEquals(dim.getLongValue("flexprop"), dim.getJSONArray("flexpropentryentity").getJSONObject(0).getLongValue("entryflexprop"));
    }

    @Test
    void cancelsASaveWithNoStaffFlex() {
        // There is no data at all, so there is no haos_staffflex flex; the save is cancelled with
        // that message and no dimension is stored.
        JSONObject out = RunFiles.run("""
            {"entity": "haos_dynamicdimension", "operation": "save", "rows": [ {"number": "D01", "basedata": 801} ] }""");
        assertEquals("保存弹性域属性失败", out.getString("message"));
        assertTrue(RunFiles.changed(out, "haos_dynamicdimension").isEmpty());
    }

    @Test
    void deletesFreeDimensionsOnly() {
        // 11 is a member of C01 and 14 is referred to by detail 70, so both stay. 13, C01 itself,
        // is deleted, leaving D01, D02 and D04.
        JSONObject out = run(REFERENCED.formatted(14), "delete",
            "{\"id\": 11}, {\"id\": 13}, {\"id\": 14}");
        assertEquals(List.of("0:当前维度已被组合维度使用，组合维度编码为 C01，不能删除。", "2:当前数据已被引用，不能删除。"),
            RunFiles.errors(out));
        assertEquals(List.of("D01", "D02", "D04"), RunFiles.changed(out, "haos_dynamicdimension").stream()
            .map(r -> ((JSONObject) r).getString("number")).toList());
    }
}
