/*
 * Works on the structure rows of admin orgs (haos_adminorgstruct, see OrgStructRepository): reads
 * them by struct number, places a new org under its parent, moves an org with its subtree under
 * another parent from a day on, and orders orgs parents first. A struct number is the structnumber
 * of the org's current row.
 */
package kd.hr.haos.business.domain.org.helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.google.common.collect.BiMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.domain.adminorg.service.impl.OrgStructRepository;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 * 组织架构工具类
 */
public class OrgStructHelper {

    /**
     * 组织在架构方案中自某日起仍有效的架构
     *
     * @param structProjectIds     架构方案ids
     * @param boIds                组织boids
     * @param startDate            开始日期
     * @param structNumberToBoIdMap 填充组织结构编号与组织boid的对应关系
     * @return key:架构方案id_组织结构编号, value:架构
     */
    public static Map<String, List<DynamicObject>> getAllStructNumberMap(Collection<Long> structProjectIds, Set<Long> boIds,
                                                                        Date startDate, BiMap<String, Long> structNumberToBoIdMap) {
        // Rows of the given projects and orgs whose enddate is on or after the start day, i.e.
        // still valid from that day on, later ones included.
        DynamicObject[] structs = OrgStructRepository.getInstance().getServiceHelper().query(
            "structproject,adminorg,structlongnumber,startdate,enddate", new QFilter[]{
                new QFilter("structproject", "in", structProjectIds), new QFilter("adminorg", "in", boIds),
                new QFilter("enddate", ">=", HRDateTimeUtils.truncateDate(startDate))});
        Map<String, List<DynamicObject>> result = new HashMap<>(16);
        for (DynamicObject struct : structs) {
            String structNumber = struct.getString("adminorg.structnumber");
            // Rows whose org has no struct number can't be keyed and are skipped.
            if (structNumber == null || structNumber.isEmpty()) {
                continue;
            }
            // forcePut drops any other key already bound to this boid, keeping the map one-to-one;
            // meeting the same pair again for another row changes nothing.
            structNumberToBoIdMap.forcePut(structNumber, struct.getLong("adminorg.id"));
            // Key is project id and struct number, e.g. 100_B, and collects every period of that
            // org in that project.
            result.computeIfAbsent(struct.getLong("structproject.id") + "_" + structNumber, key -> new ArrayList<>()).add(struct);
        }
        return result;
    }

    /**
     * 自某日起将组织置于架构方案中的上级组织下
     *
     * @param org       组织当前行
     * @param parentBoId 上级组织boid，根组织为0
     */
    public static void addOrgStruct(long structProjectId, DynamicObject org, long parentBoId, Date date) {
        Date day = HRDateTimeUtils.truncateDate(date);
        // The parent's row valid on the day; null for a root (boid 0) or when the parent has no
        // row on that day.
        DynamicObject parent = queryStruct(structProjectId, parentBoId, day);
        String structNumber = org.getString("structnumber");
        HRBaseServiceHelper helper = OrgStructRepository.getInstance().getServiceHelper();
        DynamicObject struct = helper.generateEmptyDynamicObject();
        struct.set("structproject", structProjectId);
        struct.set("adminorg", org.getLong("boid"));
        struct.set("parentorg", parentBoId);
        // The long number is the parent's long number, "!" and the org's struct number, e.g.
        // parent R!A and org B give R!A!B; without a parent row it is just B.
        struct.set("structlongnumber", parent == null ? structNumber : parent.getString("structlongnumber") + "!" + structNumber);
        struct.set("startdate", day);
        struct.set("enddate", HRDateTimeUtils.getSysMaxDate());
        helper.save(struct);
    }

