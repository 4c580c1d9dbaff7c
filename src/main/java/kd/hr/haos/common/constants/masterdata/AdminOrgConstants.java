/*
 * The admin-org structure project (haos_structure) and the standard admin-org types that a root
 * org may have.
 */
package kd.hr.haos.common.constants.masterdata;

import java.util.Arrays;
import java.util.Collection;

/**
 * 行政组织主数据常量
 */
public class AdminOrgConstants {

    /** 行政组织架构方案 */
    public static final long ADMINORG_STRUCT = 1010L;

    /** 行政组织类型标准：集团、公司 */
    public static final Collection<Long> ADMIN_ORG_TYPE_COMPANY_AND_GROUP = Arrays.asList(1010L, 1020L);
}
