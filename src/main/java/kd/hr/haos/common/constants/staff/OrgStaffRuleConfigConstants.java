/*
 * Constants of the staffing rule configuration. The classes of that area implement it; they name no
 * member of it yet.
 */
package kd.hr.haos.common.constants.staff;

/**
 * 编制规则配置常量
 */
public interface OrgStaffRuleConfigConstants {
}
