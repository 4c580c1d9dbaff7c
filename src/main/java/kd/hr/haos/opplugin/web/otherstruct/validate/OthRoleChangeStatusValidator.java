/*
 * Rejects changing a role whose business status is the string "2", reporting that the role has
 * become invalid; each entity is checked on its own.
 */
package kd.hr.haos.opplugin.web.otherstruct.validate;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.haos.common.constants.otherstruct.OthStructConstants;
import kd.hr.hbp.business.bizrule.validate.validator.AbstractHRBizRuleBaseValidator;

/**
 * 变更角色-状态校验
 *
 */
public class OthRoleChangeStatusValidator extends AbstractHRBizRuleBaseValidator implements OthStructConstants {

	private final static Log log = LogFactory.getLog(OthRoleChangeStatusValidator.class);

	/**
	 * Adding businessstatus to the prepared properties makes the framework load that field so
	 * validate can read it.
	 */
	@Override
	public Set<String> preparePropertys() {
		Set<String> strings = super.preparePropertys();
		strings.add("businessstatus");
		return strings;
	}

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		log.info("OthRoleChangeStatusValidator begin validate");
		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			String status = dataEntity.getString("businessstatus");
			// Only the exact value "2" is rejected; every other status passes.
			if (StringUtils.equals(status, BUSINESS_STATUS_INVALID)) {
				this.addErrorMessage(extendedDataEntity,
						ResManager.loadKDString("角色已失效，无法修改", "OthRoleChangeStatusValidator_1", "hrmp-haos-opplugin",
								new Object[0]));
			}
		}
	}
}
