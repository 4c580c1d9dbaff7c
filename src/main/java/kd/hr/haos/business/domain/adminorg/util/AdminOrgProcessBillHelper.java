/*
 * What the in-flight org change bills (homs_orgbatchchgbill in status B or D, not yet effective)
 * do to orgs: changes, names, structure parents and cooperation relations; and the cooperation
 * relations of the stored orgs, with the search for a cooperation loop.
 */
package kd.hr.haos.business.domain.adminorg.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.models.CycleOrgBean;
import kd.hr.haos.business.domain.adminorg.models.OrgBatchCheckDto;
import kd.hr.haos.business.domain.adminorg.models.OrgBatchNameDto;
import kd.hr.haos.business.domain.adminorg.models.OrgBatchStructDto;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgBatchBillHelper;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgRepository;
import kd.hr.haos.common.constants.AdminOrgDetailConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 在途组织调整单工具类
 */
public class AdminOrgProcessBillHelper {

    /**
     * 在途单据的组织分录
     */
    private static List<DynamicObject> queryBillOrgs() {
        // Collects the org entries of every bill whose billstatus is B or D, bill by bill in query
        // order; each call runs the bill query afresh.
        List<DynamicObject> orgs = new ArrayList<>();
        for (DynamicObject bill : OrgBatchBillHelper.queryBills(new QFilter("billstatus", "in", new String[]{"B", "D"}))) {
            orgs.addAll(OrgBatchBillHelper.entryOrgs(bill));
        }
        return orgs;
    }

    /**
     * 在途单据中的组织变动
     */
    public static List<OrgBatchCheckDto> queryBillOrgList() {
        // One DTO per entry row in the order collected, so an org that appears in two in-flight
        // bills gives two DTOs, each with its own bill id and number.
        return queryBillOrgs().stream().map(org -> new OrgBatchCheckDto(org.getLong("adminorg.id"),
            org.getLong("parentorg.id"), org.getLong("billid"), org.getString("billno"), org.getLong("changetype.id"),
            org.getString("changetype.name"), org.getString("name"), org.getString("number"),
            org.getBoolean("tobedisableflag"))).collect(Collectors.toList());
    }

    /**
     * 在途单据中的协作关系
     *
     * @param excludeBillId 不含的单据，为空时取全部
     * @param withDisable   是否包含停用组织的协作关系
     */
    public static List<CycleOrgBean> queryBillOrgCoopList(Long excludeBillId, boolean withDisable) {
        List<CycleOrgBean> beans = new ArrayList<>();
        for (DynamicObject org : queryBillOrgs()) {
            // A null excludeBillId is compared as 0; when withDisable is false, entries whose
            // change type is the disable type add no relations.
            if (org.getLong("billid") == (excludeBillId == null ? 0L : excludeBillId)
                || !withDisable && AdminOrgDetailConstants.CHANGE_TYPE_DISABLE.equals(org.getLong("changetype.id"))) {
                continue;
            }
            // Each cooperation entry becomes one bean, from the org boid to the cooperating team's
            // boid, starting on the entry's bsed and running to the system max date.
            for (DynamicObject coop : org.getDynamicObjectCollection("cooprelentryentity")) {
                CycleOrgBean bean = assembleCurrentCycleOrg(org.getLong("adminorg.boid"), coop.getLong("cooporgteam.boid"),
                    org.getDate("bsed"));
                // Replaces the boid that assembleCurrentCycleOrg put in orgId with the entry's org
                // id, so the bean carries both keys for a containsCycle map keyed either way.
                bean.setOrgId(org.getLong("adminorg.id"));
                bean.setCoopTypeId(coop.getLong("coopreltype.id"));
                bean.setBillNo(org.getString("billno"));
                beans.add(bean);
            }
        }
        return beans;
    }

    /**
     * 某日生效的组织协作关系
     */
    public static List<CycleOrgBean> queryCoopOrgCollNotIncludeSubordination(Date date) {
        // A null date means today; the time of day is cut off so the filters below compare whole
        // days.
        Date day = HRDateTimeUtils.truncateDate(date == null ? new Date() : date);
        DynamicObject[] orgs = OrgRepository.getInstance().getServiceHelper().query("boid,bsed,bsled,cooprelentryentity",
            new QFilter[]{new QFilter("bsed", "<=", day), new QFilter("enable", "=", "1")});
        Map<String, CycleOrgBean> beans = new LinkedHashMap<>(16);
        for (DynamicObject org : orgs) {
            // Versions that ended before the day are dropped; a null bsled counts as open-ended,
            // and a version ending on the day itself is kept.
            if (org.getDate("bsled") != null && org.getDate("bsled").before(day)) {
                continue;
            }
            for (DynamicObject coop : org.getDynamicObjectCollection("cooprelentryentity")) {
                CycleOrgBean bean = assembleCurrentCycleOrg(org.getLong("boid"), coop.getLong("cooporgteam.id"),
                    org.getDate("bsed"));
                bean.setBsled(org.getDate("bsled"));
                bean.setCoopTypeId(coop.getLong("coopreltype.id"));
                // Key is org boid, relation type and cooperating org, e.g. 10_3_20; putIfAbsent
                // keeps the first version met, and the LinkedHashMap keeps that query order.
                beans.putIfAbsent(bean.getOrgBoid() + "_" + bean.getCoopTypeId() + "_" + bean.getCoopOrgId(), bean);
            }
        }
        return new ArrayList<>(beans.values());
    }

