/*
 * Blocks operations on an administrative organization that already has a pending future version.
 * validate collects each entity's boid and loads the to-be-effective, non-current versions of
 * those boids with one query. It then adds an error for every entity whose boid has such a
 * version. getMsgByChangeType fills the message with the organization's name, the future version's
 * effective date and an operation word chosen from the change scene. The whole check is skipped
 * when the operation option carries OP_FROM_FUTURE_MODIFY.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.common;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.constants.AdminOrgDetailConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;

public class AdminOrgExistFutureValidator extends AbstractValidator {

    /**
     * Placeholders: organization name, formatted effective date of the future version, and one of
     * the operation words declared below.
     */
    protected String msg = ResManager.loadKDString("“%1$s”有未来“%2$s”的待生效数据，需要将未来生效的数据撤销后才可%3$s。", "AdminOrgFutureSaveValidator_0", "hrmp-haos-opplugin");
    /**
     * Generic operation word, used when there is no change scene or its change type matches none
     * of the four known ids.
     */
    protected String msg_operation_default = ResManager.loadKDString("操作", "AdminOrgFutureSaveValidator_1", "hrmp-haos-opplugin");
    protected String msg_operation_enable = ResManager.loadKDString("启用", "AdminOrgFutureSaveValidator_2", "hrmp-haos-opplugin");
    protected String msg_operation_disable = ResManager.loadKDString("停用", "AdminOrgFutureSaveValidator_3", "hrmp-haos-opplugin");
    protected String msg_operation_change = ResManager.loadKDString("变更", "AdminOrgFutureSaveValidator_4", "hrmp-haos-opplugin");
    protected String msg_operation_parentchange = ResManager.loadKDString("调整上级", "AdminOrgFutureSaveValidator_5", "hrmp-haos-opplugin");

    @Override
    public void validate() {
        // Only the presence of the variable matters; its value is not read.
        if (getOption().containsVariable("OP_FROM_FUTURE_MODIFY")) {
            return;
        }

        List<Long> adminOrgBoIdList = Arrays.stream(getDataEntities())
                .map(entity -> entity.getDataEntity().getLong("boid")).collect(Collectors.toList());

        //获取指定的adminOrgBoId列表下已存在的行政组织待生效版本
        Map<Long, DynamicObject> existFutureVersionMap = queryExistFutureVersionBoByBoIdList(adminOrgBoIdList);

        Arrays.stream(this.getDataEntities()).forEach(extendedDataEntity -> {
            DynamicObject adminOrg = extendedDataEntity.getDataEntity();
            long boId = adminOrg.getLong("boid");
            DynamicObject futureVersion = existFutureVersionMap.get(boId);
            if (futureVersion != null) {
                this.addErrorMessage(extendedDataEntity, getMsgByChangeType(adminOrg, futureVersion));
            }
        });
    }


    /**
     * 获得指定的adminOrgBoId列表下已存在的行政组织待生效版本
     *
     * @param adminorgBoIdList 行政组织boid列表
     * @return boid到待生效版本的映射
     */
    public Map<Long, DynamicObject> queryExistFutureVersionBoByBoIdList(List<Long> adminorgBoIdList) {
        // Reads the administrative organization detail entity, loading only boid and bsed, which
        // is all the message needs.
        HRBaseServiceHelper adminOrgServiceHelper = new HRBaseServiceHelper("haos_adminorgdetail");

        QFilter boFilter = new QFilter("boid", "in", adminorgBoIdList);
        // Only rows in the to-be-effective status whose iscurrentversion is "0" are meant to
        // match.
        QFilter datastatusFilter = new QFilter("datastatus", "=", HisModelDataStatusEnum.TO_BE_EFFECT.getStatus());
        datastatusFilter.and(new QFilter("iscurrentversion", "=", "0"));
        DynamicObject[] adminOrgs = adminOrgServiceHelper.load("boid,bsed", new QFilter[]{boFilter, datastatusFilter});

        // When one boid has several future versions, the first loaded row wins, so the date in the
        // message comes from whichever row the query returned first; boids without one are absent
        // from the map.
        return Arrays.stream(adminOrgs).collect(Collectors.toMap(adminOrg -> adminOrg.getLong("boid"), adminOrg -> adminOrg, (v1, v2) -> v1));
    }

    /**
     * Builds the error text: a change scene whose change type id equals ID_CHANGETYPE_DISABLE
     * selects the disable word, while a missing scene or an unknown type keeps the generic word.
     */
    public String getMsgByChangeType(DynamicObject adminOrg, DynamicObject futureVersion) {

        String name = adminOrg.getString("name");
        String bsed = HRDateTimeUtils.formatDate(futureVersion.getDate("bsed"));

        String defaultMsg = String.format(Locale.ROOT, msg, name, bsed, msg_operation_default);

        DynamicObject changeScene = adminOrg.getDynamicObject("changescene");
        if (changeScene == null) {
            return defaultMsg;
        }

        // The change type is read through the scene's orgchangetype reference and compared with
        // the constant ids through HRObjectUtils.equals.
        long changTypeId = changeScene.getLong("orgchangetype.id");
        if (HRObjectUtils.equals(changTypeId, AdminOrgDetailConstants.ID_CHANGETYPE_ENABLE)) {
            return String.format(Locale.ROOT, msg, name, bsed, msg_operation_enable);
        } else if (HRObjectUtils.equals(changTypeId, AdminOrgDetailConstants.ID_CHANGETYPE_DISABLE)) {
            return String.format(Locale.ROOT, msg, name, bsed, msg_operation_disable);
        } else if (HRObjectUtils.equals(changTypeId, AdminOrgDetailConstants.ID_CHANGETYPE_INFO)) {
            return String.format(Locale.ROOT, msg, name, bsed, msg_operation_change);
        } else if (HRObjectUtils.equals(changTypeId, AdminOrgDetailConstants.ID_CHANGETYPE_PARENT)) {
            return String.format(Locale.ROOT, msg, name, bsed, msg_operation_parentchange);
        }
        return defaultMsg;
    }

}
