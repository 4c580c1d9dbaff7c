/*
 * Prepares roles for saving by linking each one to a role template, creating templates when
 * needed, and by filling in a missing sort index. The structure type comes from the first role's
 * admin org. Every template of that type is matched against each role by "number!name". Unmatched
 * roles get a new template whose index continues after the type's highest one. A role with index 0
 * is numbered after the highest index already used in its admin org. New templates are saved in
 * one batch, while the roles themselves are saved by the operation.
 */
package kd.hr.haos.opplugin.web.otherstruct.othrole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.DB;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.haos.business.domain.otherstruct.service.OtherRoleEmpService;
import kd.hr.haos.common.constants.otherstruct.OthStructConstants;
import kd.hr.haos.common.util.AdaptHisUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * 角色保存
 * 1.不存在对应的角色模板时，保存角色模板
 * 2.设置角色的排序号、来源模板和结束日期
 */
public final class OthRoleSaveOp extends HRDataBaseOp implements OthStructConstants {

    /**
     * Logs the structure type id resolved for each batch.
     */
    private static final Log log = LogFactory.getLog(OthRoleSaveOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("enddate");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();

        // Admin org ids of all incoming roles, used to load the roles that already exist in those
        // orgs.
        List<Long> adminOrgIds = Arrays.stream(dataEntities).map(data -> data.getLong("adminorg.id")).collect(Collectors.toList());
        // Only the first entity is read, so every role in the batch is assumed to share one
        // structure type. An empty batch fails here.
        long classId = dataEntities[0].getDynamicObject("adminorg").getDynamicObject("otclassify").getLong("id");
        log.info("架构类型:{}", classId);

        OtherRoleEmpService otherRoleEmpService = new OtherRoleEmpService();
        DynamicObjectCollection allOthRoleTpl = otherRoleEmpService.queryRoleTplByStructType("id,number,name,index", classId);
        DynamicObjectCollection otherRole = otherRoleEmpService.queryRoleByAdminOrg("id,number,name,index,adminorg.id", adminOrgIds);
        Map<Long, List<DynamicObject>> otherRoleForAdminOrg =
                otherRole.stream().collect(Collectors.groupingBy(data -> data.getLong("adminorg.id")));

        int structTplNum = 0;

        // The highest template index for the type, or 0 when it has no templates.
        Optional<DynamicObject> maxIndexObject = allOthRoleTpl.stream()
                .max(Comparator.comparingInt(t -> t.getInt("index")));
        if (maxIndexObject.isPresent()) {
            DynamicObject objWithMaxIndex = maxIndexObject.get();
            // 获取最大 index 值
            structTplNum = objWithMaxIndex.getInt("index");
        }

        List<DynamicObject> roleTplList = new ArrayList<>();
        Map<Long, Integer> roleIndexForAdminOrg = new HashMap<>(dataEntities.length);

        for (DynamicObject othRole : dataEntities) {
            int indexDefault = othRole.getInt("index");
            String number = othRole.getString("number");
            long adminId = othRole.getLong("adminorg.id");
            ILocaleString nameLocal = othRole.getLocaleString("name");
            ILocaleString description = othRole.getLocaleString("description");

            // Templates are matched on number and on the name in the current locale, e.g.
            // "R01!Manager".
            String key = number + '!' + nameLocal.getLocaleValue();
            Optional<DynamicObject> first = allOthRoleTpl.stream().filter(t -> (t.getString("number") + '!' + t.getString("name")).equals(key)).findFirst();
            long tplId;
            if (first.isPresent()) {
                tplId = first.get().getLong("id");
            } else {
                // Pre-increment: with a highest index of 5, the first new template gets 6 and the
                // next gets 7.
                DynamicObject roleTpl = buildRoleTpl(classId, number, nameLocal, description, ++structTplNum);
                // The template is only built at this point. Its id is already assigned, so the
                // role can reference it before the batch save.
                roleTplList.add(roleTpl);
                allOthRoleTpl.add(roleTpl);
                tplId = roleTpl.getLong("id");
            }

            // An index of 0 is treated as unset, and only those roles are renumbered.
            if (indexDefault == 0) {
                if (otherRoleForAdminOrg.containsKey(adminId)) {
                    if (roleIndexForAdminOrg.containsKey(adminId)) {
                        // Later roles in the same org continue from the last number handed out in
                        // this batch.
                        roleIndexForAdminOrg.put(adminId, roleIndexForAdminOrg.get(adminId) + 1);
                    } else {
                        List<DynamicObject> otherRoleList = otherRoleForAdminOrg.get(adminId);
                        // The first unset role in an org that has stored roles gets one more than
                        // their highest index. With stored indexes 2 and 4 it gets 5, and the next
                        // gets 6.
                        Optional<DynamicObject> maxIndex = otherRoleList.stream().max(Comparator.comparingInt(t -> t.getInt("index")));
                        maxIndex.ifPresent(dynamicObject ->
                                roleIndexForAdminOrg.put(adminId, dynamicObject.getInt("index") + 1));
                    }
                } else {
                    // An org with no stored roles starts at index 1.
                    roleIndexForAdminOrg.put(adminId, roleIndexForAdminOrg.getOrDefault(adminId, 0) + 1);
                }

                if (roleIndexForAdminOrg.containsKey(adminId)) {
                    othRole.set("index", roleIndexForAdminOrg.get(adminId));
                }
            }
            // Sets the template reference directly by its id.
            othRole.set("sourcetpl_id", tplId);
            // Every saved role gets the end date from AdaptHisUtil.getDate2999, replacing any
            // value entered. enddate is among the fields loaded in onPreparePropertys.
            othRole.set("enddate", AdaptHisUtil.getDate2999(null));
        }

        // Templates are saved only when new ones were created.
        if (!roleTplList.isEmpty()) {
            SaveServiceHelper.save(roleTplList.toArray(new DynamicObject[0]));
        }

    }

    /**
     * Builds an unsaved template for structure type structTypeId with the given index, and the caller saves it.
     * The id is generated up front so roles can reference the template immediately, and
     * initdatasource is set to "1".
     */
    private static DynamicObject buildRoleTpl(Long structTypeId, String number, ILocaleString name, ILocaleString description, int index) {
        long othRoleTplId = DB.genLongId(OTH_ROLE_TPL);
        Date nowDate = HRDateTimeUtils.getNowDate();

        DynamicObject othRoleTpl = BusinessDataServiceHelper.newDynamicObject(OTH_ROLE_TPL);
        othRoleTpl.set("number", number);
        othRoleTpl.set("name", name);
        othRoleTpl.set("id", othRoleTplId);
        othRoleTpl.set("structtype_id", structTypeId);
        othRoleTpl.set("index", index);
        othRoleTpl.set("createtime", nowDate);
        othRoleTpl.set("modifytime", nowDate);
        othRoleTpl.set("creator_id", UserServiceHelper.getCurrentUserId());
        othRoleTpl.set("modifier_id", UserServiceHelper.getCurrentUserId());
        othRoleTpl.set("initdatasource", "1");
        othRoleTpl.set("description", description);

        return othRoleTpl;
    }
}
