/*
 * The change types that an org's change in a structure carries.
 */
package kd.hr.haos.common.constants.changetransaction;

/**
 * 变动事务常量
 */
public class ChangeTransactionConstants {

    /** 变动类型：组织新设 */
    public static final Long ADD = 1010L;
}
