/*
 * The history-model entities of the admin org.
 */
package kd.hr.haos.business.domain.adminorg.util;

/**
 * 行政组织历史模型实体
 */
public enum AdminOrgHisDynKey {

    ADMIN_ORG_KEY("haos_adminorgdetail");

    private final String dynKey;

    AdminOrgHisDynKey(String dynKey) {
        this.dynKey = dynKey;
    }

    public String getDynKey() {
        return dynKey;
    }
}
