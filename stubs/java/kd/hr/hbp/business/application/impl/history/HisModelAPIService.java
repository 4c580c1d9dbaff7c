/*
 * Part of the platform stand-in: the HR history model. A record is its business object (boid) and
 * its versions. The row whose id is the boid (iscurrentversion "1") holds the version in effect
 * today, or the first pending one while none is; references to the record point at that row. Each
 * version is also a row of its own (iscurrentversion "0") with bsed, bsled and the datastatus of
 * HisModelDataStatusEnum that its dates give. firstbsed is the bsed of the record's first version.
 */
package kd.hr.hbp.business.application.impl.history;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;
import kd.hr.hbp.business.service.history.util.HisModelCopyUtil;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.model.history.param.HisCreateVersionParam;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class HisModelAPIService {

    /**
     * Stores each data row as a new version from its bsed on. A row whose boid is a stored record
     * adds a version to it: a version starting the same day is replaced, the one in effect that day
     * ends the day before, and the new one lasts until the next version starts. Any other row
     * starts a new record whose boid is the row's id (a new id when it has none); the row then
     * carries that id and boid. A row that is a version of the record is rewritten in place, with
     * its id. Gives the version rows in the order of the data.
     */
    public List<DynamicObject> createDataVersions(HisCreateVersionParam param) {
        String entity = param.getEntityNumber();
        List<DynamicObject> versions = new ArrayList<>();
        for (DynamicObject data : param.getDataList()) {
            long boId = data.getLong("boid");
            DynamicObject current = boId == 0 ? null : Store.find(entity, boId);
            if (current == null) {
                boId = data.getLong("id") == 0 ? Store.genId() : data.getLong("id");
                data.set("id", boId);
                data.set("boid", boId);
            } else if (versions(entity, boId).isEmpty()) {
                // A record stored without its version rows gets one for the data that it holds.
                DynamicObject version = new HisModelCopyUtil().copyTempVersionData(current);
                version.set("id", Store.genId());
                put(version);
            }
            DynamicObject own = current == null ? null : Store.find(entity, data.getLong("id"));
            boolean inPlace = own != null && own.getLong("boid") == boId && "0".equals(own.getString("iscurrentversion"));
            if (inPlace) {
                Store.remove(entity, own.getLong("id"));
            }
            Date bsed = HRDateTimeUtils.truncateDate(data.getDate("bsed") == null ? new Date() : data.getDate("bsed"));
            for (DynamicObject other : versions(entity, boId)) {
                if (other.getDate("bsed").equals(bsed)) {
                    Store.remove(entity, other.getLong("id"));
                }
            }
            DynamicObject version = new HisModelCopyUtil().copyTempVersionData(data);
            version.set("id", inPlace ? own.getLong("id") : Store.genId());
            version.set("boid", boId);
            version.set("bsed", bsed);
            version.set("bsled", HRDateTimeUtils.getSysMaxDate());
            put(version);
            // The end dates of all the record's versions follow from their start dates.
            rechain(entity, boId);
            refreshCurrent(entity, boId);
            versions.add(Store.find(entity, version.getLong("id")));
        }
        return versions;
    }

    private static List<DynamicObject> versions(String entity, long boId) {
        return Store.rows(entity).stream()
                .filter(row -> row.getLong("boid") == boId && "0".equals(row.getString("iscurrentversion")))
                .sorted(Comparator.comparing(row -> row.getDate("bsed"))).collect(Collectors.toList());
    }

    /** Stores a version with the data status that its dates give today. */
    private static void put(DynamicObject version) {
        Date today = HRDateTimeUtils.truncateDate(new Date());
        Date bsled = version.getDate("bsled");
        HisModelDataStatusEnum status = version.getDate("bsed").after(today) ? HisModelDataStatusEnum.TO_BE_EFFECT
                : bsled != null && bsled.before(today) ? HisModelDataStatusEnum.EXPIRED
                : HisModelDataStatusEnum.EFFECTING;
        version.set("datastatus", status.getStatus());
        Store.put(version);
    }

    /** Writes the record's row from the version in effect today, else the first pending one. */
    private static void refreshCurrent(String entity, long boId) {
        List<DynamicObject> versions = versions(entity, boId);
        Date firstBsed = versions.get(0).getDate("firstbsed") != null
                && versions.get(0).getDate("firstbsed").before(versions.get(0).getDate("bsed"))
                ? versions.get(0).getDate("firstbsed") : versions.get(0).getDate("bsed");
        DynamicObject source = versions.stream()
                .filter(v -> HisModelDataStatusEnum.EFFECTING.getStatus().equals(v.getString("datastatus"))).findFirst()
                .orElse(versions.stream()
                        .filter(v -> HisModelDataStatusEnum.TO_BE_EFFECT.getStatus().equals(v.getString("datastatus")))
                        .findFirst().orElse(versions.get(versions.size() - 1)));
        for (DynamicObject version : versions) {
            if (!firstBsed.equals(version.getDate("firstbsed"))) {
                version.set("firstbsed", firstBsed);
                Store.put(version);
            }
        }
        DynamicObject current = Store.copy(source, false);
        HisModelCopyUtil.clearEntryIds(current);
        current.set("id", boId);
        current.set("iscurrentversion", "1");
        Store.put(current);
    }

    private static Date dayBefore(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, -1);
        return calendar.getTime();
    }

    /** Each version lasts until the day before the next one starts, the last one without end; statuses as of today. */
    private static void rechain(String entity, long boId) {
        List<DynamicObject> versions = versions(entity, boId);
        for (int i = 0; i < versions.size(); i++) {
            versions.get(i).set("bsled", i + 1 < versions.size() ? dayBefore(versions.get(i + 1).getDate("bsed"))
                    : HRDateTimeUtils.getSysMaxDate());
            put(versions.get(i));
        }
    }

    /**
     * The platform's delete of a version row: the version before it lasts in its place and the
     * record's row is rewritten; a record left with no version is deleted.
     */
    public void deleteVersion(String entity, long versionId) {
        long boId = Store.find(entity, versionId).getLong("boid");
        Store.remove(entity, versionId);
        if (versions(entity, boId).isEmpty()) {
            Store.remove(entity, boId);
            return;
        }
        rechain(entity, boId);
        refreshCurrent(entity, boId);
    }
}
