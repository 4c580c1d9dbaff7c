/*
 * Constants of the staff (编制信息) area. The classes of that area implement it; they name no member of it yet.
 */
package kd.hr.haos.common.constants.staff;

/**
 * 人力编制常量
 */
public interface OrgStaffConstants {
}
