/*
 * During a role change, rejects a role whose number matches a role template in the same structure
 * type, unless the role was created from that very template. The structure type is taken from the
 * first entity's org. Template rows for all numbers in the batch are fetched in one query, and
 * each template is matched back to entities by number and source template id.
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
public class OthRoleChangeCurrentExistenceTplValidator extends AbstractValidator
		implements OthStructConstants {

	/**
	 * Adding sourcetpl to the prepared properties makes the framework load that field so validate
	 * can read the source template id.
	 */
	@Override
	public Set<String> preparePropertys() {
		Set<String> strings = super.preparePropertys();
		strings.add("sourcetpl");
		return strings;
	}

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		// 取到组织架构id
		long otcId = dataEntities[0].getDataEntity().getDynamicObject("adminorg").getLong("otclassify.id");
		OtherRoleEmpService otherRoleEmpService = new OtherRoleEmpService();
		DynamicObject[] roleTpls =
				otherRoleEmpService.queryRoleTplByNumbers("id,number",
						Arrays.stream(dataEntities).map(t -> t.getDataEntity().getString("number"))
								.collect(Collectors.toList()), otcId);
		if (roleTpls != null) {
			for (DynamicObject roleTpl : roleTpls) {
				String number = roleTpl.getString("number");
				long id = roleTpl.getLong("id");
				// 有模板，同时当前编码和模板id不相同
				Set<ExtendedDataEntity> ext = Arrays.stream(dataEntities)
						.filter(t -> t.getDataEntity().getString("number").equals(number)
								&& t.getDataEntity().getLong("sourcetpl.id") != id)
						.collect(Collectors.toSet());
				if (!ext.isEmpty()) {
					for (ExtendedDataEntity extendedDataEntity : ext) {
						addErrorMessage(extendedDataEntity, ResManager.loadKDString(
								"已存在相同编码的角色，无法变更。如果需要将组织下角色变更为该编码的角色，请操作移除再添加。",
								"OthRoleChangeCurrentExistenceTplValidator_1", "hrmp-haos-opplugin",
								new Object[] {}));
					}
				}
			}
		}

	}
}
