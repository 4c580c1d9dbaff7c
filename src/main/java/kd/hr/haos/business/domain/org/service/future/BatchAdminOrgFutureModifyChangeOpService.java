/*
 * Modifies pending changes of admin orgs (a new parent, a disable or an enable from a day): each
 * pending version is rewritten in place and stays pending. Where its parent or day changed, the
 * org with its subtree goes back under the parent of the version before from the old day and under
 * the version's parent from the new day in the admin-org structure.
 */
package kd.hr.haos.business.domain.org.service.future;

import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgRepository;
import kd.hr.haos.business.domain.org.helper.OrgStructHelper;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 未来行政组织修改-结构调整、停用、启用服务
 */
public class BatchAdminOrgFutureModifyChangeOpService extends AbsBatchAdminOrgFutureOpService {

    public BatchAdminOrgFutureModifyChangeOpService(DynamicObject[] data, OperateOption operateOption) {
        super(data, operateOption);
    }

    @Override
    protected void changeOrgStruct(DynamicObject oldVersion, DynamicObject version) {
        long boId = version.getLong("boid");
        long oldParentId = oldVersion.getLong("parentorg.id");
        long parentId = version.getLong("parentorg.id");
        Date oldBsed = HRDateTimeUtils.truncateDate(oldVersion.getDate("bsed"));
        Date bsed = HRDateTimeUtils.truncateDate(version.getDate("bsed"));
        if (oldParentId == parentId && oldBsed.equals(bsed)) {
            return;
        }
        // 前一版本的上级
        DynamicObject beforeVersion = OrgRepository.getInstance().queryVersionBefore(boId, bsed);
        long beforeParentId = beforeVersion == null ? 0L : beforeVersion.getLong("parentorg.id");
        if (oldParentId != beforeParentId) {
            OrgStructHelper.moveOrgStruct(AdminOrgConstants.ADMINORG_STRUCT, boId, beforeParentId, oldBsed);
        }
        if (parentId != beforeParentId) {
            OrgStructHelper.moveOrgStruct(AdminOrgConstants.ADMINORG_STRUCT, boId, parentId, bsed);
        }
    }
}
