/*
 * An org in an in-flight org change bill: the org, the change that the bill makes to it and the
 * bill. afterParentBoId is the parent the org will have after the bill, 0 when it has none.
 */
package kd.hr.haos.business.domain.adminorg.models;

/**
 * 在途单据中的组织变动
 */
public class OrgBatchCheckDto {

    private final Long orgBoId;
    private final Long afterParentBoId;
    private final Long billId;
    private final String billNo;
    private final Long changeTypeId;
    private final String changeTypeName;
    private final String name;
    private final String number;
    private final boolean tobeDisableFlag;

    public OrgBatchCheckDto(Long orgBoId, Long afterParentBoId, Long billId, String billNo, Long changeTypeId,
                            String changeTypeName, String name, String number, boolean tobeDisableFlag) {
        this.orgBoId = orgBoId;
        this.afterParentBoId = afterParentBoId;
        this.billId = billId;
        this.billNo = billNo;
        this.changeTypeId = changeTypeId;
        this.changeTypeName = changeTypeName;
        this.name = name;
        this.number = number;
        this.tobeDisableFlag = tobeDisableFlag;
    }

    public Long getOrgBoId() {
        return orgBoId;
    }

    public Long getAdminOrgBoid() {
        return orgBoId;
    }

    public Long getAfterParentBoId() {
        return afterParentBoId;
    }

    public Long getBillId() {
        return billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public Long getChangeTypeId() {
        return changeTypeId;
    }

    public String getChangeTypeName() {
        return changeTypeName;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public boolean isTobeDisableFlag() {
        return tobeDisableFlag;
    }
}
