/*
 * Base of the services that work on pending versions of admin orgs (version rows of
 * haos_adminorgdetail). Each row is written back in place as the version of its day through the
 * history model, so a version whose day has come takes effect and the one before it ends; a
 * subclass then moves the structure where the version's parent or day changed, and the version's
 * change log follows. With OP_FROM_FUTURE_EFFECT the operation takes the versions into effect: a
 * version still to come records a failed effect.
 */
package kd.hr.haos.business.domain.org.service.future;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgRepository;
import kd.hr.haos.business.domain.adminorg.util.AdminOrgHisDynKey;
import kd.hr.haos.business.domain.org.abs.IBatchOrgOpService;
import kd.hr.haos.business.domain.org.helper.HisModelHelper;
import kd.hr.haos.business.domain.org.service.AdminOrgChangeLogService;
import kd.hr.hbp.business.application.impl.history.HisModelAPIService;

/**
 * 行政组织未来版本批量操作服务基类
 */
public abstract class AbsBatchAdminOrgFutureOpService implements IBatchOrgOpService {

    protected final DynamicObject[] data;

    protected final OperateOption operateOption;

    protected AbsBatchAdminOrgFutureOpService(DynamicObject[] data, OperateOption operateOption) {
        this.data = data;
        this.operateOption = operateOption;
    }

    @Override
    public void execute() {
        Map<Long, DynamicObject> oldVersions = new HashMap<>(data.length);
        for (DynamicObject version : data) {
            oldVersions.put(version.getLong("id"), OrgRepository.getInstance().getServiceHelper().loadOne(version.getLong("id")));
        }
        List<DynamicObject> versions = new HisModelAPIService().createDataVersions(
            HisModelHelper.buildOneHisParam(AdminOrgHisDynKey.ADMIN_ORG_KEY.getDynKey(), new ArrayList<>(Arrays.asList(data))));
        for (DynamicObject version : versions) {
            changeOrgStruct(oldVersions.get(version.getLong("id")), version);
        }
        boolean effect = "true".equals(operateOption.getVariableValue("OP_FROM_FUTURE_EFFECT", "false"));
        new AdminOrgChangeLogService().updateChangeLogs(versions, effect);
    }

    /**
     * 按版本调整架构，生效时架构已自生效日起调整
     *
     * @param oldVersion 修改前的版本
     * @param version    修改后的版本
     */
    protected void changeOrgStruct(DynamicObject oldVersion, DynamicObject version) {
    }
}
