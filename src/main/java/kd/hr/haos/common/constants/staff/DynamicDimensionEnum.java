/*
 * The flexible staffing dimensions: each is a key that a dynamic dimension takes in its
 * staffdimension field, so their number caps how many dimensions can be added.
 */
package kd.hr.haos.common.constants.staff;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

/**
 * 扩展维度枚举
 */
public enum DynamicDimensionEnum {

    FLEX_DIMENSION_1("flexdim1"),
    FLEX_DIMENSION_2("flexdim2"),
    FLEX_DIMENSION_3("flexdim3"),
    FLEX_DIMENSION_4("flexdim4"),
    FLEX_DIMENSION_5("flexdim5");

    private final String key;

    DynamicDimensionEnum(String key) {
        this.key = key;
    }

    /**
     * 所有扩展维度标识，按顺序
     */
    public static Collection<String> getFlexDimensionKey() {
        return Arrays.stream(values()).map(dim -> dim.key).collect(Collectors.toList());
    }
}
