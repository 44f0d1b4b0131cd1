/*
 * Domain service for activity evaluation objects. It saves and queries objects, reopens completed
 * objects after the activity's workflow changes, clears summary-group data and pre-creates process
 * instances for unfinished objects, which are those joined or assessing. The updating methods read
 * the visible nodes from the activity's workflow or pick objects by status, change fields in
 * memory, and save the changed objects in one batch. getTask looks tasks up through
 * FlowRuTaskEntityService.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;

/**
 * 活动考核对象领域服务
 */
public class ActivityEvaluationObjectDomainService {
    private static final ActivityEvaluationObjectDomainService INSTANCE = new ActivityEvaluationObjectDomainService();
    private static final HRBaseServiceHelper EVAL_OBJ_HELPER = new HRBaseServiceHelper("epa_actevalobj");
    private static final HRBaseServiceHelper ACTIVITY_HELPER = new HRBaseServiceHelper("epa_activity");

    public static ActivityEvaluationObjectDomainService getInstance() {
        return INSTANCE;
    }

    public void saveEvaluationObject(DynamicObject[] evalObjs) {
        EVAL_OBJ_HELPER.save(evalObjs);
    }

    public DynamicObject[] queryEvaluationObjectByFilter(QFilter filter) {
        return EVAL_OBJ_HELPER.query("id,nodestatus,assessstaus,assessnode,activity,formulateflow,formulateflowins,evalflow,evalflowins",
                new QFilter[]{filter});
    }

    /**
     * 流程变更后，已完成的考核对象若其完成时所在节点（最近一条活动记录的节点）仍显示且不再是最后一个显示节点，
     * 回到考核中、停在该节点的完成状态，以继续后续节点
     */
    public void backCompletedEvalObjStatus(long activityId) {
        DynamicObject activity = ACTIVITY_HELPER.queryOne(activityId);
        DynamicObjectCollection nodes = activity == null ? null : activity.getDynamicObjectCollection("perfworkflow.entryentity");
        List<Long> shownNodeIds = nodes == null ? new ArrayList<>() : nodes.stream()
                .filter(node -> node.getBoolean("isshow")).map(node -> node.getLong("node.id")).collect(Collectors.toList());
        // With no activity or no visible node there is nothing to compare against, so no object is
        // touched.
        if (shownNodeIds.isEmpty()) {
            return;
        }
        long lastNodeId = shownNodeIds.get(shownNodeIds.size() - 1);
        List<DynamicObject> backObjs = new ArrayList<>();
        for (DynamicObject obj : EVAL_OBJ_HELPER.query("assessstaus,assessnode,nodestatus,nodeindex,completetime", new QFilter[]{
                new QFilter("activity", "=", activityId), new QFilter("assessstaus", "=", AssessStausEnum.COMPLETED.getStatus())})) {
            DynamicObject record = ActivityObjRecordEntityService.getInstance().queryLastestRecord("assessnode", obj.getLong("id"));
            // An object with no record gets node 0, which is never a visible node, so it stays
            // completed. With visible nodes 11, 12 and 13, an object last recorded at 12 becomes
            // assessing at node 12 with nodeindex 2. An object recorded at 13, the last node,
            // stays completed.
            long nodeId = record == null ? 0L : record.getLong("assessnode");
            if (nodeId != lastNodeId && shownNodeIds.contains(nodeId)) {
                obj.set("assessstaus", AssessStausEnum.ASSESSING.getStatus());
                obj.set("assessnode", nodeId);
                obj.set("nodestatus", AssessNodeStatusEnum.getLastNodeStatus(nodeId).getStatus());
                // nodeindex is counted from one among the visible nodes, unlike the list index.
                obj.set("nodeindex", shownNodeIds.indexOf(nodeId) + 1);
                obj.set("completetime", null);
                backObjs.add(obj);
            }
        }
        EVAL_OBJ_HELPER.save(backObjs.toArray(new DynamicObject[0]));
    }

    /**
     * 考核计划变更时，活动内未完成的考核对象移出汇总分组、不再使用分组规则（同移出分组）
     */
    public void clearPerfSumData(long activityId, Boolean haveChange) {
        // Only an explicit TRUE runs the reset; null or false returns at once.
        if (!Boolean.TRUE.equals(haveChange)) {
            return;
        }
        DynamicObject[] objs = queryUnfinished(activityId);
        for (DynamicObject obj : objs) {
            // On every unfinished object the group and rule ids are set to 0, ismprmodify is
            // cleared and mprsource is set to "2".
            obj.set("mpgroup", 0L);
            obj.set("mprealrule", 0L);
            obj.set("ismprmodify", false);
            obj.set("mprsource", "2");
        }
        EVAL_OBJ_HELPER.save(objs);
    }

    /**
     * 活动内未完成的考核对象：尚无流程实例的按其制定、评估流程预创建实例，并使用给定考核表
     */
    public void preCreateProcessAndForm(long activityId, String assessFormId) {
        DynamicObject[] objs = queryUnfinished(activityId);
        // Instances are created before the form is set, and all changes go out in one save. Flow
        // type "1" is used for the formulation flow and "2" for the evaluation flow.
        preCreateProcess(objs, "formulateflow", "formulateflowins", "1");
        preCreateProcess(objs, "evalflow", "evalflowins", "2");
        for (DynamicObject obj : objs) {
            // The form id must be a numeric string: Long.parseLong throws on null or other text,
            // before the save runs.
            obj.set("assessform", Long.parseLong(assessFormId));
        }
        EVAL_OBJ_HELPER.save(objs);
    }

    private DynamicObject[] queryUnfinished(long activityId) {
        return EVAL_OBJ_HELPER.query("", new QFilter[]{new QFilter("activity", "=", activityId), new QFilter("assessstaus", "in",
                new String[]{AssessStausEnum.JOINED.getStatus(), AssessStausEnum.ASSESSING.getStatus()})});
    }

    private void preCreateProcess(DynamicObject[] objs, String flowField, String insField, String flowType) {
        // Only objects that have a flow set and no instance yet are taken. They are grouped by
        // flow id in first-seen order, so each flow gets one instance-creation call.
        Map<Long, List<DynamicObject>> objsByFlow = Arrays.stream(objs)
                .filter(obj -> obj.getLong(flowField) != 0L && obj.getLong(insField) == 0L)
                .collect(Collectors.groupingBy(obj -> obj.getLong(flowField), LinkedHashMap::new, Collectors.toList()));
        objsByFlow.forEach((flowId, flowObjs) -> {
            Map<Long, Long> insMap = EvalObjUtils.preCreateProcessInstanceNoTx(flowObjs.toArray(new DynamicObject[0]), flowId, flowType, new HashMap<>());
            // Each object gets the instance id mapped to its own id; an object missing from the
            // returned map is set to null.
            flowObjs.forEach(obj -> obj.set(insField, insMap.get(obj.getLong("id"))));
        });
    }

    /**
     * 按 id 取流程任务（指标制定、评估、面谈任务实体中查找）；不存在时为无状态的空任务
     */
    public DynamicObject getTask(long taskId) {
        DynamicObject[] tasks = FlowRuTaskEntityService.getInstance().queryTaskByIds(Collections.singletonList(taskId));
        // A missing task yields a new empty object of the first task entity, so callers get a
        // non-null object with unset fields.
        return tasks.length > 0 ? tasks[0] : new HRBaseServiceHelper(FlowRuTaskEntityService.TASK_ENTITIES[0]).generateEmptyDynamicObject();
    }
}
