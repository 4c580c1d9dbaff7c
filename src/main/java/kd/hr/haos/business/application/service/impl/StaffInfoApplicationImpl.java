/*
 * Stores staff records (haos_staff) with their use-org rows, and rebuilds their detail rows from
 * them: one use-org detail per use org, one duty-org detail per row of its duty-org entry and one
 * multi-dimension detail per row of each flexible dimension's entry. A new record waits to be
 * enabled (enable "10") and its details wait with it (datastatus "-3"); the details of a stored
 * record are effective ("1") and enabled while the record is. Deleting a record deletes its
 * details and its report rows.
 */
package kd.hr.haos.business.application.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.application.service.IStaffInfoApplication;
import kd.hr.haos.business.domain.staff.helper.StaffExtEntryHelper;
import kd.hr.haos.business.domain.staff.service.impl.StaffReportService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 编制信息应用服务
 */
public class StaffInfoApplicationImpl implements IStaffInfoApplication {

    /**
     * These are the three detail entities that deleteDetails clears by staff id, and they match
     * the entities saveStaffInfo writes, so each save replaces the whole detail set of its
     * records. A detail entity written by saveStaffInfo but missing here would keep its old rows
     * and gain duplicates on every save.
     */
    private static final String[] DETAIL_ENTITIES = {"haos_useorgdetail", "haos_dutyorgdetail", "haos_muldimendetail"};

    @Override
    public void saveStaffInfo(DynamicObject[] staffs) {
        // A record with an empty enable is set to "10" before the save, so newDetail later reads
        // "10" and marks its details as waiting; a record whose enable is already set keeps its
        // value.
        for (DynamicObject staff : staffs) {
            if (HRStringUtils.isEmpty(staff.getString("enable"))) {
                staff.set("enable", "10");
            }
        }
        // The records are stored before any detail is built, and newDetail reads each record's id
        // and enable after this save.
        new HRBaseServiceHelper("haos_staff").save(staffs);
        // Old details are removed before new ones are built, so a use org or entry row dropped
        // from a record leaves no detail behind.
        deleteDetails(staffs);
        StaffExtEntryHelper helper = new StaffExtEntryHelper();
        List<DynamicObject> useOrgDetails = new ArrayList<>();
        List<DynamicObject> dutyOrgDetails = new ArrayList<>();
        List<DynamicObject> mulDetails = new ArrayList<>();
        for (DynamicObject staff : staffs) {
            // Each use-org row gives one use-org detail, whether or not it has any
            // flexible-dimension or duty-org rows.
            for (DynamicObject useOrg : staff.getDynamicObjectCollection("bentryentity")) {
                useOrgDetails.add(newDetail("haos_useorgdetail", staff, useOrg));
                for (String prefix : helper.getAllMulPrefix()) {
                    String entity = prefix + "entryentity";
                    // A prefix whose entry is not a property of this use-org row is skipped, so
                    // rows that lack some entries do not fail.
                    if (!useOrg.containsProperty(entity)) {
                        continue;
                    }
                    for (DynamicObject row : useOrg.getDynamicObjectCollection(entity)) {
                        // For a flexible dimension, the value is read from the row field named
                        // prefix + the dimension's staffdimension + ".id"; with prefix "p" and
                        // staffdimension "x" it reads "px.id".
                        if (StaffExtEntryHelper.isFlexDim(prefix)) {
                            DynamicObject dim = helper.getDimByPrefix(prefix);
                            DynamicObject detail = newDetail("haos_muldimendetail", staff, useOrg);
                            detail.set("dimension", dim);
                            detail.set("dimvalue", row.getLong(prefix + dim.getString("staffdimension") + ".id"));
                            mulDetails.add(detail);
                        } else {
                            // Any prefix that is not a flexible dimension is taken as a duty-org
                            // entry, and its row's dutyorg is copied to the detail.
                            DynamicObject detail = newDetail("haos_dutyorgdetail", staff, useOrg);
                            detail.set("dutyorg", row.getDynamicObject("dutyorg"));
                            dutyOrgDetails.add(detail);
                        }
                    }
                }
            }
        }
        new HRBaseServiceHelper("haos_useorgdetail").save(useOrgDetails.toArray(new DynamicObject[0]));
        new HRBaseServiceHelper("haos_dutyorgdetail").save(dutyOrgDetails.toArray(new DynamicObject[0]));
        new HRBaseServiceHelper("haos_muldimendetail").save(mulDetails.toArray(new DynamicObject[0]));
    }

    @Override
    public void deleteStaffInfo(DynamicObject[] staffs) {
        // Details go first, then the staff records, and the same distinct ids are then passed to
        // the report service.
        deleteDetails(staffs);
        new HRBaseServiceHelper("haos_staff").delete(ids(staffs).toArray());
        new StaffReportService().saveReportData(ids(staffs));
    }

    /**
     * With staff enable "10" the detail gets datastatus "-3" and enable "0"; with "1" it gets "1"
     * and "1"; with any other value, such as "0", it gets datastatus "1" and enable "0".
     */
    private static DynamicObject newDetail(String entityNumber, DynamicObject staff, DynamicObject useOrg) {
        String enable = staff.getString("enable");
        DynamicObject detail = new HRBaseServiceHelper(entityNumber).generateEmptyDynamicObject();
        detail.set("staff", staff.getLong("id"));
        detail.set("useorg", useOrg.getDynamicObject("buseorg"));
        detail.set("datastatus", "10".equals(enable) ? "-3" : "1");
        detail.set("enable", "1".equals(enable) ? "1" : "0");
        return detail;
    }

    /**
     * One deleteByFilter runs per detail entity, matching every detail whose staff is in the given
     * ids.
     */
    private static void deleteDetails(DynamicObject[] staffs) {
        List<Long> staffIds = ids(staffs);
        for (String entityNumber : DETAIL_ENTITIES) {
            new HRBaseServiceHelper(entityNumber).deleteByFilter(new QFilter[]{new QFilter("staff", "in", staffIds)});
        }
    }

    /**
     * Null records are skipped and duplicate ids kept once, in first-seen order; an empty array
     * gives an empty list.
     */
    private static List<Long> ids(DynamicObject[] staffs) {
        return Arrays.stream(staffs).filter(Objects::nonNull).map(staff -> staff.getLong("id")).distinct()
                .collect(Collectors.toList());
    }
}
