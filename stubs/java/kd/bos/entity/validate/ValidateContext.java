/*
 * Part of the platform stand-in: what the validators of one operation share.
 */
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;

public class ValidateContext {

    private final MainEntityType billEntityType;
    private final OperateOption option;
    private final ValidateResultCollection validateResults = new ValidateResultCollection();

    public ValidateContext(MainEntityType billEntityType, OperateOption option) {
        this.billEntityType = billEntityType;
        this.option = option;
    }

    public MainEntityType getBillEntityType() {
        return billEntityType;
    }

    public OperateOption getOption() {
        return option;
    }

    public ValidateResultCollection getValidateResults() {
        return validateResults;
    }
}
