/*
 * The name that an in-flight org change bill gives an org.
 */
package kd.hr.haos.business.domain.adminorg.models;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 在途单据中的组织名称
 */
public class OrgBatchNameDto {

    /**
     * adminOrgId and adminOrgBoId are kept apart, so a caller can match the bill's org either by
     * row id or by boid.
     */
    private final Long adminOrgId;
    private final Long adminOrgBoId;
    private final ILocaleString name;
    private final String billNo;

    /**
     * The values are stored as given, with no checks on null. All fields are final and have only
     * getters, so the object does not change after it is built.
     */
    public OrgBatchNameDto(Long adminOrgId, Long adminOrgBoId, ILocaleString name, String billNo) {
        this.adminOrgId = adminOrgId;
        this.adminOrgBoId = adminOrgBoId;
        this.name = name;
        this.billNo = billNo;
    }

    public Long getAdminOrgId() {
        return adminOrgId;
    }

    public Long getAdminOrgBoId() {
        return adminOrgBoId;
    }

    public ILocaleString getName() {
        return name;
    }

    public String getBillNo() {
        return billNo;
    }
}
