/*
 * Handles the audit of performance workflow entries. Inside the transaction, changed sub-flows are
 * published as new history versions and process instances and evaluation objects are created again
 * from them. After the transaction, for each flow with an activity, it resets evaluation object
 * status, clears summary data, rebuilds the time plan, saves the dynamic permission config and
 * deletes rows for flows flagged as deleted. The shared operateOption carries state between steps:
 * values such as assessFormId, haveChange and the permission cache key are read from it, and flags
 * such as operateType and activityNodeHaveChange are written to it. The permission config travels
 * as JSON in the "commonRegion" distributed cache. It is merged with the stored config, its
 * summary areas are adjusted per node, and then it is saved and written back to the cache.
 */
package kd.opmc.epa.opplugin.web.perfworkflow;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.MapKeyUtils;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.PresetPermissionUtils;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.permission.utils.PermissionAreaMap;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;

public class ActivityPerfWorkFlowAuditOp extends PerfWorkFlowBaseOp {
    private static final Log LOG = LogFactory.getLog(ActivityPerfWorkFlowAuditOp.class);
    private static final ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE
            = ActivityEvaluationObjectDomainService.getInstance();
    private static final AssessActivityDomainService ASSESS_ACTIVITY_DOMAIN_SERVICE
            = AssessActivityDomainService.getInstance();
    /**
     * This names the option variable whose value is the key of the permission config JSON in the
     * "commonRegion" cache. It is public, so code outside this class can refer to it.
     */
    public static final String DYNAMIC_PERMISSION_CACHE_KEY = "dynamic_permission_cache_key";
    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE
            = AssessActivityApplicationService.getInstance();

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Stores operateType=audit on the option before the transaction starts, so the value is
        // present for the rest of this operation.
        operateOption.setVariableValue("operateType", "audit");
    }


    @Override
    public void confirmChangeNewVersion(DynamicObject flow, long activityId) {
        // Evaluation objects are created again only when this name is "epa_activity_perfworkflow".
        String entityName = flow.getDataEntityType().getName();
        // Three subsets of flowentry are used below. The default flows that are not deleted are
        // used for re-creation. The deleted flows supply their flowids to every re-create call.
        // The changed flows are the candidates for publishing.
        DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) flow.get("flowentry");
        // 获取默认流程并变更历史表数据
        DynamicObjectCollection defaultFlows = dynamicObjects.stream().filter(flowEntry ->
                        flowEntry.getBoolean("isdefaultflow") && !flowEntry.getBoolean("isdelete"))
                .collect(Collectors.toCollection(DynamicObjectCollection::new));
        DynamicObjectCollection flowEntrys = dynamicObjects.stream().filter(flowEntry -> flowEntry.getBoolean("isdelete"))
                .collect(Collectors.toCollection(DynamicObjectCollection::new));
        List<Long> deleteFlowIds = flowEntrys.stream().map(data -> data.getLong("flowid"))
                .collect(Collectors.toList());
        if (!dynamicObjects.isEmpty()) {
            // 有更新的去掉更新数据
            DynamicObjectCollection isModityFlowEntrys = dynamicObjects.stream()
                    .filter(flowEntry -> flowEntry.getBoolean("ischange"))
                    .collect(Collectors.toCollection(DynamicObjectCollection::new));
            // 获取需要更新历史版本的流程集合
            DynamicObject[] publishFlows = Arrays.stream(this.getPublishFlows(isModityFlowEntrys))
                    .collect(Collectors.toList()).toArray(new DynamicObject[0]);
            // If getPublishFlows yields nothing, only the default-flow re-creation runs, and it is
            // called without a version response.
            if (publishFlows.length > 0) {
                // 创建历史版本
                HisResponse<VersionChangeRespData> response = WORK_FLOW_APPLICATION_SERVICE
                        .hisVersionChange(publishFlows, "pbs_workflow", true);
                // Any response code other than success throws, so no temp version is saved and no
                // instance is created again.
                if (!EnumResponseCode.SUCCESS.getCode().equals(response.getCode())) {
                    String msg = ResManager.loadKDString("子流程生成新历史版本失败，请检查输入的信息是否正确。", "ActivityPerfWorkFlowAuditOp_0",
                            "opmc-epa-opplugin");
                    throw new RuntimeException(msg);
                }
                // 保存临时版本新的版本id
                this.saveTempVersion(publishFlows);
                // Other entity types still get the published version and the saved temp version,
                // but no process instances or evaluation objects are touched.
                if ("epa_activity_perfworkflow".equals(entityName)) {
                    List<Long> boids = Arrays.stream(publishFlows).map(v -> v.getLong("boid"))
                            .collect(Collectors.toList());
                    // This queries the activity again. When the to-be-formulated node is in the
                    // workflow but not yet in the time plan, the formulate-specific path is used
                    // instead of the per-boid path.
                    boolean isAddFormulateNode = isAddFormulateNode(activityId);
                    // 如果是新增确定评估方案节点
                    if (isAddFormulateNode) {
                        this.rePreCreateProInstAndEvalObj4Formulate(deleteFlowIds, response, activityId);
                    } else {
                        this.rePreCreateProcessInstanceAndEvaObjFlowID(boids, deleteFlowIds, response);
                    }
                    // Default flows are created again in both branches, using the same version
                    // response.
                    this.rePreCreateProcessInstanceAndEvaObjByDefaultFlowID(deleteFlowIds, defaultFlows, response);
                }
            } else {
                this.rePreCreateProcessInstanceAndEvaObjByDefaultFlowID(deleteFlowIds, defaultFlows);
            }
        }
    }


    @Override
    protected void updateFlowEntry(DynamicObjectCollection updateFlows, DynamicObject flow,
                                   DynamicObject[] workflowDyns, DynamicObject viewFlow) {
        // Copies each changed workflow's source version id into the matching entry's flowvid. An
        // entry matches when its flowid equals the workflow's boid and the view flow marks that
        // flowid as changed. Entries that are missing from the view, or not changed, keep their
        // flowvid. Example: entry flowid 7, workflow boid 7 with sourcevid 0, and view ischange
        // true gives flowvid 7.
        DynamicObjectCollection flowEntry = flow.getDynamicObjectCollection("flowentry");
        DynamicObjectCollection viewFlowEntry = viewFlow.getDynamicObjectCollection("flowentry");
        // Maps each flowid to its ischange value from the view flow; if a flowid appears twice,
        // the last entry's value wins.
        Map<Long, Boolean> isChangeMap = new HashMap<>(viewFlowEntry.size());
        for (DynamicObject viewEntry : viewFlowEntry) {
            isChangeMap.put(viewEntry.getLong("flowid"), viewEntry.getBoolean("ischange"));
        }
        for (DynamicObject entry : flowEntry) {
            for (DynamicObject workflow : workflowDyns) {
                if (entry.getLong("flowid") == workflow.getLong("boid") && isChangeMap.containsKey(entry.getLong("flowid"))
                           && isChangeMap.get(entry.getLong("flowid"))) {
                        long flowVid = workflow.getLong("sourcevid");
                        // 无源版本id时取流程id
                        if (flowVid == 0) {
                            flowVid = entry.getLong("flowid");
                        }
                        entry.set("flowvid", flowVid);
                }
            }
        }
        // The flow is added to updateFlows even when no entry was changed.
        flow.set("flowentry", flowEntry);
        updateFlows.add(flow);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // The base handling runs first; the work for each activity follows.
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject flow : dataEntities) {
            long activityId = flow.getLong("activityid");
            // Flows with activityid 0 skip every step below, including the permission save and the
            // cleanup of deleted flows.
            if (activityId != 0) {
                EVALUATION_OBJECT_DOMAIN_SERVICE.backCompletedEvalObjStatus(activityId);
                // assessFormId defaults to an empty string, and in that case process and form
                // pre-creation is skipped.
                String assessFormId = operateOption.getVariableValue("assessFormId", "");
                if (HRStringUtils.isNotEmpty(assessFormId)) {
                    EVALUATION_OBJECT_DOMAIN_SERVICE.preCreateProcessAndForm(activityId, assessFormId);
                }
                // 对变更考核计划的清空进行处理
                String haveChange = this.getOption().getVariableValue("haveChange");
                // If haveChange is absent, Boolean.valueOf(null) gives false.
                EVALUATION_OBJECT_DOMAIN_SERVICE.clearPerfSumData(activityId, Boolean.valueOf(haveChange));
                // This runs before the time plan is rebuilt, so it compares against the time plan
                // as it stood before that step.
                this.activityNodeHaveChange(activityId);

                // 重建时间计划分录
                ASSESS_ACTIVITY_DOMAIN_SERVICE.rebuildActivityTimeplanEntry(activityId);
                // This throws KDBizException when the cached config is missing, which aborts this
                // flow and any flows after it.
                this.dynamicPermissionConfigSaveHandle(e, flow);
                // 删除被删除的流程
                this.flowEntryDeleteHandle(flow);
            }
        }
    }

    /**
     * 判断绩效考核计划的活动节点是否发生变化
     * @param activityId 考核计划ID
     */
    private void activityNodeHaveChange(long activityId) {
        // Sets activityNodeHaveChange=true when the number of visible workflow nodes differs from
        // the number of time plan rows, and only when both are non-empty. For example, 5 visible
        // nodes and 4 rows give true. The flag is never set back to false here.
        DynamicObject activityObj
                = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
        DynamicObjectCollection perfWorkflowEntryEntity = activityObj
                .getDynamicObjectCollection("perfworkflow.entryentity");
        List<DynamicObject> perfWorkflowEntry = perfWorkflowEntryEntity
                .stream()
                .filter(flow -> flow.getBoolean("isshow"))
                .collect(Collectors.toList());
        DynamicObjectCollection timeplanentry = activityObj
                .getDynamicObjectCollection("timeplanentry");
        if(CollectionUtils.isNotEmpty(perfWorkflowEntry)
                && CollectionUtils.isNotEmpty(timeplanentry)
                && perfWorkflowEntry.size() != timeplanentry.size()){
            operateOption.setVariableValue("activityNodeHaveChange", "true");
        }
    }

    /**
     * 动态权限保存接口
     *
     * @param e EndOperationTransactionArgs
     */
    private void dynamicPermissionConfigSaveHandle(EndOperationTransactionArgs e, DynamicObject flowObj) {
        // Both the key and the cached JSON must be non-empty; otherwise the else branch logs the
        // problem and throws KDBizException.
        String dynamicPermissionCacheKey = operateOption.getVariableValue(DYNAMIC_PERMISSION_CACHE_KEY);
        DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("commonRegion");
        String dynamicPermissionConfigVOJsonString = (String) commonRegionCache.get(dynamicPermissionCacheKey);
        if(HRStringUtils.isNotEmpty(dynamicPermissionCacheKey) && HRStringUtils.isNotEmpty(dynamicPermissionConfigVOJsonString)){
            DynamicPermissionConfigVO dynamicPermissionConfigVO = JSON.parseObject(dynamicPermissionConfigVOJsonString,
                    DynamicPermissionConfigVO.class);
            // A null parse result is treated as a busy-system error; the log records only the
            // length of the JSON.
            if (dynamicPermissionConfigVO == null) {
                LOG.error("dynamicPermissionConfigVO Serializable error," + dynamicPermissionConfigVOJsonString.length());
                throw new KDBizException(ResManager.loadKDString("系统繁忙，请稍后或刷新后再试。", "ActivityPerfWorkFlowAuditOp_1",
                        "opmc-epa-opplugin"));
            }
            DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
            // The stored config for the same permission id supplies the execute scheme, the perf
            // workflow and the assess form, which overwrite the cached values.
            DynamicPermissionConfigVO storedConfigVO = dynPermissionConfigService.getDynamicPermissions(dynamicPermissionConfigVO.getPermissionId(), null);
            dynamicPermissionConfigVO.setExcuteScheme(storedConfigVO.getExcuteScheme());
            dynamicPermissionConfigVO.setPerfWorkflow(storedConfigVO.getPerfWorkflow());
            dynamicPermissionConfigVO.setAssessForm(storedConfigVO.getAssessForm());
            // processSummaryInfo runs while the assess form is attached, because it may read the
            // form id to rebuild preset areas.
            processSummaryInfo(dynamicPermissionConfigVO, flowObj, commonRegionCache, dynamicPermissionCacheKey);
            dynPermissionConfigService.updateDynamicPermission(dynamicPermissionConfigVO);
            // The three merged parts are cleared after saving, so the JSON put back in the cache
            // omits them; the entry is kept for one day.
            dynamicPermissionConfigVO.setAssessForm(null);
            dynamicPermissionConfigVO.setExcuteScheme(null);
            dynamicPermissionConfigVO.setPerfWorkflow(null);
            commonRegionCache.put(dynamicPermissionCacheKey, JSON.toJSONString(dynamicPermissionConfigVO), 1, TimeUnit.DAYS);
        } else {
            LOG.error("dynamicPermissionConfigVO redisValue is  null");
            throw new KDBizException(ResManager.loadKDString("系统繁忙，请稍后或刷新后再试。", "ActivityPerfWorkFlowAuditOp_1", "opmc-epa-opplugin"));
        }

    }

    /**
     * Deletes the t_epa_perfworklowentry rows of every flow entry flagged isdelete. Each flowid is
     * bound as SQL type -5 (java.sql.Types.BIGINT) and sent in one batch on the "opmc" route. A
     * null flow, an empty entry list, or no flagged entry deletes nothing.
     */
    private void flowEntryDeleteHandle(DynamicObject flow) {
        if (flow == null) {
            return;
        }
        DynamicObjectCollection flowEntrys = flow.getDynamicObjectCollection("flowentry");
        if (CollectionUtils.isNotEmpty(flowEntrys)) {
            // 删除的流程
            flowEntrys = flowEntrys.stream()
                    .filter(flowEntry -> flowEntry.getBoolean("isdelete"))
                    .collect(Collectors.toCollection(DynamicObjectCollection::new));
            if (CollectionUtils.isNotEmpty(flowEntrys)) {
                List<Object[]> paramsList = new ArrayList<>(10);
                for (DynamicObject flowEntry : flowEntrys) {
                    SqlParameter[] params = new SqlParameter[1];
                    params[0] = new SqlParameter("fflowid", -5, flowEntry.getLong("flowid"));
                    paramsList.add(params);
                }
                final String DELETEENTRY_SQL = "delete from  t_epa_perfworklowentry  where fflowid = ?";
                DB.executeBatch(new DBRoute("opmc"), DELETEENTRY_SQL, paramsList);
            }
        }
    }

    /**
     * 处理汇总信息添加到权限信息
     *
     * @param dynamicPermissionConfigVO DynamicPermissionConfigVO
     */
    public void processSummaryInfo(DynamicPermissionConfigVO dynamicPermissionConfigVO, DynamicObject flowObj,
                                   DistributeSessionlessCache commonRegionCache, String dynamicPermissionCacheKey) {
        // Builds a map from node id to isshow, taken from the flow's entries. If node 5 is absent,
        // the config is left unchanged. If node 5 is shown, summary areas are ensured for node 8
        // (when that node is shown) and for node 1500000000000000000. If node 5 is hidden, summary
        // areas are removed for those same nodes.
        DynamicObjectCollection nodeDyns = flowObj.getDynamicObjectCollection("entryentity");
        Map<Long, Boolean> nodeSelectedFlag = new HashMap<>(nodeDyns.size());
        for (DynamicObject nodeDyn : nodeDyns) {
            Long assessNodeId = nodeDyn.getDynamicObject("node").getLong("id");
            boolean isShow = nodeDyn.getBoolean("isshow");
            nodeSelectedFlag.put(assessNodeId, isShow);
        }
        boolean isExistNode = true;
        // 判断绩效考核节点
        if (!nodeSelectedFlag.containsKey(1L) || !nodeSelectedFlag.get(1L)) {
            isExistNode = false;
        }
        // 处理人处理的汇总信息
        if (nodeSelectedFlag.containsKey(5L)) {
            // 是否报告与确认出现结果汇总区
            if (nodeSelectedFlag.get(5L)) {
                // 是否在绩效评估出现锁定、汇总岗位区域
                if (nodeSelectedFlag.containsKey(8L) && nodeSelectedFlag.get(8L)) {
                    this.processAreaEntries(dynamicPermissionConfigVO, isExistNode, 8L);
                }
                // In both branches node 1500000000000000000 is always processed, while node 8 is
                // processed only when it is present and shown.
                this.processAreaEntries(dynamicPermissionConfigVO, isExistNode, 1500000000000000000L);
            } else {
                // 是否在绩效评估出现锁定、汇总岗位区域
                if (nodeSelectedFlag.containsKey(8L) && nodeSelectedFlag.get(8L)) {
                    this.deleteSummaryArea(dynamicPermissionConfigVO, 8L);
                }
                this.deleteSummaryArea(dynamicPermissionConfigVO, 1500000000000000000L);
            }
        }

    }

    private void processAreaEntries(DynamicPermissionConfigVO dynamicPermissionConfigVO, boolean isExistNode
            , Long activityNodeId) {
        // Makes sure the node's area list holds the summary info area, identified by page id
        // 1960097310314606592. Example with the node present: entries at seq 1, 2, 3 without a
        // summary area become 1, 3, 4, and the summary area is added at seq 2. Without the node,
        // all other areas are dropped and the summary area is added at seq 1.
        boolean isExistSummary = false;
        // 汇总信息区域
        List<ContentAreaEntry> resultConfirmAreaEntries = dynamicPermissionConfigVO.getContentAreaEntriesMap().get(activityNodeId);
        // The loop walks backwards so that removing entry i does not shift any index still to be
        // visited.
        for (int i = resultConfirmAreaEntries.size() - 1; i > -1; i--) {
            if (1960097310314606592L == resultConfirmAreaEntries.get(i).getAreapageId()) {
                isExistSummary = true;
                continue;
            }
            // 判断绩效考核节点是否存在
            if (!isExistNode) {
                resultConfirmAreaEntries.remove(i);
            }
        }
        if (!isExistSummary) {
            // 当绩效考核计划存在时候，需要额外处理；
            // 当绩效考核计划不存在时候，处理很简单
            if (isExistNode) {
                for (int i = resultConfirmAreaEntries.size() - 1; i > -1; i--) {
                    // Only seq values from 2 to 99 move up; seq 1 and seq values of 100 or more
                    // keep their place.
                    if (resultConfirmAreaEntries.get(i).getSeq() > 1 && resultConfirmAreaEntries.get(i).getSeq() < 100) {
                        resultConfirmAreaEntries.get(i).setSeq(resultConfirmAreaEntries.get(i).getSeq() + 1);
                    }
                }
                this.addSummaryInfoArea(resultConfirmAreaEntries, 2, activityNodeId);
            } else {
                // 直接添加
                this.addSummaryInfoArea(resultConfirmAreaEntries, 1, activityNodeId);
            }
        }
        // 当绩效考核计划存在时候，（防止取消绩效考核计划时，这部分数据以默认的权限数据进行添加）
        if (isExistNode && resultConfirmAreaEntries.size() == 1) {
            resultConfirmAreaEntries.get(0).setSeq(2);
            DynamicObject assessFormDynamic = dynamicPermissionConfigVO.getAssessForm();
            long assessFormId = assessFormDynamic.getLong("id");
            resultConfirmAreaEntries.addAll(PresetPermissionUtils.processResultAndCompleteContentAreaExcludeSummary
                    (dynamicPermissionConfigVO, assessFormId, activityNodeId));
        }
    }

    /**
     * Builds the summary info area with the given seq, using 1960097310314606592 as both the
     * instance id and the page id. Its modify and display settings come from PermissionAreaMap,
     * keyed by the node id, the area id and two zero ids. The field list starts empty.
     */
    private void addSummaryInfoArea(List<ContentAreaEntry> areaEntries, Integer seq, Long activityNodeId) {
        String areaName = ResManager.loadKDString("汇总信息区", "ActivityPerfWorkFlowAuditOp_2",
                "opmc-epa-formplugin");
        long areaRegId = 1960097310314606592L;
        String key = MapKeyUtils.getAreaCombineKey(activityNodeId, 0L, areaRegId, 0L);
        ContentAreaEntry areaEntry = new ContentAreaEntry();
        areaEntry.setAreapageInsname(areaName);
        areaEntry.setAreapageInsId(areaRegId);
        areaEntry.setAreapageId(areaRegId);
        areaEntry.setSeq(seq);
        areaEntry.setAreaModify(PermissionAreaMap.getAreaUpdate(key));
        areaEntry.setAreaDisplay(PermissionAreaMap.getAreaDisplay(key));
        areaEntry.setAreaDisplaySetting(PermissionAreaMap.getAreaDisplayMapValue(key));
        areaEntry.setAreaUpdateSetting(PermissionAreaMap.getAreaUpdateMapValue(key));
        areaEntry.setFieldEntries(new ArrayList<>(10));
        areaEntries.add(areaEntry);
    }

    /**
     * Finds the summary area by scanning from the end. On the first match, every other entry with
     * a seq from 2 to 99 moves down by one; then the summary entry is removed and the scan stops,
     * so at most one summary area is removed. Example: summary at seq 2 and others at 1, 3, 4
     * become 1, 2, 3.
     */
    private void deleteSummaryArea(DynamicPermissionConfigVO dynamicPermissionConfigVO, Long activityNodeId) {
        List<ContentAreaEntry> resultConfirmAreaEntries = dynamicPermissionConfigVO.getContentAreaEntriesMap().get(activityNodeId);
        for (int i = resultConfirmAreaEntries.size() - 1; i > -1; i--) {
            if (1960097310314606592L != resultConfirmAreaEntries.get(i).getAreapageId()) {
                continue;
            }
            // 删除之前的区域，区域顺序id需要处理
            for (int j = resultConfirmAreaEntries.size() - 1; j > -1; j--) {
                if (1960097310314606592L == resultConfirmAreaEntries.get(j).getAreapageId()) {
                    continue;
                }
                if (resultConfirmAreaEntries.get(j).getSeq() > 1 && resultConfirmAreaEntries.get(j).getSeq() < 100) {
                    resultConfirmAreaEntries.get(j).setSeq(resultConfirmAreaEntries.get(j).getSeq() - 1);
                }
            }
            resultConfirmAreaEntries.remove(i);
            break;
        }
        // 当绩效考核计划删除后时候，（防止取消绩效考核计划时，这部分数据以默认的权限数据进行添加）
        if (dynamicPermissionConfigVO.getAssessForm() != null && resultConfirmAreaEntries.size() == 0) {
            DynamicObject assessFormDynamic = dynamicPermissionConfigVO.getAssessForm();
            long assessFormId = assessFormDynamic.getLong("id");
            resultConfirmAreaEntries.addAll(PresetPermissionUtils.processResultAndCompleteContentAreaExcludeSummary
                    (dynamicPermissionConfigVO, assessFormId, activityNodeId));
        }
    }

    /**
     * 判断是否增加了确定评估方案节点
     * @param activityId 绩效考核计划id
     */
    public boolean isAddFormulateNode(long activityId) {
        // Returns true only when the workflow entries and the time plan are both non-empty, the
        // workflow has a node whose id equals the TO_BE_FORMULATED node id, and no time plan row's
        // activity has that id. Example: the workflow contains that node and the time plan rows
        // lack it, which gives true.
        DynamicObject activityObj
                = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
        DynamicObjectCollection perfWorkflowEntryEntity = activityObj
                .getDynamicObjectCollection("perfworkflow.entryentity");
        DynamicObjectCollection timeplanentry = activityObj
                .getDynamicObjectCollection("timeplanentry");
        if (CollectionUtils.isNotEmpty(perfWorkflowEntryEntity) && CollectionUtils.isNotEmpty(timeplanentry)) {
            DynamicObject tobeFormulate = perfWorkflowEntryEntity.stream()
                    .filter(obj -> obj.getDynamicObject("node")
                            .getLong("id") == AssessNodeStatusEnum.TO_BE_FORMULATED.getNodeId())
                    .findAny()
                    .orElse(null);
            DynamicObject tobeFormulateOfObj = timeplanentry.stream()
                    .filter(obj -> obj.getDynamicObject("activity")
                            .getLong("id") == AssessNodeStatusEnum.TO_BE_FORMULATED.getNodeId())
                    .findAny()
                    .orElse(null);
            if (!ObjectUtils.isEmpty(tobeFormulate) && ObjectUtils.isEmpty(tobeFormulateOfObj)) {
                return true;
            }
        }
        return false;
    }
}
