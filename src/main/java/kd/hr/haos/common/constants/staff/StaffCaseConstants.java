/*
 * Constants of the staff case area. The classes of that area implement it; they name no member of it yet.
 */
package kd.hr.haos.common.constants.staff;

/**
 * 编制个例常量
 */
public interface StaffCaseConstants {
}
