/*
 * Moves admin orgs under new parents from their bsed on. Each org gets a new version copied from
 * its current one with the new parent, scene and reason (the version before ends the day before;
 * a version from a day after today waits to be effective), its subtree moves with it in the
 * admin-org structure from that day on, and the change is logged with the parent before and after.
 */
package kd.hr.haos.business.domain.org.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgRepository;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgHisDynKey;
import kd.hr.haos.business.domain.org.abs.IBatchOrgOpService;
import kd.hr.haos.business.domain.org.helper.HisModelHelper;
import kd.hr.haos.business.domain.org.helper.OrgStructHelper;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.hbp.business.application.impl.history.HisModelAPIService;
import kd.hr.hbp.business.service.history.util.HisModelCopyUtil;

/**
 * 行政组织上级调整服务
 */
public class BatchAdminOrgFastParentChangeOpService implements IBatchOrgOpService {

    private final DynamicObject[] data;

    public BatchAdminOrgFastParentChangeOpService(DynamicObject[] data, OperateOption operateOption) {
        this.data = data;
    }

    @Override
    public void execute() {
        HisModelCopyUtil copyUtil = new HisModelCopyUtil();
        List<DynamicObject> tempVersions = new ArrayList<>(data.length);
        Map<Long, Long> beforeParentIds = new HashMap<>(data.length);
        for (DynamicObject org : data) {
            long boId = org.getLong("boid");
            DynamicObject dbOrg = OrgRepository.getInstance().getServiceHelper().loadOne(boId);
            beforeParentIds.put(boId, dbOrg.getLong("parentorg.id"));
            DynamicObject tempVersion = copyUtil.copyTempVersionData(dbOrg);
            tempVersion.set("parentorg", org.getLong("parentorg.id"));
            tempVersion.set("bsed", org.getDate("bsed"));
            tempVersion.set("changescene", org.getLong("changescene.id"));
            tempVersion.set("changereason", org.getLong("changereason.id"));
            tempVersions.add(tempVersion);
        }
        List<DynamicObject> versions = new HisModelAPIService().createDataVersions(
            HisModelHelper.buildOneHisParam(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(), tempVersions));
        for (DynamicObject version : versions) {
            OrgStructHelper.moveOrgStruct(AdminOrgConstants.ADMINORG_STRUCT, version.getLong("boid"),
                version.getLong("parentorg.id"), version.getDate("bsed"));
        }
        new AdminOrgChangeLogService().saveChangeLogs(versions, beforeParentIds);
    }
}
