/*
 * One org of a struct project's structure: the org and its parent there (none for the root), with
 * the change that brings it (ChangeTransactionConstants). The other-structure page sends a list of
 * them as JSON.
 */
package kd.hr.haos.business.domain.structproject.models;

/**
 * 架构组织关系
 */
public class OtherStructVO {

    /** 组织boid */
    private Long orgId;
    /** 上级组织boid，根组织为空 */
    private Long parentId;
    /** 变动类型 */
    private Long changeTypeId;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Long getChangeTypeId() {
        return changeTypeId;
    }

    public void setChangeTypeId(Long changeTypeId) {
        this.changeTypeId = changeTypeId;
    }
}
