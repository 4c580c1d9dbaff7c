/*
 * Modifies pending new admin orgs: each pending first version is rewritten in place and stays
 * pending, with its first day. The org's structure rows start from the new day, and a new parent
 * takes the org with its subtree in the admin-org structure from that day on.
 */
package kd.hr.haos.business.domain.org.service.future;

import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgStructRepository;
import kd.hr.haos.business.domain.org.helper.OrgStructHelper;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 未来行政组织修改-行政组织新增服务
 */
public class BatchAdminOrgFutureModifyAddOpService extends AbsBatchAdminOrgFutureOpService {

    public BatchAdminOrgFutureModifyAddOpService(DynamicObject[] data, OperateOption operateOption) {
        super(data, operateOption);
    }

    @Override
    public void execute() {
        for (DynamicObject version : data) {
            version.set("firstbsed", version.getDate("bsed"));
        }
        super.execute();
    }

    @Override
    protected void changeOrgStruct(DynamicObject oldVersion, DynamicObject version) {
        long boId = version.getLong("boid");
        Date bsed = HRDateTimeUtils.truncateDate(version.getDate("bsed"));
        if (!bsed.equals(HRDateTimeUtils.truncateDate(oldVersion.getDate("bsed")))) {
            HRBaseServiceHelper helper = OrgStructRepository.getInstance().getServiceHelper();
            DynamicObject[] structs = helper.query("startdate", new QFilter[]{new QFilter("adminorg", "=", boId),
                new QFilter("startdate", "=", oldVersion.getDate("bsed"))});
            for (DynamicObject struct : structs) {
                struct.set("startdate", bsed);
            }
            helper.save(structs);
        }
        long parentId = version.getLong("parentorg.id");
        if (parentId != oldVersion.getLong("parentorg.id")) {
            OrgStructHelper.moveOrgStruct(AdminOrgConstants.ADMINORG_STRUCT, boId, parentId, bsed);
        }
    }
}
