/*
 * Names the detail entries that a use-org row of a staff record holds, one per prefix: the entry
 * <prefix>entryentity. The duty-org entry (prefix "duty") holds the field dutyorg; the entry of a
 * flexible dimension (prefix "mul" and the number of its key, "mul2" for flexdim2) holds the
 * dimension's value in the field <prefix><staffdimension>.
 */
package kd.hr.haos.business.domain.staff.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.domain.staff.service.impl.StaffDimensionRepository;
import kd.hr.haos.common.constants.staff.DynamicDimensionEnum;

/**
 * 编制明细分录工具
 */
public class StaffExtEntryHelper {

    /**
     * 任职部门明细前缀
     */
    public static final String DUTY_ORG_PREFIX = "duty";

    /**
     * 扩展维度明细前缀
     */
    private static final String FLEX_PREFIX = "mul";

    private Map<String, DynamicObject> prefixVsDimMap;

    /**
     * 全部明细前缀：任职部门及已有的扩展维度
     */
    public List<String> getAllMulPrefix() {
        List<String> prefixes = new ArrayList<>();
        prefixes.add(DUTY_ORG_PREFIX);
        prefixes.addAll(getPrefixVsDimMap().keySet());
        return prefixes;
    }

    /**
     * 是否扩展维度的前缀
     */
    public static boolean isFlexDim(String prefix) {
        return getFlexKey(prefix) != null;
    }

    /**
     * 前缀对应的维度
     */
    public DynamicObject getDimByPrefix(String prefix) {
        return getPrefixVsDimMap().get(prefix);
    }

    private Map<String, DynamicObject> getPrefixVsDimMap() {
        if (prefixVsDimMap == null) {
            List<String> flexKeys = new ArrayList<>(DynamicDimensionEnum.getFlexDimensionKey());
            prefixVsDimMap = new LinkedHashMap<>();
            Arrays.stream(StaffDimensionRepository.getInstance().listAllDimension())
                    .filter(dim -> flexKeys.contains(dim.getString("staffdimension")))
                    .forEach(dim -> prefixVsDimMap.put(
                            FLEX_PREFIX + (flexKeys.indexOf(dim.getString("staffdimension")) + 1), dim));
        }
        return prefixVsDimMap;
    }

    private static String getFlexKey(String prefix) {
        if (!prefix.startsWith(FLEX_PREFIX) || !prefix.substring(FLEX_PREFIX.length()).matches("\\d+")) {
            return null;
        }
        List<String> flexKeys = new ArrayList<>(DynamicDimensionEnum.getFlexDimensionKey());
        int index = Integer.parseInt(prefix.substring(FLEX_PREFIX.length())) - 1;
        return index < flexKeys.size() ? flexKeys.get(index) : null;
    }
}
