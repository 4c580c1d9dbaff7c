/*
 * Enable operation in future-modify mode, matching the disable operation. It sets the
 * future-modify flag, registers no validators and reuses the future-modify change service.
 */
package kd.hr.haos.opplugin.web.future;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.hr.haos.business.domain.org.abs.IBatchOrgOpService;
import kd.hr.haos.business.domain.org.service.future.BatchAdminOrgFutureModifyChangeOpService;
import kd.hr.haos.opplugin.web.orgfast.AbsOrgBaseOp;

/**
 * @Description 未来行政组织修改-启用
 */
public final class AdminOrgFutureModifyEnableOp extends AbsOrgBaseOp {

    @Override
    public void initialize(InitOperationArgs e) {
        super.initialize(e);
        this.operateOption.setVariableValue("OP_FROM_FUTURE_MODIFY", "true");
    }

    /**
     * Empty body with no super call, so the inherited validators of AbsOrgBaseOp are not
     * registered for enabling.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {

    }

    @Override
    protected IBatchOrgOpService initBatchOrgOpService(DynamicObject[] data, OperateOption operateOption) {
        // Returns the change service, not an enable-specific one, built from the data and the
        // flagged option.
        return new BatchAdminOrgFutureModifyChangeOpService(data, operateOption);
    }
}
