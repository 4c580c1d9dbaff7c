/*
 * Entities of the other structures: the orgs of a non-admin structure type (stored with the admin
 * orgs), their roles, the role templates of a structure type and the members of a role, and the
 * business status of a role or a member.
 */
package kd.hr.haos.common.constants.otherstruct;

/**
 * 其他架构常量
 */
public interface OthStructConstants {

    /** 其他架构组织 */
    String OTHER_ADMIN_ORG = "haos_otheradminorg";
    /** 角色 */
    String OTH_ROLE = "haos_othrole";
    /** 角色模板 */
    String OTH_ROLE_TPL = "haos_othroletpl";
    /** 角色任职人员 */
    String OTH_EMP_ROLE = "haos_othemprole";
    /** 业务状态：生效中 */
    String BUSINESS_STATUS_EFFECT = "1";
    /** 业务状态：已失效 */
    String BUSINESS_STATUS_INVALID = "2";
}
