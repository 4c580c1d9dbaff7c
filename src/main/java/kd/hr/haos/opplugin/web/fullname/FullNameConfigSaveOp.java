/*
 * Save operation for the administrative-organization full-name configuration; it keeps the base
 * validators and adds FullNameConfigSaveValidator, which fails the save while its distributed lock
 * is held.
 */
package kd.hr.haos.opplugin.web.fullname;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.haos.opplugin.web.fullname.validate.FullNameConfigSaveValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * @Description 行政组织全称配置保存，验证锁
 */
public final class FullNameConfigSaveOp extends HRDataBaseOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new FullNameConfigSaveValidator());
    }
}
