/*
 * Registers StructProConfigValidator as the only validator for the struct project config save
 * operation.
 */
package kd.hr.haos.opplugin.web.structproject;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.haos.opplugin.web.structproject.validator.StructProConfigValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public final class StructProConfigSaveOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new StructProConfigValidator());
    }
}
