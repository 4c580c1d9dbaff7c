/*
 * Base of the admin-org operations that hand their rows to a batch service. The platform's own save
 * is cancelled in beginOperationTransaction and the rows go to the service that the subclass gives.
 * It registers the checks that taking a pending version into effect needs: the parent must be in
 * effect and a disabled org may keep no enabled child. The admin-org rule validators that an
 * operation adds share one OrgValidateContext preloaded from the operation's rows.
 */
package kd.hr.haos.opplugin.web.orgfast;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.haos.business.domain.org.abs.IBatchOrgOpService;
import kd.hr.haos.opplugin.web.adminorg.common.OrgValidateContext;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgAbstractBizRuleValidator;
import kd.hr.haos.opplugin.web.adminorg.validate.future.effect.AdminOrgFutureParentValidator;
import kd.hr.haos.opplugin.web.adminorg.validate.future.effect.AdminOrgFutureSubDisableValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * 行政组织批量操作插件基类
 */
public abstract class AbsOrgBaseOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        addValidators(args, new AdminOrgFutureParentValidator(), new AdminOrgFutureSubDisableValidator());
    }

    /**
     * 添加校验器，行政组织业务规则校验器共用一个按本次数据预加载的校验上下文
     */
    protected void addValidators(AddValidatorsEventArgs args, AbstractValidator... validators) {
        OrgValidateContext orgValidateContext = new OrgValidateContext(args.getDataEntities());
        for (AbstractValidator validator : validators) {
            if (validator instanceof AdminOrgAbstractBizRuleValidator) {
                ((AdminOrgAbstractBizRuleValidator) validator).setOrgValidateContext(orgValidateContext);
            }
            args.addValidator(validator);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        args.setCancelOperation(true);
        initBatchOrgOpService(args.getDataEntities(), this.operateOption).execute();
    }

    protected abstract IBatchOrgOpService initBatchOrgOpService(DynamicObject[] data, OperateOption operateOption);
}
