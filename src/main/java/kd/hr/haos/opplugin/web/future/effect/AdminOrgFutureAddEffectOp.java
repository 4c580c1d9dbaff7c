/*
 * Takes a pending future-added administrative organization into effect. It marks the option with
 * OP_FROM_FUTURE_EFFECT and hands the batch to the future add-effect service.
 */
package kd.hr.haos.opplugin.web.future.effect;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.hr.haos.business.domain.org.abs.IBatchOrgOpService;
import kd.hr.haos.business.domain.org.service.future.BatchAdminOrgFutureAddEffectOpService;
import kd.hr.haos.opplugin.web.orgfast.AbsOrgBaseOp;

public final class AdminOrgFutureAddEffectOp extends AbsOrgBaseOp {


    @Override
    public void initialize(InitOperationArgs e) {
        super.initialize(e);
        // The effect flag is distinct from OP_FROM_FUTURE_MODIFY, and validators are inherited
        // from AbsOrgBaseOp because onAddValidators is not overridden.
        this.operateOption.setVariableValue("OP_FROM_FUTURE_EFFECT", "true");
    }


    @Override
    protected IBatchOrgOpService initBatchOrgOpService(DynamicObject[] data, OperateOption operateOption) {
        return new BatchAdminOrgFutureAddEffectOpService(data, operateOption);
    }

}
