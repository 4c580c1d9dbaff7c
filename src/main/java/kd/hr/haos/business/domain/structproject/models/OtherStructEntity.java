/*
 * What OtherStructService saves in a struct project: the orgs with their parents from the effect
 * date on, and the org data that goes with them (dyList: new virtual orgs, or new versions of
 * history-model orgs). deleteRoot (also set as deleteFlag) tells whether the project's former root
 * leaves the structure when another org becomes the root; unset, it does.
 */
package kd.hr.haos.business.domain.structproject.models;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 架构保存参数
 */
public class OtherStructEntity {

    private List<OtherStructVO> otherStructList;
    private List<DynamicObject> dyList;
    private long structProjectId;
    private String enable;
    private Boolean deleteRoot;
    private Date effectDate;
    private boolean isImport;
    private Long rootOrgId;
    private boolean includeVirtual;

    public OtherStructEntity() {
    }

    public OtherStructEntity(List<OtherStructVO> otherStructList) {
        this.otherStructList = otherStructList;
    }

    public List<OtherStructVO> getOtherStructList() {
        return otherStructList;
    }

    public void setOtherStructList(List<OtherStructVO> otherStructList) {
        this.otherStructList = otherStructList;
    }

    public List<DynamicObject> getDyList() {
        return dyList;
    }

    public void setDyList(List<DynamicObject> dyList) {
        this.dyList = dyList;
    }

    public long getStructProjectId() {
        return structProjectId;
    }

    public void setStructProjectId(long structProjectId) {
        this.structProjectId = structProjectId;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    /**
     * 是否允许根组织移出架构
     */
    public boolean isDeleteRoot() {
        return deleteRoot == null || deleteRoot;
    }

    public void setDeleteRoot(boolean deleteRoot) {
        this.deleteRoot = deleteRoot;
    }

    public void setDeleteFlag(Boolean deleteFlag) {
        this.deleteRoot = deleteFlag;
    }

    public Date getEffectDate() {
        return effectDate;
    }

    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }

    public void setImport(boolean isImport) {
        this.isImport = isImport;
    }

    public void setRootOrgId(Long rootOrgId) {
        this.rootOrgId = rootOrgId;
    }

    public void setIncludeVirtual(boolean includeVirtual) {
        this.includeVirtual = includeVirtual;
    }
}
