/*
 * A record's id with the date range it covers; an end date of null leaves the range open.
 */
package kd.hr.haos.business.util;

import java.util.Date;

/**
 * 主键与日期范围
 */
public class IdAndDateRangeBo {

    private final Long id;
    private final Date startDate;
    private final Date endDate;

    public IdAndDateRangeBo(Long id, Date startDate, Date endDate) {
        this.id = id;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Long getId() {
        return id;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
