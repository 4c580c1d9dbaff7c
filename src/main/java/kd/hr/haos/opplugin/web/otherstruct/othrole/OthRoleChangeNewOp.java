/*
 * Adjusts roles by splitting each one into an ended old version and a fresh copy. Every incoming
 * role is copied, edits included, into a new object with a pre-generated id. The incoming object
 * is then given an end date from its edited start, reverted to its stored name, number,
 * description, admin org, index and start date, and set to status "2". The copies are saved
 * through a local "save" operation, and only when that succeeds are employee assignments ended on
 * the old ids and copied onto the new ones; otherwise the change fails with the save's messages.
 * The surrounding operation persists the reverted old roles.
 */
package kd.hr.haos.opplugin.web.otherstruct.othrole;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.ORM;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.haos.business.domain.org.helper.OrgStructHelper;
import kd.hr.haos.business.domain.otherstruct.helper.EmpChangeHelper;
import kd.hr.haos.business.domain.otherstruct.service.OtherRoleEmpService;
import kd.hr.haos.business.util.OperationResultHelper;
import kd.hr.haos.common.constants.otherstruct.OthStructConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * 新增调整
 */
public final class OthRoleChangeNewOp extends HRDataBaseOp implements OthStructConstants {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        DynamicObject[] dataEntities = e.getDataEntities();
        List<Long> ids = Arrays.stream(dataEntities).map(t -> t.getLong("id")).collect(Collectors.toList());

        OtherRoleEmpService otherRoleEmpService = new OtherRoleEmpService();
        // Loads the stored state of the incoming roles, so the edits can be kept on the copy while
        // the original keeps its persisted values.
        DynamicObject[] oldRoles = otherRoleEmpService.loadRoleSingleByIds(ids);

        // Used only to compare calendar days while ignoring time of day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        List<DynamicObject> newRoles = new ArrayList<>(dataEntities.length);
        Map<Long, Long> oldIdToNewIdMap = new HashMap<>(dataEntities.length);
        Map<Long, Long> newOrgMap = new HashMap<>(dataEntities.length);

        ORM orm = ORM.create();
        // One id is generated per incoming entity in a single batch, and idIndex hands them out in
        // array order.
        long[] newIds = orm.genLongIds(OTH_ROLE, dataEntities.length);
        int idIndex = 0;
        Date nowDate = HRDateTimeUtils.getNowDate();
        for(DynamicObject oldRole : dataEntities) {
            // The copy must be taken before the revert below, otherwise the new role would lose
            // the edited values.
            DynamicObject newRole = BusinessDataServiceHelper.newDynamicObject(oldRole.getDynamicObjectType().getName());
            HRDynamicObjectUtils.copy(oldRole, newRole);

            long newId = newIds[idIndex];
            newRole.set("id", newId);
            newRoles.add(newRole);

            long id = oldRole.getLong("id");
            Optional<DynamicObject> first = Arrays.stream(oldRoles).filter(t -> t.getLong("id") == id).findFirst();
            if(first.isPresent()) {
                DynamicObject dynamicObject = first.get();
                // Restores the persisted values onto the incoming object, so the old role ends
                // with its pre-change content.
                oldRole.set("name",dynamicObject.getString("name"));
                oldRole.set("number",dynamicObject.getString("number"));
                oldRole.set("description",dynamicObject.getString("description"));
                oldRole.set("adminorg",dynamicObject.getDynamicObject("adminorg"));
                oldRole.set("index",dynamicObject.getInt("index"));
                // startdate is still the start date as edited for the new version; the stored
                // start is put back once the end date is set.
                Date startDate = oldRole.getDate("startdate");
                // If the start is missing or is today, the old role ends today. Otherwise it ends
                // the day before the start, so a start on day D gives an end on day D-1.
                if(startDate == null || sdf.format(nowDate).equals(sdf.format(startDate))) {
                    oldRole.set("enddate", nowDate);
                } else {
                    oldRole.set("enddate", OrgStructHelper.dayBefore(startDate));
                }
                oldRole.set("startdate",dynamicObject.getDate("startdate"));
                // This is the same status value the remove operation sets.
                oldRole.set("businessstatus", BUSINESS_STATUS_INVALID);

                // Both maps are filled only when a stored version exists. A role without one is
                // still copied and saved, but it gets no employee transfer.
                oldIdToNewIdMap.put(id, newId);
                newOrgMap.put(newId, newRole.getLong("adminorg.id"));
            }
            // Advances even when no stored version was found, which keeps each new id tied to its
            // array position.
            idIndex++;
        }

        // The copies go through the "save" operation rather than a direct write.
        OperationResult operationResult = new OperationServiceImpl().localInvokeOperation("save", newRoles.toArray(new DynamicObject[0]), OperateOption.create());
        // When the result is null or unsuccessful, the change fails, so no role is ended without
        // its copy.
        if(null != operationResult && operationResult.isSuccess()) {
            EmpChangeHelper.endEmpRoleAndCopyNew(ids, oldIdToNewIdMap, newOrgMap);
        } else {
            throw OperationResultHelper.toException(operationResult);
        }
    }
}
