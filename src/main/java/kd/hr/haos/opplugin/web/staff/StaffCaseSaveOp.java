/*
 * Save operation for cases that gives new records an id before validation and then registers
 * StaffCaseSaveValidator.
 */
package kd.hr.haos.opplugin.web.staff;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.haos.business.util.ConcurrentIdCreator;
import kd.hr.haos.opplugin.web.staff.validate.StaffCaseSaveValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * @description 事由保存服务
 **/
public final class StaffCaseSaveOp extends HRDataBaseOp {

    private ConcurrentIdCreator idCreator  = new ConcurrentIdCreator();

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            long id = dataEntity.getLong("id");
            // A zero id marks a record not yet stored. Setting its id from this plugin's creator
            // before the validator is added means validation already sees the final id.
            if (id == 0L) {
                dataEntity.set("id", idCreator.getId());
            }
        }
        args.addValidator(new StaffCaseSaveValidator());
    }

}
