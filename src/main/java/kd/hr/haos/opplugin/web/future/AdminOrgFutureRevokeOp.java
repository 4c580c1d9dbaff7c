/*
 * Revokes pending versions of admin orgs (op futurerevoke of haos_adminorgdetail); the platform
 * then deletes the version rows. First the admin-org structure takes back what each version put
 * there: a pending new org (no version before it) leaves the structure, a pending version under
 * another parent moves the org with its subtree back under the parent of the version before from
 * the version's day. The versions' change logs go with them.
 */
package kd.hr.haos.opplugin.web.future;

import java.util.Arrays;
import java.util.Date;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgRepository;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgStructRepository;
import kd.hr.haos.business.domain.org.helper.OrgStructHelper;
import kd.hr.haos.business.domain.org.service.AdminOrgChangeLogService;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * 未来行政组织撤销
 */
public final class AdminOrgFutureRevokeOp extends HRDataBaseOp {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject version : e.getDataEntities()) {
            long boId = version.getLong("boid");
            Date bsed = HRDateTimeUtils.truncateDate(version.getDate("bsed"));
            DynamicObject beforeVersion = OrgRepository.getInstance().queryVersionBefore(boId, bsed);
            if (beforeVersion == null) {
                OrgStructRepository.getInstance().getServiceHelper().deleteByFilter(new QFilter[]{new QFilter("adminorg", "=", boId)});
            } else if (beforeVersion.getLong("parentorg.id") != version.getLong("parentorg.id")) {
                OrgStructHelper.moveOrgStruct(AdminOrgConstants.ADMINORG_STRUCT, boId, beforeVersion.getLong("parentorg.id"), bsed);
            }
        }
        new AdminOrgChangeLogService().deleteChangeLogs(Arrays.stream(e.getDataEntities()).map(version -> version.getLong("id"))
            .collect(Collectors.toList()));
    }
}
