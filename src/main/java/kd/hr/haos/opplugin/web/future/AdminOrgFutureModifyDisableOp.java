/*
 * Disable operation in future-modify mode. It sets the future-modify flag and registers no
 * validators at all. It reuses the future-modify change service, the same one as the change and
 * enable operations.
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
 * @Description 未来行政组织修改-禁用
 */
public final class AdminOrgFutureModifyDisableOp extends AbsOrgBaseOp {

    @Override
    public void initialize(InitOperationArgs e) {
        super.initialize(e);
        this.operateOption.setVariableValue("OP_FROM_FUTURE_MODIFY", "true");
    }

    /**
     * Empty body with no super call, so none of the validators AbsOrgBaseOp would add are
     * registered for this operation.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {

    }

    @Override
    protected IBatchOrgOpService initBatchOrgOpService(DynamicObject[] data, OperateOption operateOption) {
        // Returns the change service, not a disable-specific one, built from the data and the
        // flagged option.
        return new BatchAdminOrgFutureModifyChangeOpService(data, operateOption);
    }

}
