/*
 * Rejects a role change that would give an org two roles with the same number. Stored roles of all
 * orgs in the batch are fetched in one query, and the records being saved are dropped by id. The
 * rest are grouped as org id to a list of role numbers, which the per-entity loop searches.
 */
package kd.hr.haos.opplugin.web.otherstruct.validate;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.haos.business.domain.otherstruct.service.OtherRoleEmpService;
import kd.hr.haos.common.constants.otherstruct.OthStructConstants;

/**
 * 角色变更-存在组织保存校验器
 */
public class OthRoleChangeExistenceOrgValidator extends AbstractValidator
		implements OthStructConstants {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		// 当前所有的组织id集合
		List<Long> adminOrgIds =
				Arrays.stream(dataEntities).map(t -> t.getDataEntity().getLong("adminorg.id"))
						.collect(Collectors.toList());
		// Excluding the saved records' own ids keeps an unchanged role from clashing with its
		// stored copy.
		Set<Long> ids =
				Arrays.stream(dataEntities).map(t -> t.getDataEntity().getLong("id"))
						.collect(Collectors.toSet());
		OtherRoleEmpService otherRoleEmpService = new OtherRoleEmpService();
		DynamicObjectCollection allHaveOthRole =
				otherRoleEmpService.queryRoleByAdminOrg(
						"id,adminorg.id,adminorg.name,number", adminOrgIds);
		// Keys are org ids read as strings, matching the getString lookup in the loop; org 100
		// holding roles R01 and R02 gives "100" -> [R01, R02].
		Map<String, List<String>> numberMapByAdminOrgId =
				allHaveOthRole.stream().filter(t -> !ids.contains(t.getLong("id")))
						.collect(Collectors.groupingBy(data -> data.getString("adminorg.id"),
								Collectors.mapping(data -> data.getString("number"),
										Collectors.toList())));
		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			String adminOrgId = dataEntity.getString("adminorg.id");
			String adminOrgName = dataEntity.getString("adminorg.name");
			String number = dataEntity.getString("number");
			List<String> numbers = numberMapByAdminOrgId.get(adminOrgId);
			// A null list means the org has no other roles, so the entity passes.
			if (null != numbers && numbers.contains(number)) {
				addErrorMessage(extendedDataEntity,
						ResManager.loadKDString("组织“%s”下已存在编码为%s的角色，请修改",
								"OthRoleChangeExistenceOrgValidator_1", "hrmp-haos-opplugin",
								new Object[] {adminOrgName, number }));
			}
		}
	}
}
