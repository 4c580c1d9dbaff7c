/*
 * Turns a failed nested operation into the exception that fails the operation around it.
 */
package kd.hr.haos.business.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 操作结果工具类
 */
public class OperationResultHelper {

    /**
     * 失败的操作结果转为异常，提示为结果的消息与各条错误或校验信息，逐行
     *
     * @param result 操作结果，可为空
     * @return 异常
     */
    public static KDBizException toException(OperationResult result) {
        List<String> messages = new ArrayList<>();
        if (result != null) {
            if (HRStringUtils.isNotEmpty(result.getMessage())) {
                messages.add(result.getMessage());
            }
            result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).forEach(messages::add);
        }
        return new KDBizException(String.join(System.lineSeparator(), messages));
    }
}
