/*
 * Adds admin orgs. Each org becomes the first version of a history-model record, effecting from
 * its bsed or, when that lies after today, to be effective; it is placed under its parent in the
 * admin-org structure and in each structure project of its struct_project_entry from the same day
 * on (an org added for a struct project, option OP_ADD_ORG_TEMP_TAG, is placed by the caller), and
 * the addition is logged. An org whose parent is added in the same batch comes after it.
 */
package kd.hr.haos.business.domain.org.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgHisDynKey;
import kd.hr.haos.business.domain.org.abs.IBatchOrgOpService;
import kd.hr.haos.business.domain.org.helper.HisModelHelper;
import kd.hr.haos.business.domain.org.helper.OrgStructHelper;
import kd.hr.haos.common.constants.AdminOrgDetailConstants;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.hbp.business.application.impl.history.HisModelAPIService;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 行政组织快速新增服务
 */
public class BatchAdminOrgFastSaveOpService implements IBatchOrgOpService {

    private final DynamicObject[] data;
    private final OperateOption operateOption;

    public BatchAdminOrgFastSaveOpService(DynamicObject[] data, OperateOption operateOption) {
        this.data = data;
        this.operateOption = operateOption;
    }

    @Override
    public void execute() {
        List<DynamicObject> orgs = OrgStructHelper.sortParentFirst(Arrays.asList(data), org -> org.getLong("id"),
            org -> org.getLong("parentorg.id"));
        for (DynamicObject org : orgs) {
            if (org.getDate("bsed") == null) {
                org.set("bsed", HRDateTimeUtils.truncateDate(HRDateTimeUtils.getNowDate()));
            }
            if (HRStringUtils.isEmpty(org.getString("enable"))) {
                org.set("enable", "1");
            }
            if (org.getLong("otclassify.id") == 0L) {
                org.set("otclassify", AdminOrgDetailConstants.ADMINORG_CLASSIFY_ID);
            }
            if (HRStringUtils.isEmpty(org.getString("structnumber"))) {
                org.set("structnumber", org.getString("number"));
            }
        }
        List<DynamicObject> versions = new HisModelAPIService().createDataVersions(
            HisModelHelper.buildOneHisParam(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(), orgs));
        // 临时新增的组织（架构方案的虚拟组织）由调用方置于其架构方案中
        boolean isTempOrg = "true".equals(operateOption.getVariableValue("OP_ADD_ORG_TEMP_TAG", ""));
        for (DynamicObject org : orgs) {
            if (isTempOrg) {
                continue;
            }
            Date bsed = org.getDate("bsed");
            OrgStructHelper.addOrgStruct(AdminOrgConstants.ADMINORG_STRUCT, org, org.getLong("parentorg.id"), bsed);
            for (DynamicObject structEntry : org.getDynamicObjectCollection("struct_project_entry")) {
                if (structEntry.getLong("struct_project.id") != 0L && structEntry.getLong("struct_parent_org.id") != 0L) {
                    OrgStructHelper.addOrgStruct(structEntry.getLong("struct_project.id"), org,
                        structEntry.getLong("struct_parent_org.id"), bsed);
                }
            }
        }
        new AdminOrgChangeLogService().saveChangeLogs(versions, Collections.emptyMap());
    }
}
