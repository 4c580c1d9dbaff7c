/*
 * Blocks disabling a structure type while it still has an enabled org at level 1. All type ids in
 * the batch go into one org query, and rows are kept only when level is 1 and enable reads the
 * string "1". The kept rows are grouped by structure type id for the per-entity lookup.
 */
package kd.hr.haos.opplugin.web.otherstruct.structtype.validate;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.haos.business.domain.otherstruct.service.OtherAdminOrgService;
import kd.hr.hbp.business.bizrule.validate.validator.AbstractHRBizRuleBaseValidator;

/**
 * 禁用结构类型校验器
 */
public class StructTypeDisableValidator extends AbstractHRBizRuleBaseValidator {

	private static final Log LOG = LogFactory.getLog(StructTypeDisableValidator.class);

	@Override
	public void validate() {
		LOG.info("StructTypeDisableValidator begin validate");
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		// 当前所有的其他组织架构id集合
		Set<Long> structTypeIds =
				Arrays.stream(dataEntities).filter(item -> item.getDataEntity() != null)
						.map(item -> item.getDataEntity().getLong("id")).collect(
								Collectors.toSet());
		OtherAdminOrgService otherAdminOrgService = new OtherAdminOrgService();
		 // 存在 启用 和 行政组织级别的组织的架构
        DynamicObjectCollection othAdminOrgCollection =
                otherAdminOrgService.getOtherAdminOrgDataCollection(structTypeIds,
                        "id,number,enable,otclassify.id,level,iscurrentversion");
        // Enable is compared as the string "1", so a row with level 1 but enable "0" is dropped
        // and does not block the type.
        Map<Long, List<DynamicObject>> othAdminOrgMap =
                othAdminOrgCollection.stream().filter(item -> 1 == item.getInt("level") && "1".equals(item.getString("enable")))
                        .collect(Collectors.groupingBy(item -> item.getLong("otclassify.id")));
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject data = dataEntity.getDataEntity();
			long id = data.getLong("id");
			List<DynamicObject> othAdminOrgList = othAdminOrgMap.get(id);
			// A type absent from the map has no qualifying org and passes without an error.
			if (othAdminOrgList == null || othAdminOrgList.isEmpty()) {
				continue;
			}
			// One error per entity, however many enabled level-1 orgs matched that type.
			addErrorMessage(dataEntity,
					ResManager.loadKDString("架构下存在启用的组织，不允许禁用。", "StructTypeDisableValidator_1",
							"hrmp-haos-opplugin", new Object[0]));
		}
	}
}
