/*
 * Runs import saves of change scenes against two preset scenes (1030, 1110) and one custom scene
 * (3001) and checks that an update import may change only some fields. The same rows run as an
 * update, as a new import, and as a save without any option, and only the first is checked.
 */
package kd.hr.haos.opplugin.web.validate;

import static kd.hr.haos.opplugin.web.RunFiles.assertErrors;
import static kd.hr.haos.opplugin.web.StructRunFiles.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class ChangeSceneImportValidatorTest {

    /**
     * The block ends with a comma, so an option can be appended. Trimming at the last comma gives
     * the same data with no option.
     */
    private static final String SCENES = """
        "data": {"haos_changescene": [
          {"id": 1030, "number": "CS03", "name": "信息变更", "orgchangetype": 1010, "createorg": 100, "ctrlstrategy": "5", "issyspreset": true},
          {"id": 1110, "number": "CS11", "name": "组织修订", "orgchangetype": 1010, "createorg": 100, "ctrlstrategy": "5", "issyspreset": true},
          {"id": 3001, "number": "CS31", "name": "自定义", "orgchangetype": 1010, "createorg": 100, "ctrlstrategy": "5"} ]},
        """;

    @Test
    void keepsPresetFieldsOnAnImportUpdate() {
        // Row 0 renumbers preset 1030. Rows 1 and 2 change the name and org of 1110, which may
        // change only its reason and description. Row 3 changes the control strategy of the custom
        // scene. Rows 4 and 5 make changes that are allowed.
        String rows = """
            {"id": 1030, "number": "CS03X"}, {"id": 1110, "name": "组织修订（新）"}, {"id": 1110, "createorg": 200},
            {"id": 3001, "ctrlstrategy": "2", "number": "CS31X"}, {"id": 1030, "name": "信息变更（新）"},
            {"id": 1110, "changereason": [9001]}""";
        JSONObject out = run("haos_changescene", "save", SCENES + "\"option\": {\"importtype\": \"update\"}", rows);
        assertErrors(out, "0:系统预置数据只能修改“名称”、“变动原因”和“描述”。", "1:组织修订只能变动原因、描述",
            "2:组织修订只能变动原因、描述", "3:控制策略不可修改。");
        // A new import, or a save by hand, is not checked.
        out = run("haos_changescene", "save", SCENES + "\"option\": {\"importtype\": \"new\"}", rows);
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        // Cutting at the last comma drops the trailing comma and leaves no "option" key, which
        // acts as a save by hand.
        out = run("haos_changescene", "save", SCENES.substring(0, SCENES.lastIndexOf(',')), rows);
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
    }
}
