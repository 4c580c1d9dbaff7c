/*
 * Rejects saving a staff project when a referenced project switches unitycontrolmode or
 * unitystaffdimension on. It runs one reference check over all ids in the batch, counting draft
 * references too. It loads the stored values of both flags. It then compares each incoming entity
 * with its stored row. An error is added only for a project that is already stored, has a
 * reference-check result, and has a flag going from false to true.
 */
package kd.hr.haos.opplugin.web.staff.validate;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.haos.business.domain.staff.service.impl.StaffProjectRepository;
import kd.hr.haos.common.constants.staff.OrgStaffConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;

public class StaffProjectSaveValidator extends HRDataBaseValidator implements OrgStaffConstants {

    @Override
    public void validate() {
        // The ids keep the order of the data entities, and the same list feeds both the reference
        // check and the database query, so the two results line up by id.
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        List<Long> idList = Arrays.stream(extendedDataEntities).
                map(extendedDataEntity -> extendedDataEntity.getDataEntity().getLong("id"))
                .collect(Collectors.toList());

        //check references of the staff projects
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_staffproject");
        BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        // Draft data is counted as a reference as well, so a project used only by drafts still
        // gets a result entry.
        checker.setDraftValidReference(true);
        // The empty object is built only to obtain the staff project entity type that checkRef
        // needs.
        DynamicObject staffProjectDyn = serviceHelper.generateEmptyDynamicObject();
        Map<Object, BaseDataCheckRefrenceResult> checkResult = checker.checkRef(
                (BasedataEntityType) (staffProjectDyn.getDataEntityType()), idList.toArray());

        //data before update
        DynamicObject[] staffProjectDynArr = StaffProjectRepository.getInstance().queryByPks(
                "id, unitycontrolmode, unitystaffdimension", idList);
        // Maps each stored id to its stored row. An incoming entity whose id has no stored row
        // (for example one not yet saved) is never looked up in checkResult.
        Map<Long, DynamicObject> idVsDynMap = Arrays.stream(staffProjectDynArr)
                .collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn));
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            long id = dataEntity.getLong("id");

            // A project must both exist in the database and have an entry in checkResult before
            // its flags are compared. Otherwise it passes with no error.
            if (idVsDynMap.containsKey(id)) {
                BaseDataCheckRefrenceResult baseDataCheckRefrenceResult = checkResult.get(id);
                if (Objects.nonNull(baseDataCheckRefrenceResult)) {
                    DynamicObject dynFromDB = idVsDynMap.get(id);
                    //open controlMode
                    boolean unityControlMode = dataEntity.getBoolean("unitycontrolmode");
                    boolean unityControlModeFromDB = dynFromDB.getBoolean("unitycontrolmode");
                    // Only a false-to-true change is flagged. For example, stored false and
                    // incoming true adds an error, while true to false, or no change, adds
                    // nothing.
                    if (!unityControlModeFromDB && unityControlMode) {
                        //已被引用的编制方案不能开启统一控编模式
                        String message = ResManager.loadKDString("编制方案已被引用，不能开启统一控编模式。",
                                "StaffProjectSaveValidator_0", "hrmp-haos-opplugin");
                        addErrorMessage(extendedDataEntity, message);
                    }
                    //open unity staff dimension
                    boolean unityStaffDimension = dataEntity.getBoolean("unitystaffdimension");
                    boolean unityStaffDimensionFromDB = dynFromDB.getBoolean("unitystaffdimension");
                    // This check is independent of the one above, so a save that turns on both
                    // flags gets two error messages on the same entity.
                    if (!unityStaffDimensionFromDB && unityStaffDimension) {
                        //已被引用的编制方案不能开启统一编制维度
                        String message = ResManager.loadKDString("编制方案已被引用，不能开启统一编制维度。",
                                "StaffProjectSaveValidator_1", "hrmp-haos-opplugin");
                        addErrorMessage(extendedDataEntity, message);
                    }
                }
            }

        }

    }

}
