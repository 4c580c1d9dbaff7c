/*
 * Enable operation for cases: it has the framework load the employee, empposorgrel, bsed and bsled
 * fields onto each record, so that StaffCaseEnableValidator, its only validator, can read them.
 */
package kd.hr.haos.opplugin.web.staff;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.haos.opplugin.web.staff.validate.StaffCaseEnableValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * @description 事由状态启用
 **/
public final class StaffCaseEnableOp extends HRDataBaseOp {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {
		args.getFieldKeys().add("employee");
		args.getFieldKeys().add("empposorgrel");
		args.getFieldKeys().add("bsed");
		args.getFieldKeys().add("bsled");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		args.addValidator(new StaffCaseEnableValidator());
	}

}
