/*
 * Checks staffing projects on enabling with the rule that StaffCommonNameValidator applies on
 * save: a name may repeat no other name in the same enabled language, in the batch or among the
 * stored enabled projects.
 */
package kd.hr.haos.opplugin.web.staff.validate;

/**
 * desc: 启用时名称在同一语言下唯一
 */
public class StaffProjectEnableValidator extends StaffCommonNameValidator {
}
