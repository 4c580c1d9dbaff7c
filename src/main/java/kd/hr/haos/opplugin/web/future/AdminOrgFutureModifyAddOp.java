/*
 * Fast-save of a new administrative organization in future-modify mode. It flags the operation
 * option as coming from a future modification. It keeps the parent's validators and adds a bsed
 * validator. Saving is then handed to the future-modify add batch service instead of the parent's
 * service.
 */
package kd.hr.haos.opplugin.web.future;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.hr.haos.business.domain.org.abs.IBatchOrgOpService;
import kd.hr.haos.business.domain.org.service.future.BatchAdminOrgFutureModifyAddOpService;
import kd.hr.haos.opplugin.web.adminorg.validate.future.modify.AdminOrgFutureModifiyBsedValidator;
import kd.hr.haos.opplugin.web.orgfast.AdminOrgFastSaveOp;

/**
 * @Description 未来行政组织修改-行政组织新增
 */
public final class AdminOrgFutureModifyAddOp extends AdminOrgFastSaveOp {

    @Override
    public void initialize(InitOperationArgs e) {
        super.initialize(e);
        // The flag is set after super.initialize, so it goes into the option the parent has
        // already prepared; the value is the string "true".
        this.operateOption.setVariableValue("OP_FROM_FUTURE_MODIFY", "true");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        // Added after the inherited validators, so it runs in addition to them rather than
        // replacing them.
        args.addValidator(new AdminOrgFutureModifiyBsedValidator());
    }

    @Override
    protected IBatchOrgOpService initBatchOrgOpService(DynamicObject[] data, OperateOption operateOption) {
        // A new service is built on each call from the data and from the option that carries the
        // future-modify flag.
        return new BatchAdminOrgFutureModifyAddOpService(data, operateOption);
    }


}
