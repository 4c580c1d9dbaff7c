/*
 * Moves the members of roles that are replaced by new roles: each effective member of an old role
 * ends today (business status "2") and a copy of it starts today on the new role, in the new
 * role's org.
 */
package kd.hr.haos.business.domain.otherstruct.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.common.constants.otherstruct.OthStructConstants;
import kd.hr.haos.common.util.AdaptHisUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 * 角色任职人员变动工具类
 */
public class EmpChangeHelper implements OthStructConstants {

    /**
     * 结束原角色的任职人员，并复制到新角色下
     *
     * @param oldRoleIds       原角色ids
     * @param oldIdToNewIdMap  key:原角色id, value:新角色id
     * @param newOrgMap        key:新角色id, value:新角色所属组织id
     */
    public static void endEmpRoleAndCopyNew(List<Long> oldRoleIds, Map<Long, Long> oldIdToNewIdMap, Map<Long, Long> newOrgMap) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(OTH_EMP_ROLE);
        DynamicObject[] empRoles = helper.load("", new QFilter[]{new QFilter("otherrole", "in", oldRoleIds),
                new QFilter("businessstatus", "=", BUSINESS_STATUS_EFFECT)});
        Date nowDate = HRDateTimeUtils.getNowDate();
        List<DynamicObject> saveList = new ArrayList<>(empRoles.length * 2);
        for (DynamicObject empRole : empRoles) {
            Long newRoleId = oldIdToNewIdMap.get(empRole.getLong("otherrole.id"));
            if (newRoleId == null) {
                continue;
            }
            DynamicObject newEmpRole = helper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(empRole, newEmpRole);
            newEmpRole.set("id", DB.genLongId(OTH_EMP_ROLE));
            newEmpRole.set("otherrole", newRoleId);
            newEmpRole.set("adminorg", newOrgMap.get(newRoleId));
            newEmpRole.set("startdate", nowDate);
            newEmpRole.set("enddate", AdaptHisUtil.getDate2999(null));
            saveList.add(newEmpRole);

            empRole.set("enddate", nowDate);
            empRole.set("businessstatus", BUSINESS_STATUS_INVALID);
            saveList.add(empRole);
        }
        helper.save(saveList.toArray(new DynamicObject[0]));
    }
}
