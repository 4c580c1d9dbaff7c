/*
 * One org of a staffing rule configuration's entry: the configuration being saved, the org with
 * its structure long number, whether the entry includes the org's subordinates, and the staff
 * record already tied to the org (0 when none).
 */
package kd.hr.haos.business.domain.staff.models;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

/**
 * 编制规则配置分录（按组织拆分）
 */
public class StaffRuleConfigEntryBO {

    private final ExtendedDataEntity ruleConfigDataEntity;
    private final DynamicObject adminOrg;
    private final boolean includeSub;
    private final String structLongNumber;
    private final Long staffId;

    public StaffRuleConfigEntryBO(ExtendedDataEntity ruleConfigDataEntity, DynamicObject adminOrg, boolean includeSub,
                                  String structLongNumber, Long staffId) {
        this.ruleConfigDataEntity = ruleConfigDataEntity;
        this.adminOrg = adminOrg;
        this.includeSub = includeSub;
        this.structLongNumber = structLongNumber;
        this.staffId = staffId;
    }

    public Long getRuleConfigId() {
        return ruleConfigDataEntity.getDataEntity().getLong("id");
    }

    public ExtendedDataEntity getRuleConfigDataEntity() {
        return ruleConfigDataEntity;
    }

    public Long getAdminOrgId() {
        return adminOrg.getLong("id");
    }

    public String getAdminOrgName() {
        return adminOrg.getString("name");
    }

    public boolean getIncludeSub() {
        return includeSub;
    }

    public String getStructLongNumber() {
        return structLongNumber;
    }

    public Long getStaffId() {
        return staffId;
    }
}
