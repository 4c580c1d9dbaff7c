/*
 * Constants of the dynamic dimension area. The classes of that area implement it; they name no member of it yet.
 */
package kd.hr.haos.common.constants.staff;

/**
 * 维度常量
 */
public interface DimensionConstants {
}
