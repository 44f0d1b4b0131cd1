/*
 * Rolls back changes in progress on workflows when the records that list them are deleted. For
 * each deleted record, the flow ids in its flowentry rows are used to fetch the temporary
 * workflows currently under change. Each temporary workflow is then overwritten with the data of
 * the historical version it was taken from, matched by boid. The overwritten workflows are saved
 * in one batch per record.
 */
package kd.opmc.epa.opplugin.web.perfworkflow;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;

public class PerfWorkFlowHisDeleteOp extends HRDataBaseOp {
    private static final WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = WorkFlowApplicationService.getInstance();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // Requests the flow id and flow version id columns of flowentry so they are loaded on the
        // deleted records.
        args.getFieldKeys().add("flowentry.flowid");
        args.getFieldKeys().add("flowentry.flowvid");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Runs the base handling first, then rolls back each record at the start of the
        // operation's transaction.
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject flow : dataEntities) {
            // 工作流相关操作
            rollbackFlows(flow);
        }
    }

    private void rollbackFlows(DynamicObject flow) {
        DynamicObjectCollection dynamicObjects = flow.getDynamicObjectCollection("flowentry");
        List<Long> flowIds = dynamicObjects.stream().map(
                dynamicObject -> dynamicObject.getLong("flowid")).collect(Collectors.toList());

        if (flowIds.isEmpty()) {
            // 没有工作流id，直接跳过
            return;
        }
        // 获取变更状态下的工作流数据
        DynamicObject[] copyTempWorkflow = WORK_FLOW_APPLICATION_SERVICE.getCurrentTempWorkflows(flowIds);

        // With no temporary workflows there is nothing under change, so nothing is saved.
        if (copyTempWorkflow.length > 0) {
            // 将来源历史版本的数据复制为变更状态下的工作流数据
            List<Long> hisVersionFlows = Arrays.stream(copyTempWorkflow)
                    .map(dynamicObject -> dynamicObject.getLong("sourcevid"))
                    .collect(Collectors.toList());

            // Loads, in one query, all the historical versions that the temporary workflows point
            // to through sourcevid.
            DynamicObject[] allWorkFlows = WORK_FLOW_APPLICATION_SERVICE.getWorkflowsByVids(hisVersionFlows);
            DynamicObjectCollection collection = new DynamicObjectCollection();

            // Pairs each historical version with the temporary workflow that has the same boid; a
            // historical version with no matching temporary workflow is left out of the save.
            for (DynamicObject backupFlow : allWorkFlows){
                long backupBoId = backupFlow.getLong("boid");
                for (DynamicObject changeFlow : copyTempWorkflow){
                    long changeBoId = changeFlow.getLong("boid");
                    if (backupBoId != changeBoId){
                        // 同一个boId的才复制，不同boId跳过
                        continue;
                    }
                    // 复制非id以及历史版本相关的字段
                    Set<String> ignoreFieldsAll = Stream.of("id", "masterid", "sourcevid", "boid",
                            "iscurrentversion", "hisversion").collect(Collectors.toSet());
                    // The ignored fields let the temporary workflow keep its own id, master id,
                    // boid and version links while it takes on the historical content.
                    HRDynamicObjectUtils.copy(backupFlow, changeFlow, ignoreFieldsAll, true);
                    String publishStatus = backupFlow.getString("publishstatus");
                    // These two fields are set after the copy, so the copy cannot overwrite them;
                    // they change only when the historical publish status is "10".
                    if (HRStringUtils.equals(publishStatus, "10")){
                        changeFlow.set("status", "A");
                        changeFlow.set("datastatus", "-3");
                    }
                    collection.add(changeFlow);
                    // Stops at the first temporary workflow with this boid, so a second one
                    // sharing that boid is not restored from this version.
                    break;
                }
            }
            // Saves all the restored temporary workflows for this record together in one call.
            WORK_FLOW_APPLICATION_SERVICE.save(collection);
        }

    }
}
