/*
 * Tests that saving full-name configs is refused while the save lock named after the first row's
 * id is held. The run file lists the held locks, and then every row of the batch fails with the
 * same message and nothing is saved.
 */
package kd.hr.haos.opplugin.web.fullname;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.hr.haos.opplugin.web.RunFiles;

class FullNameConfigSaveOpTest {

    /**
     * Row 0 is stored config 301 and row 1 is new (id 0); %s takes the names of the held locks.
     */
    private static final String RUN = """
        {"data": {"haos_orgfullnameconfig": [ {"id": 301} ]},
         "entity": "haos_orgfullnameconfig", "operation": "save",
         "rows": [ {"id": 301}, {"id": 0} ], "locks": [%s] }""";

    @Test
    void savesWhileTheLockIsFree() {
        // A lock for 302, an id no row has, does not block the save.
        JSONObject out = RunFiles.run(RUN.formatted("\"orgfullname_config_save_lock_302\""));
        assertTrue(out.getBooleanValue("success"), out.toJSONString());
        assertEquals(2, RunFiles.changed(out, "haos_orgfullnameconfig").size());
    }

    @Test
    void rejectsEveryRowWhileTheFirstRowsLockIsHeld() {
        JSONObject out = RunFiles.run(RUN.formatted("\"orgfullname_config_save_lock_301\""));
        assertFalse(out.getBooleanValue("success"));
        assertEquals(List.of("0:行政组织全称数据还未生成完毕，请稍后再试。", "1:行政组织全称数据还未生成完毕，请稍后再试。"),
            RunFiles.errors(out));
        assertTrue(RunFiles.changed(out, "haos_orgfullnameconfig").isEmpty());
    }
}
