/*
 * Takes a pending future structure change into effect. It marks the option with
 * OP_FROM_FUTURE_EFFECT and hands the batch to the future change-effect service.
 */
package kd.hr.haos.opplugin.web.future.effect;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.hr.haos.business.domain.org.abs.IBatchOrgOpService;
import kd.hr.haos.business.domain.org.service.future.BatchAdminOrgFutureChangeEffectOpService;
import kd.hr.haos.opplugin.web.orgfast.AbsOrgBaseOp;

public final class AdminOrgFutureChangeEffectOp extends AbsOrgBaseOp {


    @Override
    public void initialize(InitOperationArgs e) {
        super.initialize(e);
        // Set after super.initialize; since onAddValidators is not overridden, the validators of
        // AbsOrgBaseOp still apply here.
        this.operateOption.setVariableValue("OP_FROM_FUTURE_EFFECT", "true");
    }

    @Override
    protected IBatchOrgOpService initBatchOrgOpService(DynamicObject[] data, OperateOption operateOption) {
        return new BatchAdminOrgFutureChangeEffectOpService(data, operateOption);
    }

}
