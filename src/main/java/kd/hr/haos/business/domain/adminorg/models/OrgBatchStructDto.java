/*
 * The parent that an in-flight org change bill gives an org in a structure project.
 */
package kd.hr.haos.business.domain.adminorg.models;

/**
 * 在途单据中的组织架构分配
 */
public class OrgBatchStructDto {

    private final Long orgBoId;
    private final Long parentOrgBoId;
    private final long structProjectId;
    private final String billNo;

    public OrgBatchStructDto(Long orgBoId, Long parentOrgBoId, long structProjectId, String billNo) {
        this.orgBoId = orgBoId;
        this.parentOrgBoId = parentOrgBoId;
        this.structProjectId = structProjectId;
        this.billNo = billNo;
    }

    public Long getOrgBoId() {
        return orgBoId;
    }

    public Long getParentOrgBoId() {
        return parentOrgBoId;
    }

    public long getStructProjectId() {
        return structProjectId;
    }

    public String getBillNo() {
        return billNo;
    }
}
