/*
 * Parent-change operation in future-modify mode: it sets the future-modify flag on the option and
 * routes the batch to the future-modify change service. Its validators are inherited unchanged.
 */
package kd.hr.haos.opplugin.web.future;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.hr.haos.business.domain.org.abs.IBatchOrgOpService;
import kd.hr.haos.business.domain.org.service.future.BatchAdminOrgFutureModifyChangeOpService;
import kd.hr.haos.opplugin.web.orgfast.AdminOrgFastParentChangeOp;

/**
 * @Description 未来行政组织修改-结构调整
 */
public final class AdminOrgFutureModifyChangeOp extends AdminOrgFastParentChangeOp {

    @Override
    public void initialize(InitOperationArgs e) {
        super.initialize(e);
        // Set after super.initialize so the parent's initialization runs first and the flag lands
        // on the resulting option.
        this.operateOption.setVariableValue("OP_FROM_FUTURE_MODIFY", "true");
    }

    @Override
    protected IBatchOrgOpService initBatchOrgOpService(DynamicObject[] data, OperateOption operateOption) {
        // Same service class that the disable and enable future-modify operations also return.
        return new BatchAdminOrgFutureModifyChangeOpService(data, operateOption);
    }

}
