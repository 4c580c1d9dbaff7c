/*
 * Ids of the admin-org base data that the rules test against: the org change types
 * (haos_orgchangetype) and the admin-org classification (haos_orgteamtype). The CHANGE_TYPE_ names
 * are the ids of the same change types as the ID_CHANGETYPE_ ones.
 */
package kd.hr.haos.common.constants;

/**
 * 行政组织常量
 */
public class AdminOrgDetailConstants {

    /** 变动类型：组织新设 */
    public static final Long ID_CHANGETYPE_ADD = 1010L;
    /** 变动类型：上级调整 */
    public static final Long ID_CHANGETYPE_PARENT = 1020L;
    /** 变动类型：信息变更 */
    public static final Long ID_CHANGETYPE_INFO = 1030L;
    /** 变动类型：停用 */
    public static final Long ID_CHANGETYPE_DISABLE = 1040L;
    /** 变动类型：启用 */
    public static final Long ID_CHANGETYPE_ENABLE = 1050L;
    /** 变动类型：初始化 */
    public static final Long ID_CHANGETYPE_INIT = 1060L;
    /** 变动类型：修订生效 */
    public static final Long ID_CHANGETYPE_REVISEON = 1070L;
    /** 变动类型：拆分 */
    public static final Long CHANGE_TYPE_SPLIT = 1080L;
    /** 变动类型：合并 */
    public static final Long CHANGE_TYPE_MERGE = 1090L;
    public static final Long CHANGE_TYPE_DISABLE = ID_CHANGETYPE_DISABLE;
    public static final Long CHANGE_TYPE_PARENT = ID_CHANGETYPE_PARENT;

    /** 组织分类：行政组织 */
    public static final Long ADMINORG_CLASSIFY_ID = 1010L;

    /** 行政组织类型：集团 */
    public static final Long ID_ORGTYPE_GROUP = 1010L;
    /** 变动场景：组织新设 */
    public static final Long ID_CHANGESCENE_ADD = 1010L;
}
