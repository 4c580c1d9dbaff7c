/*
 * Rejects adding a role whose number already belongs to a role template of the same structure
 * type. The structure type comes from the first entity's org, and one query fetches templates for
 * all numbers in the batch. Every entity sharing a returned number gets an error.
 */
package kd.hr.haos.opplugin.web.otherstruct.validate;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.haos.business.domain.otherstruct.service.OtherRoleEmpService;
import kd.hr.haos.common.constants.otherstruct.OthStructConstants;

/**
 * 角色变更-存在相同的角色编码校验器
 */
public class OthRoleChangeNewExistenceTplValidator extends AbstractValidator
		implements OthStructConstants {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		// 取到组织架构id
		long otcId = dataEntities[0].getDataEntity().getDynamicObject("adminorg").getLong("otclassify.id");
		OtherRoleEmpService otherRoleEmpService = new OtherRoleEmpService();
		// Only number is requested because the match below compares numbers alone, with no source
		// template check; template R01 flags every entity numbered R01.
		DynamicObject[] roleTpls =
				otherRoleEmpService.queryRoleTplByNumbers("number",
						Arrays.stream(dataEntities).map(t -> t.getDataEntity().getString("number"))
								.collect(Collectors.toList()), otcId);


		if (roleTpls != null) {
			for (DynamicObject roleTpl : roleTpls) {
				String number = roleTpl.getString("number");
				Set<ExtendedDataEntity> ext = Arrays.stream(dataEntities)
						.filter(t -> t.getDataEntity().getString("number").equals(number))
						.collect(Collectors.toSet());
				if (!ext.isEmpty()) {
					for (ExtendedDataEntity extendedDataEntity : ext) {
						addErrorMessage(extendedDataEntity,
								ResManager.loadKDString("已存在编码相同的角色，无法重复新增",
										"OthRoleChangeNewExistenceTplValidator_1", "hrmp-haos-opplugin",
										new Object[] {}));
					}
				}
			}
		}

	}
}