    /**
     * 当前组织的协作关系
     */
    public static CycleOrgBean assembleCurrentCycleOrg(long boId, long coopOrgId, Date bsed) {
        // Both orgId and orgBoid get the boid, and the end date is the system max date; callers
        // may overwrite orgId and the end date afterwards.
        CycleOrgBean bean = new CycleOrgBean();
        bean.setOrgId(boId);
        bean.setOrgBoid(boId);
        bean.setCoopOrgId(coopOrgId);
        bean.setBsed(bsed);
        bean.setBsled(HRDateTimeUtils.getSysMaxDate());
        return bean;
    }

    /**
     * 查找从协作组织出发回到当前组织的协作关系路径
     *
     * @param current 当前协作关系
     * @param coopMap 协作关系，key为组织id（byOrgId）或组织boid
     * @param byOrgId coopMap是否以组织id为key
     * @return 构成闭环的协作关系路径，无闭环时为空
     */
    public static Deque<CycleOrgBean> containsCycle(CycleOrgBean current, Map<Long, List<CycleOrgBean>> coopMap,
                                                    boolean byOrgId) {
        // Searches depth first from the cooperating org, following each bean to its cooperating
        // org, until the target is reached. Example: current A→B with coopMap B:[B→C], C:[C→A]
        // gives the path [B→C, C→A]; the current bean itself is not in it. The map's keys must be
        // the same kind of id as getCoopOrgId.
        Deque<CycleOrgBean> path = new ArrayDeque<>();
        long target = byOrgId ? current.getOrgId() : current.getOrgBoid();
        return findPath(current.getCoopOrgId(), target, coopMap, new HashSet<>(), path) ? path : new ArrayDeque<>();
    }

    private static boolean findPath(long orgId, long target, Map<Long, List<CycleOrgBean>> coopMap, Set<Long> visited,
                                    Deque<CycleOrgBean> path) {
        if (orgId == target) {
            return true;
        }
        // The visited set is shared by the whole search, so each org is expanded once and a loop
        // that misses the target ends here instead of recursing forever.
        if (!visited.add(orgId)) {
            return false;
        }
        for (CycleOrgBean bean : coopMap.getOrDefault(orgId, Collections.emptyList())) {
            path.addLast(bean);
            if (findPath(bean.getCoopOrgId(), target, coopMap, visited, path)) {
                return true;
            }
            // This bean led nowhere, so it leaves the path before the next bean is tried.
            path.removeLast();
        }
        return false;
    }

    /**
     * 在途单据中各上级组织下的组织名称，key:上级组织id
     */
    public static Map<Long, List<OrgBatchNameDto>> queryBillOrgNameKeySet(Set<Long> parentIds) {
        // Only entries whose parent id is in parentIds are kept and grouped by that parent; a
        // requested parent with no entries has no key in the map.
        return queryBillOrgs().stream().filter(org -> parentIds.contains(org.getLong("parentorg.id")))
            .collect(Collectors.groupingBy(org -> org.getLong("parentorg.id"),
                Collectors.mapping(org -> new OrgBatchNameDto(org.getLong("adminorg.id"), org.getLong("adminorg.boid"),
                    org.getLocaleString("name"), org.getString("billno")), Collectors.toList())));
    }

    /**
     * 在途单据中组织在架构方案中的上级
     */
    public static List<OrgBatchStructDto> queryBillOrgStructList(Set<Long> structProjectIds) {
        List<OrgBatchStructDto> dtos = new ArrayList<>();
        for (DynamicObject org : queryBillOrgs()) {
            for (DynamicObject struct : org.getDynamicObjectCollection("struct_project_entry")) {
                long structProjectId = struct.getLong("struct_project.id");
                // Only structure entries for a requested project that name a parent org give a
                // DTO.
                if (structProjectIds.contains(structProjectId) && struct.getDynamicObject("struct_parent_org") != null) {
                    dtos.add(new OrgBatchStructDto(org.getLong("adminorg.boid"), struct.getLong("struct_parent_org.boid"),
                        structProjectId, org.getString("billno")));
                }
            }
        }
        return dtos;
    }
}
