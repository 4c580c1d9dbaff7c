/*
 * Adds admin orgs (op save of haos_adminorgdetail) through BatchAdminOrgFastSaveOpService, after
 * the rules for a new org: scene, name, number, parent, dates, structures, cooperation relations,
 * city, base data, permission, root type, import permission and pending versions.
 */
package kd.hr.haos.opplugin.web.orgfast;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.haos.business.domain.org.abs.IBatchOrgOpService;
import kd.hr.haos.business.domain.org.service.BatchAdminOrgFastSaveOpService;
import kd.hr.haos.opplugin.web.adminorg.validate.addnew.AdminOrgNewSceneValidator;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgBsedValidator;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgCityValidator;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgCoopLoopValidator;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgCtrlBaseDataValidator;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgExistFutureValidator;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgFutureParentBsedValidator;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgNameValidator;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgNumberValidator;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgOrgValidator;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgParentDisableValidator;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgParentToBeDisableValidator;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgRootTypeValidator;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgSpecialNameValidator;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgStructBsedValidator;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgStructLoopValidator;
import kd.hr.haos.opplugin.web.adminorg.validate.common.CoopOrgDisableValidator;
import kd.hr.haos.opplugin.web.adminorg.validate.common.CoopRelTypeValidator;
import kd.hr.haos.opplugin.web.adminorg.validate.impo.AdminOrgNoPermValidator;

/**
 * 行政组织快速新增
 */
public class AdminOrgFastSaveOp extends AbsOrgBaseOp {

    /**
     * Overrides the base registration, so the future-effect checks of AbsOrgBaseOp (the parent
     * must be in effect, and a disabled org may keep no enabled child) are not added for a new
     * org; only the list below is.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // Every validator goes through addValidators, so the admin-org rule validators among them
        // share one OrgValidateContext built once from this operation's rows; any validator that
        // is not an AdminOrgAbstractBizRuleValidator is added as it is. To add a check, add it to
        // this call.
        addValidators(args, new AdminOrgNewSceneValidator(), new AdminOrgNameValidator(), new AdminOrgNumberValidator(),
            new AdminOrgSpecialNameValidator(), new AdminOrgParentDisableValidator(),
            new AdminOrgParentToBeDisableValidator(), new AdminOrgFutureParentBsedValidator(),
            new AdminOrgBsedValidator(), new AdminOrgStructBsedValidator(), new AdminOrgStructLoopValidator(),
            new AdminOrgCoopLoopValidator(), new CoopRelTypeValidator(), new CoopOrgDisableValidator(),
            new AdminOrgCityValidator(), new AdminOrgCtrlBaseDataValidator(), new AdminOrgOrgValidator(),
            new AdminOrgRootTypeValidator(), new AdminOrgNoPermValidator(), new AdminOrgExistFutureValidator());
    }

    /**
     * Called from the base beginOperationTransaction after that method has cancelled the
     * platform's own save, so this service is what writes the new orgs.
     */
    @Override
    protected IBatchOrgOpService initBatchOrgOpService(DynamicObject[] data, OperateOption operateOption) {
        // Creates a new service on each call, holding the operation's rows and this plug-in's
        // operate option; the base calls execute on it straight away.
        return new BatchAdminOrgFastSaveOpService(data, operateOption);
    }
}
