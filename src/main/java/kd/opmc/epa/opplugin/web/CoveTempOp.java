/*
 * Operation plugin that adds one extra field key to the loaded properties and leaves the
 * transaction-start hook empty.
 */
package kd.opmc.epa.opplugin.web;

import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public class CoveTempOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("hehe");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
    }
}
