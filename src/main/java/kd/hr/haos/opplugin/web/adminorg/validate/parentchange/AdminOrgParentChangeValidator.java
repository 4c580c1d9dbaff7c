/*
 * Validates parent-organization changes against the change scene and change reason chosen on each
 * record, after running the inherited change checks. Scene, reason and stored-organization maps
 * are loaded once from the validate context, and every entity is checked against them. Records
 * with no stored version, records validated with the OP_IGNORE_SCENE_CHECK option set to "true",
 * and records with no scene or an unknown scene are skipped. A scene whose type is parent
 * adjustment requires the parent to differ from the stored one. Any other scene type requires it
 * to stay the same, and the add type is refused during data import. A selected change reason must
 * exist and belong to the scene.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.parentchange;

import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.haos.business.util.PropertyGetUtils;
import kd.hr.haos.common.constants.AdminOrgDetailConstants;
import kd.hr.haos.opplugin.web.adminorg.validate.common.AdminOrgChangeValidator;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description 基于变动业务场景的上级行政组织变动校验
 * 1.上级行政组织未发生变化：上级行政组织与更改前数据库保持一致，不能保存
 * 2.非上级组织变动：上级行政组织与更改前数据库不一致，不能保存
 * 3.变动类型为新增：上级行政组织与更改前数据库一致且为数据引入时，编码数据库中已存在，不能保存
 * 4.变动原因已禁用或不存在
 * 5.每个组织需校验其变动场景中的变动原因是否包含所选变动原因，如果不包含，不能保存
 */
public class AdminOrgParentChangeValidator extends AdminOrgChangeValidator {
    private static final Log LOG = LogFactory.getLog(AdminOrgParentChangeValidator.class);

    protected String parentNotChangeMsg = ResManager.loadKDString("调整后上级行政组织未发生变化。",
            "AdminOrgParentChangeValidator_0", "hrmp-haos-opplugin", new Object[0]);

    protected String sceneNotChangeMsg = ResManager.loadKDString("需填写变动类型为[上级调整]的变动场景。",
            "AdminOrgParentChangeValidator_1", "hrmp-haos-opplugin", new Object[0]);

    protected String addSceneErrorMsg = ResManager.loadKDString("行政组织编码已存在，不能新增行政组织。",
            "AdminOrgParentChangeValidator_2", "hrmp-haos-opplugin", new Object[0]);

    protected String reason_error = ResManager.loadKDString("变动原因已禁用或不存在，请修改。",
            "AdminOrgParentChangeValidator_3", "hrmp-haos-opplugin", new Object[0]);

    protected String reason_not_in_scene = ResManager.loadKDString("需填写变动场景为“%1$s”关联的变动原因，请修改。",
            "AdminOrgParentChangeValidator_4", "hrmp-haos-opplugin", new Object[0]);

    @Override
    public void validate() {
        // The parent class's checks run first, so their errors come before the ones added here.
        super.validate();
        String ignoreSceneCheck = this.getOption().getVariableValue("OP_IGNORE_SCENE_CHECK", "");
        Set<Long> orgBoIds = Sets.newHashSetWithExpectedSize(dataEntities.length);
        for(ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject orgDy = dataEntity.getDataEntity();
            orgBoIds.add(orgDy.getLong("boid"));
        }

        Map<Long, DynamicObject> sceneMap = this.getOrgValidateContext().getSceneMap();
        Map<Long, DynamicObject> reasonMap = this.getOrgValidateContext().getReasonMap();
        // The stored rows are fetched in one batch for every boid collected above; a boid missing
        // from the result marks a record that has not been saved yet.
        Map<Long, DynamicObject> orgDbMap = this.getOrgValidateContext().getOrgDbMap(orgBoIds);
        // 拿出所有记录的变动场景所关联的变更类型
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject orgDy = dataEntity.getDataEntity();
            long orgBoId = orgDy.getLong("boid");
            //新增的不校验
            DynamicObject orgDbDy = orgDbMap.get(orgBoId);
            if (orgDbDy == null) {
                continue;
            }
            //忽略场景校验时不校验
            if ("true".equals(ignoreSceneCheck)) {
                continue;
            }

            //未填写变动场景时不校验
            DynamicObject changeSceneDy = orgDy.getDynamicObject("changescene");
            if (changeSceneDy == null) {
                continue;
            }
            // The form's scene reference is swapped for the context copy, and that copy supplies
            // orgchangetype and the scene's changereason collection below.
            changeSceneDy = sceneMap.get(changeSceneDy.getLong("id"));
            if (changeSceneDy == null) {
                continue;
            }

            long changeTypeId = changeSceneDy.getLong("orgchangetype.id");
            //变动后上级行政组织
            long parentOrgId = PropertyGetUtils.getDyBdPropId(orgDy, "parentorg");
            LOG.info("AdminOrgParentChangeValidator_parentOrgId_{}",parentOrgId);
            //变动前上级行政组织
            long dbParentOrgId = PropertyGetUtils.getDyBdPropId(orgDbDy, "parentorg");
            // 如果变动场景是上级变动
            if (changeTypeId == AdminOrgDetailConstants.ID_CHANGETYPE_PARENT.longValue()) {
                // 变动前和变动后上级组织相同
                if (dbParentOrgId == parentOrgId) {
                    this.addErrorMessage(dataEntity, parentNotChangeMsg);
                }
            } else {
                // For every other scene type the parent must equal the stored one, and a moved
                // parent is reported as needing a parent-adjustment scene.
                if (dbParentOrgId != parentOrgId) {
                    LOG.info("AdminOrgParentChangeValidator_dbParentOrgId_{}",dbParentOrgId);
                    this.addErrorMessage(dataEntity, sceneNotChangeMsg);
                } else {
                    if (changeTypeId == AdminOrgDetailConstants.ID_CHANGETYPE_ADD.longValue()) {
                        String importTag = this.getOption().getVariableValue("importtag_of_datasource", "");
                        // 数据引入时不能新增
                        if (HRStringUtils.isNotEmpty(importTag)) {
                            this.addErrorMessage(dataEntity, addSceneErrorMsg);
                        }
                    }
                }
            }

            // The reason check runs whatever happened in the parent checks, so one record can
            // collect a parent error and a reason error.
            DynamicObject changeReasonDy = orgDy.getDynamicObject("changereason");
            if (changeReasonDy != null) {
                DynamicObjectCollection sceneChangeReasons = changeSceneDy.getDynamicObjectCollection("changereason");
                long reasonId = changeReasonDy.getLong("id");
                DynamicObject reasonDbDy = reasonMap.get(reasonId);
                if (reasonDbDy == null) {
                    this.addErrorMessage(dataEntity, reason_error);
                    // An unknown or disabled reason skips the scene-membership scan, so that
                    // record never also gets reason_not_in_scene.
                    continue;
                }

                boolean find = false;
                for (DynamicObject sceneChangeReasonDy : sceneChangeReasons) {
                    // Scene reasons are matched by the fbasedataid_id column of the scene's
                    // changereason rows.
                    long sceneReasonId = sceneChangeReasonDy.getLong("fbasedataid_id");
                    if (sceneReasonId == reasonId) {
                        find = true;
                        break;
                    }
                }
                if (!find) {
                    String msg = String.format(reason_not_in_scene, changeSceneDy.getString("name"));
                    this.addErrorMessage(dataEntity, msg);
                }

            }
        }
    }
}
