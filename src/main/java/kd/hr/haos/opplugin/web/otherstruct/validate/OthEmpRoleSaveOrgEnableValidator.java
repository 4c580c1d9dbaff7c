/*
 * Rejects saving an employee-role assignment whose owning org is disabled, reading each entity's
 * adminorg enable flag on its own without any query.
 */
package kd.hr.haos.opplugin.web.otherstruct.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.haos.common.constants.otherstruct.OthStructConstants;
import kd.hr.hbp.business.bizrule.validate.validator.AbstractHRBizRuleBaseValidator;

/**
 * 任职信息保存组织启用校验器
 */
public class OthEmpRoleSaveOrgEnableValidator extends AbstractHRBizRuleBaseValidator
		implements OthStructConstants {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject dynamicObject = dataEntity.getDataEntity();
			DynamicObject adminOrg = dynamicObject.getDynamicObject("adminorg");
			// A false flag adds one error for that entity only; the other entities in the batch
			// are still checked.
			boolean enable = "1".equals(adminOrg.getString("enable"));
			if (!enable) {
				addErrorMessage(dataEntity, ResManager.loadKDString("所属组织已停用，无法添加成员。",
						"OthEmpRoleSaveOrgEnableValidator_1", "hrmp-haos-opplugin", new Object[] {}));
			}
		}
	}
}
