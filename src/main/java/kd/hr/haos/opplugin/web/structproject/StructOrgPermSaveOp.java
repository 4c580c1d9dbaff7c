/*
 * Registers, for the struct org permission save, the enable field to load and two validators: the
 * permission check and the no-root-node check.
 */
package kd.hr.haos.opplugin.web.structproject;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.haos.opplugin.web.structproject.validator.OtherStructProjectNoRootnodeValidator;
import kd.hr.haos.opplugin.web.structproject.validator.OtherStructProjectPermValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * 任职组织权限设置保存操作插件
 */
public final class StructOrgPermSaveOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds enable to the fields loaded for the operation, so the data entities carry it when
        // validation runs.
        e.getFieldKeys().add("enable");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Both validators are registered on every save, with the permission validator added first.
        e.addValidator(new OtherStructProjectPermValidator());
        e.addValidator(new OtherStructProjectNoRootnodeValidator());
    }


}
