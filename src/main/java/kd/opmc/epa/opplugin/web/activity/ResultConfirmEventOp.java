/*
 * Handles result confirmation and appeal operations on performance result records.
 * beginOperationTransaction switches on the operation key and writes a fixed code into either
 * appealstatus or confirmstatus on every record. It then passes the whole array to one of six
 * private methods, each of which calls PerfResultDomainService.update. An unrecognised key changes
 * no field and triggers no update. Three field keys are requested up front so the status fields
 * are loaded before the switch runs.
 */
package kd.opmc.epa.opplugin.web.activity;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.domain.perfresult.service.PerfResultDomainService;

/**
 * 结果确认事件
 */
public class ResultConfirmEventOp extends HRDataBaseOp {
    private static final PerfResultDomainService PERF_RESULT_CONFIRM_SERVICE = PerfResultDomainService.getInstance();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs event) {
        List<String> fieldKeys = event.getFieldKeys();
        // The status fields must be among the loaded keys, because each case below writes one of
        // them.
        fieldKeys.addAll(Arrays.asList("perfResultId", "confirmstatus", "appealstatus"));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] resultBills = e.getDataEntities();
        // The string switch is case-sensitive, so the key must match exactly. For example,
        // "appealreject" falls through to default and nothing is written.
        switch (e.getOperationKey()) {
            // 申诉驳回
            case "appealReject":
                for (DynamicObject dynamicObject : resultBills) {
                    // The status is set before the update call, so the update carries the new
                    // value.
                    dynamicObject.set("appealstatus", "G");
                }
                appealReject(resultBills);
                break;
            // 上报上级
            case "appealPass":
                for (DynamicObject dynamicObject : resultBills) {
                    dynamicObject.set("appealstatus", "C");
                }
                appealPass(resultBills);
                break;
            // 同意申诉
            case "appealAgree":
                for (DynamicObject dynamicObject : resultBills) {
                    dynamicObject.set("appealstatus", "D");
                }
                appealAgree(resultBills);
                break;
            // 结果确认-同意
            case "confirmAgree":
                for (DynamicObject dynamicObject : resultBills) {
                    // The confirmation cases write confirmstatus and leave appealstatus as it was
                    // loaded.
                    dynamicObject.set("confirmstatus", "D");
                }
                confirmAgree(resultBills);
                break;
            // 结果确认-上报上级
            case "confirmPass":
                for (DynamicObject dynamicObject : resultBills) {
                    dynamicObject.set("confirmstatus", "C");
                }
                confirmPass(resultBills);
                break;
            // 结果确认-申诉
            case "confirmReject":
                for (DynamicObject dynamicObject : resultBills) {
                    dynamicObject.set("confirmstatus", "G");
                }
                confirmReject(resultBills);
                break;
            // An unknown operation key leaves the records untouched and skips the service call.
            default:
                break;
        }
    }


    /**
     * 申诉-驳回
     */
    private void appealReject(DynamicObject[] resultBills) {
        // Each of the six action methods passes the already-modified array to the same update
        // call. They differ only in which switch branch calls them.
        PERF_RESULT_CONFIRM_SERVICE.update(resultBills);
    }

    /**
     * 申诉-上报上级
     */
    private void appealPass(DynamicObject[] resultBills) {
        PERF_RESULT_CONFIRM_SERVICE.update(resultBills);
    }

    /**
     * 申诉-同意
     */
    private void appealAgree(DynamicObject[] resultBills) {
        PERF_RESULT_CONFIRM_SERVICE.update(resultBills);
    }

    /**
     * 结果确认-同意
     */
    private void confirmAgree(DynamicObject[] resultBills) {
        PERF_RESULT_CONFIRM_SERVICE.update(resultBills);
    }

    /**
     * 结果确认-上报上级
     */
    private void confirmPass(DynamicObject[] resultBills) {
        PERF_RESULT_CONFIRM_SERVICE.update(resultBills);
    }

    /**
     * 结果确认-申诉
     */
    private void confirmReject(DynamicObject[] resultBills) {
        PERF_RESULT_CONFIRM_SERVICE.update(resultBills);
    }

}
