/*
 * Disable operation for a structure project. It only registers StructProjectValidator, and its
 * transaction step is empty, so it does no work of its own inside the transaction.
 */
package kd.hr.haos.opplugin.web.otherframework;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.haos.opplugin.web.validate.StructProjectValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/*
 * 结构项目 - 停用
 */
public final class StructProjectDisableOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new StructProjectValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs event) {
    }
}
