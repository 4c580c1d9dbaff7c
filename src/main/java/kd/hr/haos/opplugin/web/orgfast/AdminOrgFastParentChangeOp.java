/*
 * Moves admin orgs under new parents (op parentchange of haos_adminorgdetail) through
 * BatchAdminOrgFastParentChangeOpService, after the rules for a parent change: scene and state of
 * the org, dates (not before its current version), loops, the new parent's state, pending
 * versions, permission and a platform org of the same name under the new parent.
 */
package kd.hr.haos.opplugin.web.orgfast;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.haos.business.domain.org.abs.IBatchOrgOpService;
import kd.hr.haos.business.domain.org.service.BatchAdminOrgFastParentChangeOpService;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgBsedValidator;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgExistFutureValidator;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgLoopValidator;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgNameInPlatformValidator;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgOrgValidator;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgParentDisableValidator;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgParentToBeDisableValidator;
import kd.hr.haos.opplugin.web.adminorg.validate.parentchange.AdminOrgParentBsedValidator;
import kd.hr.haos.opplugin.web.adminorg.validate.parentchange.AdminOrgParentChangeValidator;
import kd.hr.haos.opplugin.web.adminorg.validate.parentchange.AdminOrgParentValidator;

/**
 * 行政组织上级调整
 */
public class AdminOrgFastParentChangeOp extends AbsOrgBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        addValidators(args, new AdminOrgParentChangeValidator(), new AdminOrgBsedValidator(), new AdminOrgParentBsedValidator(),
            new AdminOrgLoopValidator(), new AdminOrgParentDisableValidator(), new AdminOrgParentToBeDisableValidator(),
            new AdminOrgExistFutureValidator(), new AdminOrgOrgValidator(), new AdminOrgParentValidator(),
            new AdminOrgNameInPlatformValidator());
    }

    @Override
    protected IBatchOrgOpService initBatchOrgOpService(DynamicObject[] data, OperateOption operateOption) {
        return new BatchAdminOrgFastParentChangeOpService(data, operateOption);
    }
}
