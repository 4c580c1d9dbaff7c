/*
 * Save operation for staffing plans that registers the shared name check StaffCommonNameValidator
 * first and then StaffProjectSaveValidator.
 */
package kd.hr.haos.opplugin.web.staff;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.haos.opplugin.web.staff.validate.StaffCommonNameValidator;
import kd.hr.haos.opplugin.web.staff.validate.StaffProjectSaveValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * @description 编制方案保存
 **/
public final class StaffProjectSaveOp extends HRDataBaseOp {

	@Override
	public void onAddValidators(AddValidatorsEventArgs event) {
		event.addValidator(new StaffCommonNameValidator());
		event.addValidator(new StaffProjectSaveValidator());
	}

}
