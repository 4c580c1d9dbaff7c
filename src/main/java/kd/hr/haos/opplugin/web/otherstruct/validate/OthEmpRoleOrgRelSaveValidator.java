/*
 * Rejects saving an employee-role assignment when the same employee already holds the same role in
 * the same org in another stored record. Existing assignments for all orgs in the batch are
 * fetched in one query, and the records being saved are excluded by id. Each remaining row becomes
 * an org_empnumber_role key, which the per-entity loop tests.
 */
package kd.hr.haos.opplugin.web.otherstruct.validate;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.haos.business.domain.otherstruct.service.OtherRoleEmpService;
import kd.hr.haos.common.constants.otherstruct.OthStructConstants;
import kd.hr.hbp.business.bizrule.validate.validator.AbstractHRBizRuleBaseValidator;

public class OthEmpRoleOrgRelSaveValidator extends AbstractHRBizRuleBaseValidator implements OthStructConstants {

	private static final Log LOG = LogFactory.getLog(OthEmpRoleOrgRelSaveValidator.class);

	@Override
	public void validate() {
		LOG.info("OthEmpRoleOrgRelSaveValidator begin validate");
		ExtendedDataEntity[] dataEntities = getDataEntities();
		// 当前所有的组织id集合
		List<Long> orgIdList =
				Arrays.stream(dataEntities).map(t -> t.getDataEntity().getLong("adminorg.id"))
						.collect(Collectors.toList());
		// Ids of the records being saved are removed from the stored rows so that re-saving an
		// existing record is not reported as a duplicate of itself.
		Set<Long> idSet =
				Arrays.stream(dataEntities).map(t -> t.getDataEntity().getLong("id"))
						.collect(Collectors.toSet());
		OtherRoleEmpService otherRoleEmpService = new OtherRoleEmpService();
		DynamicObjectCollection allRel =
				otherRoleEmpService.queryEmpRoleByAdminOrg(
						"id,adminorg.id,employee.empnumber,otherrole.id", orgIdList);
		// Keys join the org id, employee number and role id with underscores; org 100, employee
		// E01 and role 5 give "100_E01_5". Matching therefore goes by employee number, not
		// employee id.
		Set<String> storedKeys =
				allRel.stream().filter(t -> !idSet.contains(t.getLong("id")))
						.map(t -> t.getString("adminorg.id") + "_" + t.getString("employee.empnumber") + "_"
								+ t.getString("otherrole.id"))
						.collect(Collectors.toSet());
		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			String orgId = dataEntity.getString("adminorg.id");
			String empNumber = dataEntity.getString("employee.empnumber");
			String roleId = dataEntity.getString("otherrole.id");
			// Built exactly like the stored keys so the set lookup compares like with like; only
			// stored rows are in the set, so the check is against saved data.
			String key = orgId + "_" + empNumber + "_" + roleId;
			if (storedKeys.contains(key)) {
				addErrorMessage(extendedDataEntity, ResManager.loadKDString("“%s”在“%s”担任“%s”已存在，请修改", "OthEmpRoleOrgRelSaveValidator_1",
						"hrmp-haos-opplugin", new Object[] {dataEntity.getString("employee.name"),
								dataEntity.getString("adminorg.name"),  dataEntity.getString("otherrole.name") }));
			}
		}
	}
}
