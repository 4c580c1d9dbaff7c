/*
 * Validates the change scene and change reason on each admin-org entity against the scene and
 * reason records held in the shared org validate context. The whole check is skipped when the
 * operation option asks to ignore it. Subclasses supply the org change type ids their operation
 * accepts, and the message used when the scene's type is not among them. The scene must be set and
 * found in the context. The reason, when given, must be found in the context and listed among the
 * scene's reasons. One entity can collect several errors.
 */
package kd.hr.haos.opplugin.web.adminorg.validate.common;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AdminOrgSceneValidator extends AdminOrgAbstractBizRuleValidator{

    private final String scene_empty = ResManager.loadKDString("请填写变动场景。", "AdminOrgSceneValidator_0", "hrmp-haos-opplugin");
    private final String scene_error = ResManager.loadKDString("变动场景已禁用或不存在，请修改。", "AdminOrgSceneValidator_1", "hrmp-haos-opplugin");
    private final String reason_error = ResManager.loadKDString("变动原因已禁用或不存在，请修改。", "AdminOrgSceneValidator_2", "hrmp-haos-opplugin");
    private final String reason_not_in_scene = ResManager.loadKDString("需填写变动场景为“%1$s”关联的变动原因，请修改。", "AdminOrgSceneValidator_3", "hrmp-haos-opplugin");

    /**
     * Returning null skips both the change type check and all reason checks, leaving only the
     * checks that the scene is set and found.
     */
    protected abstract Set<Long> getCheckTypeIds();
    protected abstract String getTypeSceneError();
    @Override
    public void validate() {
    	// Only the exact string "true" disables the check; any other value, or no value, keeps it
    	// on.
    	String ignoreSceneCheck = this.getOption().getVariableValue("OP_IGNORE_SCENE_CHECK", "");
    	if ("true".equals(ignoreSceneCheck)) {
    		return;
    	}
        Map<Long, DynamicObject> sceneMap = getOrgValidateContext().getSceneMap();
        Map<Long, DynamicObject> reasonMap = getOrgValidateContext().getReasonMap();

        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject dy = dataEntity.getDataEntity();
            DynamicObject changeSceneDy = dy.getDynamicObject("changescene");
            if (changeSceneDy != null) {
                long sceneId = changeSceneDy.getLong("id");
                // A scene id that is not in the context map is reported with the
                // disabled-or-missing scene message.
                DynamicObject sceneDbDy = sceneMap.get(sceneId);
                if (sceneDbDy != null) {
                    long changeTypeId = sceneDbDy.getLong("orgchangetype.id");
                    Set<Long> checkTypeIds = getCheckTypeIds();
                    if(checkTypeIds != null){
                        if (!checkTypeIds.contains(changeTypeId)) {
                            addErrorMessage(dataEntity, getTypeSceneError());
                        }
                        DynamicObject changeReasonDy = dy.getDynamicObject("changereason");
                        if (changeReasonDy != null) {
                            DynamicObjectCollection sceneChangeReasons = sceneDbDy.getDynamicObjectCollection("changereason");
                            long reasonId = changeReasonDy.getLong("id");
                            DynamicObject reasonDbDy = reasonMap.get(reasonId);
                            if (reasonDbDy != null) {
                                boolean find = false;
                                // Linear search of the scene's reason rows, matching on their base
                                // data id. For example, if the scene lists reasons 5 and 9 and the
                                // entity picked reason 9, find becomes true and no error is added.
                                for (DynamicObject sceneChangeReasonDy : sceneChangeReasons) {
                                    long sceneReasonId = sceneChangeReasonDy.getLong("fbasedataid_id");
                                    if (sceneReasonId == reasonId) {
                                        find = true;
                                        break;
                                    }
                                }
                                if (!find) {
                                    // The scene's name fills the %1$s placeholder in the message.
                                    String msg = String.format(reason_not_in_scene, sceneDbDy.getString("name"));
                                    addErrorMessage(dataEntity, msg);
                                }
                            } else {
                                addErrorMessage(dataEntity, reason_error);
                            }
                        }
                    }
                } else {
                    addErrorMessage(dataEntity, scene_error);
                }

            } else {
                addErrorMessage(dataEntity, scene_empty);
            }

        }
    }
}
