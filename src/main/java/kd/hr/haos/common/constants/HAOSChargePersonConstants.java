/*
 * Names and values of the charge-person entity.
 */
package kd.hr.haos.common.constants;

/**
 * 部门负责人常量
 */
public interface HAOSChargePersonConstants {

    /**
     * 部门负责人实体
     */
    String HAOS_CHARGEPERSON = "haos_chargeperson";

    /**
     * 数据状态：生效
     */
    String DATA_STATUS_EFFECT = "1";

    /**
     * 数据状态：已解除
     */
    String DATA_STATUS_REMOVED = "2";
}
