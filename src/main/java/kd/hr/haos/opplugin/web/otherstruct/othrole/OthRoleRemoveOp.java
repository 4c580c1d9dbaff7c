/*
 * Voids roles by setting status "2" and an end date of now on each entity, which the operation
 * then saves.
 */
package kd.hr.haos.opplugin.web.otherstruct.othrole;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.haos.common.constants.otherstruct.OthStructConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * 作废
 */
public final class OthRoleRemoveOp extends HRDataBaseOp implements OthStructConstants {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Ensures these fields are loaded on the entities, so the values set below are part of
        // what gets saved.
        e.getFieldKeys().add("businessstatus");
        e.getFieldKeys().add("startdate");
        e.getFieldKeys().add("enddate");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();

        for (DynamicObject role : dataEntities) {
            role.set("businessstatus", BUSINESS_STATUS_INVALID);
            role.set("enddate", HRDateTimeUtils.getNowDate());
        }
    }
}
