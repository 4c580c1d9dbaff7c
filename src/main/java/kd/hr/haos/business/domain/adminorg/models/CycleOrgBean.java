/*
 * One cooperation relation for the loop search: the org (id and boid), the cooperating org, the
 * relation type, the dates it holds and, for a relation of an in-flight bill, the bill number.
 */
package kd.hr.haos.business.domain.adminorg.models;

import java.util.Date;

/**
 * 协作关系成环校验对象
 */
public class CycleOrgBean {

    private Long orgId = 0L;
    private Long orgBoid = 0L;
    private Long coopOrgId = 0L;
    private Long coopTypeId = 0L;
    private Date bsed;
    private Date bsled;
    private String billNo;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Long getOrgBoid() {
        return orgBoid;
    }

    public void setOrgBoid(long orgBoid) {
        this.orgBoid = orgBoid;
    }

    public Long getCoopOrgId() {
        return coopOrgId;
    }

    public void setCoopOrgId(long coopOrgId) {
        this.coopOrgId = coopOrgId;
    }

    public Long getCoopTypeId() {
        return coopTypeId;
    }

    public void setCoopTypeId(long coopTypeId) {
        this.coopTypeId = coopTypeId;
    }

    public Date getBsed() {
        return bsed;
    }

    public void setBsed(Date bsed) {
        this.bsed = bsed;
    }

    public Date getBsled() {
        return bsled;
    }

    public void setBsled(Date bsled) {
        this.bsled = bsled;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
