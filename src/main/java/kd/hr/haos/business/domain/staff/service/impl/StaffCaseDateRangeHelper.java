/*
 * Date ranges of staff cases: a case covers the days from bsed to bsled, both included, and with
 * no bsled it stays open. Two ranges overlap when they share a day.
 */
package kd.hr.haos.business.domain.staff.service.impl;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.util.IdAndDateRangeBo;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 编制个例日期范围工具
 */
public class StaffCaseDateRangeHelper {

    private StaffCaseDateRangeHelper() {
    }

    public static IdAndDateRangeBo buildBo(DynamicObject staffCase) {
        return new IdAndDateRangeBo(staffCase.getLong("id"), staffCase.getDate("bsed"), staffCase.getDate("bsled"));
    }

    /**
     * 日期范围是否与其他（主键不同的）范围有交集
     */
    public static boolean isDateInterval(IdAndDateRangeBo bo, List<IdAndDateRangeBo> others) {
        if (others == null) {
            return false;
        }
        return others.stream().filter(other -> !Objects.equals(other.getId(), bo.getId()))
                .anyMatch(other -> startsBy(bo, other.getEndDate()) && startsBy(other, bo.getEndDate()));
    }

    /** Whether the range starts on or before the day, an open end being no bound. */
    private static boolean startsBy(IdAndDateRangeBo bo, Date day) {
        return day == null || bo.getStartDate() == null || !HRDateTimeUtils.dayAfter(bo.getStartDate(), day);
    }
}
