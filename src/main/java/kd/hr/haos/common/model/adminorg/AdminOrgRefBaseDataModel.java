/*
 * A base data field of the admin org: its name, key and entity, whether its base data is
 * controlled by org, and the base data ids that each org may use.
 */
package kd.hr.haos.common.model.adminorg;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 行政组织引用的基础资料模型
 */
public class AdminOrgRefBaseDataModel {

    private String name;
    private String field;
    private String entity;
    private boolean ctrl;
    private final Map<Long, Set<Long>> orgBaseDataIdMap = new HashMap<>(16);

    public void setName(String name) {
        this.name = name;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public boolean isCtrl() {
        return ctrl;
    }

    public void setCtrl(boolean ctrl) {
        this.ctrl = ctrl;
    }

    public Map<Long, Set<Long>> getOrgBaseDataIdMap() {
        return orgBaseDataIdMap;
    }
}
