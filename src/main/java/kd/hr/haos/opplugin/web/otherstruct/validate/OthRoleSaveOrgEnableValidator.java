/*
 * Rejects each row whose organization is not enabled. It reads the flag from the organization
 * already loaded on the row, with no extra query.
 */
package kd.hr.haos.opplugin.web.otherstruct.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.haos.common.constants.otherstruct.OthStructConstants;
import kd.hr.hbp.business.bizrule.validate.validator.AbstractHRBizRuleBaseValidator;

/**
 * 新增角色，判断组织是否启用。
 */
public class OthRoleSaveOrgEnableValidator extends AbstractHRBizRuleBaseValidator implements OthStructConstants {

    @Override
    public void validate() {
       ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObject adminOrg = dynamicObject.getDynamicObject("adminorg");
            // Rows are judged independently, so one disabled organization fails only the rows that
            // reference it.
            boolean enable = "1".equals(adminOrg.getString("enable"));
            if (!enable) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("所属组织已停用，无法导入。",
                        "OthRoleSaveOrgEnableValidator_1",
                        "hrmp-haos-opplugin"));
            }
        }
    }
}