    /**
     * 自某日起将组织连同其下级调整到新的上级组织下：当日之前开始的架构在前一日结束，自当日起的架构改为新的长编码
     */
    public static void moveOrgStruct(long structProjectId, long boId, long parentBoId, Date date) {
        Date day = HRDateTimeUtils.truncateDate(date);
        DynamicObject org = queryStruct(structProjectId, boId, day);
        // An org with no row on the day in this project is left as it is.
        if (org == null) {
            return;
        }
        DynamicObject parent = queryStruct(structProjectId, parentBoId, day);
        String oldLongNumber = org.getString("structlongnumber");
        // The org's own segment is the part after the last "!", e.g. B from R!A!B; with no "!",
        // lastIndexOf gives -1 and the whole number is kept.
        String structNumber = oldLongNumber.substring(oldLongNumber.lastIndexOf('!') + 1);
        String newLongNumber = parent == null ? structNumber : parent.getString("structlongnumber") + "!" + structNumber;
        HRBaseServiceHelper helper = OrgStructRepository.getInstance().getServiceHelper();
        DynamicObject[] structs = helper.query("", new QFilter[]{new QFilter("structproject", "=", structProjectId),
            new QFilter("enddate", ">=", day)});
        for (DynamicObject struct : structs) {
            String longNumber = struct.getString("structlongnumber");
            // Keeps only the org's own row and its subtree; the "!" added to the prefix keeps a
            // sibling such as R!A!B2 out of R!A!B's subtree.
            if (!longNumber.equals(oldLongNumber) && !longNumber.startsWith(oldLongNumber + "!")) {
                continue;
            }
            DynamicObject moved = struct;
            // A row begun before the day is split: a copy with id 0 becomes a new row from the day
            // with the old end date, and the old row ends the day before, so earlier history keeps
            // the old numbers; rows from the day on change in place.
            if (struct.getDate("startdate").before(day)) {
                moved = helper.generateEmptyDynamicObject();
                HRDynamicObjectUtils.copy(struct, moved);
                moved.set("id", 0L);
                moved.set("startdate", day);
                struct.set("enddate", dayBefore(day));
                helper.save(struct);
            }
            // Swaps the old prefix for the new one, e.g. moving R!A!B under R!C turns R!A!B!D into
            // R!C!B!D.
            moved.set("structlongnumber", newLongNumber + longNumber.substring(oldLongNumber.length()));
            // Only the moved org's own row gets the new parent; its descendants keep theirs.
            if (struct.getLong("adminorg.id") == boId) {
                moved.set("parentorg", parentBoId);
            }
            helper.save(moved);
        }
    }

    private static DynamicObject queryStruct(long structProjectId, long boId, Date day) {
        // Boid 0 means no parent, so there is no row to look up.
        if (boId == 0) {
            return null;
        }
        DynamicObject[] structs = OrgStructRepository.getInstance().queryOriginalHisDateStructDys(structProjectId, day,
            new QFilter("adminorg", "=", boId), null);
        return structs.length == 0 ? null : structs[0];
    }

    /**
     * 前一日
     */
    public static Date dayBefore(Date day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(day);
        // Calendar rolls across month and year ends, e.g. 1 March gives the last day of February.
        calendar.add(Calendar.DATE, -1);
        return calendar.getTime();
    }

    /**
     * 上级在前排序：上级仍在未排入的组织中时排在其后；成环时余下的按原顺序排入
     */
    public static <T> List<T> sortParentFirst(Collection<T> orgs, Function<T, Long> idOf, Function<T, Long> parentIdOf) {
        List<T> sorted = new ArrayList<>(orgs.size());
        List<T> rest = new ArrayList<>(orgs);
        while (!rest.isEmpty()) {
            // Ids of orgs not yet placed; id 0 is left out, so a parent id of 0 never holds an org
            // back.
            Set<Long> restIds = rest.stream().map(idOf).filter(id -> id != 0L).collect(Collectors.toSet());
            // Orgs whose parent is not still waiting go next, in input order. Example: C under B,
            // B under A and A a root give A, then B, then C.
            List<T> ready = rest.stream().filter(org -> !restIds.contains(parentIdOf.apply(org)))
                .collect(Collectors.toList());
            // Nothing is ready only when the waiting orgs form a loop, e.g. X under Y and Y under
            // X; all of them then go in input order, which also ends the while loop.
            if (ready.isEmpty()) {
                ready = new ArrayList<>(rest);
            }
            sorted.addAll(ready);
            rest.removeAll(ready);
        }
        return sorted;
    }
}
