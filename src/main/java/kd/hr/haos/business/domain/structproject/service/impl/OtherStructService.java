/*
 * Saves a struct project's structure (haos_adminorgstruct). The org data goes first: new virtual
 * orgs (haos_virtualorg rows, under their parents of the list) through the virtual org save, and
 * rows of history-model orgs as their new versions. Then each org of the list, parents first, is
 * placed under its parent from the effect date with its subtree: a row in effect before that day
 * ends the day before, a row from that day is rewritten. An org with no parent becomes the root;
 * when the root may go, the former root leaves the structure and its other children come under
 * the new root.
 */
package kd.hr.haos.business.domain.structproject.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgRepository;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgStructRepository;
import kd.hr.haos.business.domain.org.helper.HisModelHelper;
import kd.hr.haos.business.domain.org.helper.OrgStructHelper;
import kd.hr.haos.business.domain.structproject.models.OtherStructEntity;
import kd.hr.haos.business.domain.structproject.models.OtherStructVO;
import kd.hr.haos.business.util.OperationResultHelper;
import kd.hr.hbp.business.application.impl.history.HisModelAPIService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 架构保存服务
 */
public class OtherStructService {

    /**
     * Rows of dyList whose data entity type has this name are saved through the virtual org save
     * operation; rows of any other type get new history versions.
     */
    private static final String VIRTUAL_ORG = "haos_virtualorg";

    /**
     * Holds the save parameters, which are read both when the org data is saved and when the
     * structure is placed.
     */
    private final OtherStructEntity entity;

    /** 组织boid与其上级组织boid（根组织为0） */
    private final Map<Long, Long> parentMap = new LinkedHashMap<>();

    /**
     * Fills parentMap in list order, with 0 standing for "no parent". If an org appears twice, the
     * later parent wins but the org keeps its first position. A null list leaves the map empty, so
     * only the org data gets saved.
     */
    public OtherStructService(OtherStructEntity entity) {
        this.entity = entity;
        if (entity.getOtherStructList() != null) {
            entity.getOtherStructList().forEach(vo -> parentMap.put(vo.getOrgId(),
                vo.getParentId() == null ? 0L : vo.getParentId()));
        }
    }

    /**
     * Org data is saved before any placement, so placeOrg, which loads each org's current version,
     * can find the orgs that this same save creates.
     */
    public void saveOtherStruct() {
        saveOrgData();
        // With no orgs in the list there is nothing to place and no root to replace.
        if (parentMap.isEmpty()) {
            return;
        }
        long structProjectId = entity.getStructProjectId();
        // The structure change takes effect from the start of the effect day, or from today when
        // no effect date is set.
        Date day = HRDateTimeUtils.truncateDate(entity.getEffectDate() == null ? HRDateTimeUtils.getNowDate()
            : entity.getEffectDate());
        List<DynamicObject> oldRoots = new ArrayList<>();
        // The new root is the first org in list order whose parent is 0. If several orgs have no
        // parent, the former root's children move only under this first one.
        Long newRootId = parentMap.entrySet().stream().filter(e -> e.getValue() == 0L).map(Map.Entry::getKey)
            .findFirst().orElse(null);
        // Former roots are collected only when a new root exists and the root may leave. A former
        // root is a root row in effect on the day whose org is not in the list. They are collected
        // before any placement, while the structure is still as it was.
        if (newRootId != null && entity.isDeleteRoot()) {
            for (DynamicObject root : OrgStructRepository.getInstance().queryOriginalHisDateStructDys(structProjectId,
                day, new QFilter("parentorg", "=", 0L), null)) {
                if (!parentMap.containsKey(root.getLong("adminorg.id"))) {
                    oldRoots.add(root);
                }
            }
        }
        // Parents are placed before their children, so each org's parent already sits in the
        // structure on that day when the child is placed under it.
        for (Long orgId : OrgStructHelper.sortParentFirst(parentMap.keySet(), orgId -> orgId, parentMap::get)) {
            placeOrg(structProjectId, orgId, parentMap.get(orgId), day);
        }
        // After placement, whatever still hangs under a former root on that day is moved under the
        // new root. Only then does the former root's own row end or get deleted.
        for (DynamicObject oldRoot : oldRoots) {
            for (DynamicObject child : OrgStructRepository.getInstance().queryOriginalHisDateStructDys(structProjectId,
                day, new QFilter("parentorg", "=", oldRoot.getLong("adminorg.id")), null)) {
                OrgStructHelper.moveOrgStruct(structProjectId, child.getLong("adminorg.id"), newRootId, day);
            }
            removeStruct(oldRoot.getLong("id"), day);
        }
    }

