/*
 * Saves assessment activities in three stages. EvaluationActivitySaveValidator checks the period
 * dates and duplicates per scheme. beginOperationTransaction fills in defaults: the status, time
 * plan rows taken from the workflow's visible nodes, and assessment group rows taken from the
 * scheme's scope. endOperationTransaction re-queries the stored rows by id, back-fills workflow,
 * form and dynamic permission where the permission is empty, copies org and admin org from the
 * scheme, and saves those rows again.
 */
package kd.opmc.epa.opplugin.web.activity;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.utils.ActivityPermissionUtils;
import kd.opmc.epa.opplugin.web.activity.validator.EvaluationActivitySaveValidator;

/**
 * 考核活动保存事件
 */
public class EvaluationActivitySaveOp extends HRDataBaseOp {

    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();
    private static final AssessActivityEntityService ASSESS_ACTIVITY_ENTITY_SERVICE = AssessActivityEntityService.getInstance();

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Keeps the validators registered by the base class and adds the save-specific one after
        // them.
        super.onAddValidators(e);
        e.getValidators().add(new EvaluationActivitySaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // 设置活动状态为：待执行
            if (dataEntity.get("activitystatus") == null) {
                // The default is applied only when the status is null, so a status already set,
                // such as executing, is kept on a re-save.
                dataEntity.set("activitystatus", ActivityStatusEnum.TO_BE_EXECUTE.getValue());
            }
            // The dotted path reaches the workflow id through the execution scheme. The loaded
            // workflow's entryentity rows are the node settings that drive the time plan.
            long workFlowId = dataEntity.getLong("executescheme.perfworkflow.id");
            DynamicObject workFlowDynObj = ASSESS_ACTIVITY_APPLICATION_SERVICE.loadSingleWorkFlow(workFlowId);
            DynamicObjectCollection nodeSettingColl = workFlowDynObj.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection timePlanEntry = dataEntity.getDynamicObjectCollection("timeplanentry");
            // 设置时间计划
            if (timePlanEntry == null || timePlanEntry.size() == 0) {
                // Time plan rows are generated only when the entry is empty. Each row's seq is the
                // node's index in the workflow list, so hidden nodes leave gaps: if nodes 0 and 2
                // are visible and node 1 is hidden, the rows get seq 0 and 2.
                for (int i = 0; i < nodeSettingColl.size(); i++) {
                    DynamicObject nodeSetting = nodeSettingColl.get(i);
                    if (nodeSetting.getBoolean("isshow")) {
                        if (timePlanEntry != null) {
                            DynamicObject timePlan = timePlanEntry.addNew();
                            timePlan.set("activity", nodeSetting.getLong("node.id"));
                            timePlan.set("seq", i);
                        }
                    }
                }
            }
            // 设置考核组
            DynamicObjectCollection assessGroupEntry = dataEntity.getDynamicObjectCollection("assgroupentry");
            if (assessGroupEntry == null || assessGroupEntry.size() == 0) {
                long assessScopeId = dataEntity.getLong("executescheme.assessscope.id");
                // Group ids come from the scheme's assessment scope, and seq follows list order
                // from 0, so three ids give seq 0, 1 and 2.
                List<Long> assessGroupIdList = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryAssessGroupId(assessScopeId);
                for (int i = 0; i < assessGroupIdList.size(); i++) {
                    Long assessGroupId = assessGroupIdList.get(i);
                    if (assessGroupEntry != null) {
                        DynamicObject assessGroup = assessGroupEntry.addNew();
                        assessGroup.set("assgroup", assessGroupId);
                        assessGroup.set("seq", i);
                    }
                }
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        ActivityPermissionUtils.setActivityAndCopyFlow(dataEntities);
        // The map keyed by id lets the back-fill below find the entity saved in this operation.
        // Collectors.toMap throws IllegalStateException if two entities share an id.
        Map<Long, DynamicObject> activityMap = Arrays.stream(dataEntities).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        List<Long> ids = Arrays.stream(dataEntities).map(data -> data.getLong("id")).collect(Collectors.toList());
        String selectFields = "adminorg,org,perfworkflow,assessform,dynamicpermission,scheme.org,scheme.adminorg";
        // Edits are made on freshly queried rows carrying only the listed fields, not on the
        // in-memory entities. Those queried rows are what gets saved at the end.
        DynamicObject[] dynamicObjects = ASSESS_ACTIVITY_ENTITY_SERVICE.query(selectFields, new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject data : dynamicObjects) {
            // A permission reference counts as empty when it is null or has id 0. Only then are
            // the three fields copied from the entity saved in this operation.
            if (data.getDynamicObject("dynamicpermission") == null || data.getDynamicObject("dynamicpermission").getLong("id") == 0){
                // 动态权限为空时，用本次保存的数据回填
                Long activityId = data.getLong("id");
                data.set("perfworkflow", activityMap.get(activityId).getLong("perfworkflow"));
                data.set("assessform", activityMap.get(activityId).getLong("assessform"));
                data.set("dynamicpermission", activityMap.get(activityId).getLong("dynamicpermission"));
            }
            // Unlike the back-fill above, org and admin org are overwritten from the scheme on
            // every row.
            data.set("org", data.getDynamicObject("scheme").getLong("org.id"));
            data.set("adminorg", data.getDynamicObject("scheme").getLong("adminorg.id"));
        }
        ASSESS_ACTIVITY_ENTITY_SERVICE.save(dynamicObjects);
    }
}
