/*
 * Rejects saving an employee-role assignment when the chosen role belongs to a different org than
 * the assignment, comparing ids from the loaded objects without a query.
 */
package kd.hr.haos.opplugin.web.otherstruct.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.haos.common.constants.otherstruct.OthStructConstants;

/**
 * 任职信息保存-角色组织校验器
 */
public class OthEmpRoleSaveRoleOrgValidator extends AbstractValidator
		implements OthStructConstants {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject empRole = dataEntity.getDataEntity();
			// The role carries its own adminorg reference; the assignment passes only when that id
			// equals its own adminorg id, so a role of org 10 on an assignment for org 12 fails.
			long roleAdminOrgId = empRole.getDynamicObject("otherrole").getLong("adminorg.id");
			if (empRole.getLong("adminorg.id") != roleAdminOrgId) {
				addErrorMessage(dataEntity,
						ResManager.loadKDString("所属组织不存在当前角色", "OthEmpRoleSaveRoleOrgValidator_1",
								"hrmp-haos-opplugin", new Object[] {}));
			}
		}
	}

}
