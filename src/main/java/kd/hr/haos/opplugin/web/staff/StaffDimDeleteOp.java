/*
 * Delete operation for dimensions: it loads the iscombdim flag onto each record and registers
 * StaffDimDeleteValidator, which can then tell combined dimensions from single ones.
 */
package kd.hr.haos.opplugin.web.staff;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.haos.opplugin.web.staff.validate.StaffDimDeleteValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * @description 维度删除服务
 **/
public final class StaffDimDeleteOp extends HRDataBaseOp {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {
		args.getFieldKeys().add("iscombdim");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		args.addValidator(new StaffDimDeleteValidator());
	}

}
