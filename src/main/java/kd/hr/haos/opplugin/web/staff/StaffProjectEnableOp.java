/*
 * Enable operation for plans (方案) whose only work is registering StaffProjectEnableValidator.
 */
package kd.hr.haos.opplugin.web.staff;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.haos.opplugin.web.staff.validate.StaffProjectEnableValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * @description 方案状态启用
 **/
public final class StaffProjectEnableOp extends HRDataBaseOp {

	@Override
	public void onAddValidators(AddValidatorsEventArgs event) {
		event.addValidator(new StaffProjectEnableValidator());
	}

}