    /**
     * Rows are grouped by their entity type name, keeping the order in which each type is first
     * seen, so each type gets one save call with all of its rows.
     */
    private void saveOrgData() {
        if (entity.getDyList() == null) {
            return;
        }
        Map<String, List<DynamicObject>> dataMap = entity.getDyList().stream().collect(Collectors.groupingBy(
            dy -> dy.getDataEntityType().getName(), LinkedHashMap::new, Collectors.toList()));
        dataMap.forEach((entityNumber, dataList) -> {
            if (VIRTUAL_ORG.equals(entityNumber)) {
                saveVirtualOrgs(dataList);
            } else {
                new HisModelAPIService().createDataVersions(HisModelHelper.buildOneHisParam(entityNumber, dataList));
            }
        });
    }

    /**
     * 保存虚拟组织，已有的虚拟组织更新
     */
    private void saveVirtualOrgs(List<DynamicObject> virtualOrgs) {
        // An incoming virtual org with id 0 whose orgid is already stored takes over the stored
        // id, so the save updates that row instead of adding a second one. For example, orgid 100
        // arriving with id 0, where a row with orgid 100 and id 5 is stored, is saved as id 5.
        HRBaseServiceHelper virtualHelper = new HRBaseServiceHelper(VIRTUAL_ORG);
        Map<Long, Long> storedIds = new LinkedHashMap<>();
        for (DynamicObject stored : virtualHelper.queryOriginalArray("id,orgid", new QFilter[]{new QFilter("orgid", "in",
            virtualOrgs.stream().map(dy -> dy.getLong("orgid")).collect(Collectors.toList()))})) {
            storedIds.put(stored.getLong("orgid"), stored.getLong("id"));
        }
        for (DynamicObject virtualOrg : virtualOrgs) {
            long orgId = virtualOrg.getLong("orgid");
            if (virtualOrg.getLong("id") == 0L && storedIds.containsKey(orgId)) {
                virtualOrg.set("id", storedIds.get(orgId));
            }
            // The parent from the list becomes the virtual org's parentorg. An org that is a root
            // in the list (0), or that is not in the list at all, keeps the parent it came with.
            Long parentId = parentMap.get(orgId);
            if (parentId != null && parentId != 0L) {
                virtualOrg.set("parentorg", parentId);
            }
        }
        // The option passes the struct project id to the save and sets permission-check skip flags
        // for this nested save.
        OperateOption option = OperateOption.create();
        option.setVariableValue("OP_STRUCT_PROJECT_ID_KEY", String.valueOf(entity.getStructProjectId()));
        option.setVariableValue("ishasright", Boolean.TRUE.toString());
        option.setVariableValue("skipCheckDataPermission", Boolean.TRUE.toString());
        option.setVariableValue("skipCheckSpecialDataPermission", Boolean.TRUE.toString());
        // A failed save throws an exception that gathers the operation's messages, so no structure
        // is placed on top of unsaved virtual orgs.
        OperationResult result = new OperationServiceImpl().localInvokeOperation("btnsave",
            virtualOrgs.toArray(new DynamicObject[0]), option);
        if (!result.isSuccess()) {
            throw OperationResultHelper.toException(result);
        }
    }


    /**
     * 自某日起将组织置于上级组织下，已在其下则不变
     */
    private void placeOrg(long structProjectId, long orgId, long parentId, Date day) {
        // Looks up the org's structure row in effect on the day. With none, the org is added from
        // its current version, and nothing happens if it has no current version. With a row under
        // another parent, the org is moved. For example, an org under org 3 on that day stays as
        // it is when its listed parent is 3, and is moved when the listed parent is 4.
        DynamicObject[] structs = OrgStructRepository.getInstance().queryOriginalHisDateStructDys(structProjectId, day,
            new QFilter("adminorg", "=", orgId), null);
        if (structs.length == 0) {
            DynamicObject org = OrgRepository.getInstance().loadCurrentVersionOrgDy(orgId);
            if (org != null) {
                OrgStructHelper.addOrgStruct(structProjectId, org, parentId, day);
            }
        } else if (structs[0].getLong("parentorg.id") != parentId) {
            OrgStructHelper.moveOrgStruct(structProjectId, orgId, parentId, day);
        }
    }

    /**
     * 架构移出：当日之前开始的在前一日结束，否则删除
     */
    private void removeStruct(long structId, Date day) {
        // A row that started before the day keeps its past and ends the day before. A row that
        // starts on the day or later never takes effect, so it is deleted.
        HRBaseServiceHelper helper = OrgStructRepository.getInstance().getServiceHelper();
        DynamicObject struct = helper.loadOne(structId);
        if (struct.getDate("startdate").before(day)) {
            struct.set("enddate", OrgStructHelper.dayBefore(day));
            helper.save(struct);
        } else {
            helper.delete(new Object[]{structId});
        }
    }
}
