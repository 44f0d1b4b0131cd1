/*
 * Operation plugin base for performance workflow records. On confirm-change or audit operations,
 * it versions the published child workflows listed in each record's flow entries and then repoints
 * those entries at the resulting versions. beginOperationTransaction calls confirmChangeNewVersion
 * for each record. That method uses getPublishFlows to stamp the published flows as temporary
 * versions, asks the workflow service for a history version change, and calls saveTempVersion to
 * store drafts. endOperationTransaction later reloads the current performance flows and copies
 * each matching workflow's sourcevid into the entry's flowvid. The rePreCreate methods map flow
 * boids to new version ids, pre-create process instances for evaluation objects, and save those
 * objects in one batch.
 */
package kd.opmc.epa.opplugin.web.perfworkflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.perfworkflow.entutyservice.PerfWorkFlowEntityService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;

/**
 * Subclasses inherit the begin/end transaction handling and can call the protected rePreCreate
 * helpers with a version-change response of their own.
 */
public class PerfWorkFlowBaseOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(PerfWorkFlowBaseOp.class);

    /**
     * Static singletons shared by every plugin instance; the two protected ones are also used by
     * subclasses.
     */
    protected static final WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = WorkFlowApplicationService.getInstance();

    protected static final PerfWorkFlowEntityService PERF_WORK_FLOW_ENTITY_SERVICE = PerfWorkFlowEntityService.getInstance();

    private static final ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = ActivityEvaluationObjectDomainService.getInstance();

    private static final ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY = ActivityEvaluationObjectEntityService.getInstance();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // getPublishFlows and getWorkflows read flowentry.flowid from the operation's data
        // entities, so the field must be loaded here or those lookups receive no ids.
        args.getFieldKeys().add("flowentry.flowid");
        args.getFieldKeys().add("flowentry.flowvid");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        OperateOption operateOption = this.operateOption;
        // Versioning happens only when the caller set the operateType variable to "confirmchange"
        // or "audit"; any other operation passes straight through after the base class.
        if (operateOption.containsVariable("operateType")) {
            String operateType = operateOption.getVariableValue("operateType");
            if (HRStringUtils.equals("confirmchange", operateType)
                    || HRStringUtils.equals("audit", operateType)) {
                DynamicObject[] dataEntities = e.getDataEntities();
                for (DynamicObject flow : dataEntities) {
                    // The record's activityid is handed to the two-argument overload of
                    // confirmChangeNewVersion.
                    long activityId = flow.getLong("activityid");
                    confirmChangeNewVersion(flow, activityId);
                }
            }
        }
    }


    /**
     * Does nothing when the record has no flow entries. Otherwise it loads the published workflows
     * behind the entries, requests new history versions for them, and then writes drafts via
     * saveTempVersion.
     */
    public void confirmChangeNewVersion(DynamicObject flow) {
        flow.getDataEntityType().getName();
        DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) flow.get("flowentry");
        if (!dynamicObjects.isEmpty()) {
            DynamicObject[] publishFlows = getPublishFlows(dynamicObjects);
            List<Long> boids = Arrays.stream(publishFlows).map(v -> v.getLong("boid")).collect(Collectors.toList());
            // 已经发布的需要生成新版本
            if (publishFlows.length > 0) {
                // Any response code other than success throws, aborting the operation before
                // saveTempVersion runs, so drafts are written only after a successful version
                // change.
                HisResponse<VersionChangeRespData> response = WORK_FLOW_APPLICATION_SERVICE.hisVersionChange(publishFlows, "pbs_workflow", true);
                if (!EnumResponseCode.SUCCESS.getCode().equals(response.getCode())) {
                    String msg = ResManager.loadKDString("子流程生成新历史版本失败。", "PerfWorkFlowBaseOp_0", "opmc-epa-opplugin", new Object[0]);
                    throw new RuntimeException(msg);
                }

                // 生成历史草稿
                saveTempVersion(publishFlows);
            }
        }
    }

    /**
     * Rebinds evaluation objects to the newest version of their workflow. It takes the new version
     * rows from the version-change response and skips boids in deleteFlowIds. It then pre-creates
     * process instances for objects in the formulate and evaluate stages and saves every object of
     * a matched group in one batch.
     */
    protected void rePreCreateProcessInstanceAndEvaObjFlowID(List<Long> boids, List<Long> deleteFlowIds, HisResponse<VersionChangeRespData> response) {
        LOG.error("begin rePreCreateProcessInstanceAndEvaObjFlowID preCreateProcessInstanceNoTx,traceId is [{}]", RequestContext.get().getTraceId());

        Map<Long, Long> versionBoidMap = new HashMap<>(16);
        // 获得新生成版本
        DynamicObject[] newDynamicObjects = response.getData().getNewDynamicObjects();
        for (DynamicObject dyn : newDynamicObjects) {
            // Only rows whose id differs from their boid are new versions. For example, rows {boid
            // 100, id 100}, {boid 100, id 205} and {boid 300, id 301} with deleteFlowIds [300]
            // give the map {100→205}.
            if (dyn.getLong("boid") != dyn.getLong("id") && !deleteFlowIds.contains(dyn.getLong("boid"))) {
                LOG.error("begin rePreCreateProcessInstanceAndEvaObjFlowID preCreateProcessInstanceNoTx,key is [{}]  value is [{}]", dyn.getLong("boid"), dyn.getLong("id"));
                versionBoidMap.put(dyn.getLong("boid"), dyn.getLong("id"));
            }
        }
        // Matches objects whose evaluation flow or formulation flow belongs to one of the given
        // boids; the status and node filters are then chained onto it.
        QFilter qFilter = new QFilter("evalflow.boid", "in", boids).or(new QFilter("formulateflow.boid", "in", boids));
        QFilter assessstausFilter = new QFilter("assessstaus", "in", new String[]{"20", "10"});
        QFilter assessnodeFilter = new QFilter("assessnode", "in", new Long[]{0L, 1L});
        qFilter.and(assessstausFilter).and(assessnodeFilter);
        DynamicObject[] evaluationObjects = EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvaluationObjectByFilter(qFilter);

        // Formulate candidates have nodestatus "5" or assessstaus "10"; evaluate candidates sit on
        // assessnode 1 with nodestatus "30". One object can land in both lists and be processed
        // twice.
        List<DynamicObject> formalateDyns = Arrays.stream(evaluationObjects).filter(data -> "5".equals(data.getString("nodestatus")) || "10".equals(data.getString("assessstaus"))).collect(Collectors.toList());
        List<DynamicObject> evalDyns = Arrays.stream(evaluationObjects).filter(data -> data.getLong("assessnode.id") == 1 && "30".equals(data.getString("nodestatus"))).collect(Collectors.toList());

        // Groups are keyed by the flow's boid, which is also the key of versionBoidMap.
        Map<Long, List<DynamicObject>> formalateDynsByVid = formalateDyns.stream().collect(Collectors.groupingBy(obj -> obj.getLong("formulateflow.boid")));
        Map<Long, List<DynamicObject>> evalDynsByVid = evalDyns.stream().collect(Collectors.groupingBy(obj -> obj.getLong("evalflow.boid")));

        List<DynamicObject> successObj = new ArrayList<>(16);
        if (formalateDynsByVid.size() > 0) {
            formalateDynsByVid.forEach((key, value) -> {
                Long flowvid = versionBoidMap.get(key);
                // A group whose boid has no new version is skipped entirely, and its objects are
                // not added to the save list.
                if (flowvid != null && flowvid != 0) {
                    // Returns a map from evaluation object id to the pre-created process instance
                    // id. Formulate groups pass stage code "1" and evaluate groups pass "2".
                    Map<Long, Long> objRefProInstMap = EvalObjUtils.preCreateProcessInstanceNoTx(value.toArray(new DynamicObject[0]), flowvid, "1", new HashMap<>());
                    for (DynamicObject evaluationObj : value) {
                        Object formulateFlowId = objRefProInstMap.get(evaluationObj.getLong("id"));
                        LOG.info("【OPMC】-rePreCreateProcessInstanceAndEvaObjFlowID formulateFlowId ,deal [{}] data, evaobjid [{}],flowvid is [{}] ", formulateFlowId, evaluationObj.getLong("id"), flowvid);
                        // The flow and instance are replaced only when an instance id came back.
                        // The object is still added to the save list either way, so it is saved
                        // with its old references.
                        if (!ObjectUtils.isEmpty(formulateFlowId)) {
                            evaluationObj.set("formulateflow", flowvid);
                            evaluationObj.set("formulateflowins", formulateFlowId);
                        }
                        successObj.add(evaluationObj);
                    }
                }
            });
        }
        if (evalDynsByVid.size() > 0) {
            evalDynsByVid.forEach((key, value) -> {
                Long flowvid = versionBoidMap.get(key);
                if (flowvid != null && flowvid != 0) {
                    Map<Long, Long> objRefProInstMap = EvalObjUtils.preCreateProcessInstanceNoTx(value.toArray(new DynamicObject[0]), flowvid, "2", new HashMap<>());
                    for (DynamicObject evaluationObj : value) {
                        Object formulateFlowId = objRefProInstMap.get(evaluationObj.getLong("id"));
                        LOG.info("【OPMC】-rePreCreateProcessInstanceAndEvaObjFlowID evalflow ,deal [{}] data, evaobjid [{}],flowvid is [{}] ", formulateFlowId, evaluationObj.getLong("id"), flowvid);

                        if (!ObjectUtils.isEmpty(formulateFlowId)) {
                            evaluationObj.set("evalflow", flowvid);
                            evaluationObj.set("evalflowins", formulateFlowId);
                        }
                        successObj.add(evaluationObj);
                    }
                }
            });

        }
        if (successObj.size() > 0) {
            // All changed objects are saved in one call, and only when at least one group matched.
            ACTIVITY_EVALUATION_OBJECT_ENTITY.save(successObj.toArray(new DynamicObject[0]));
        }

        LOG.info("【OPMC】- end rePreCreateProcessInstanceAndEvaObjFlowID preCreateProcessInstanceNoTx");
    }


    /**
     * Variant driven by default flows, where each row pairs a flowid with a passnode. Formulate
     * groups all take the flow for passnode 1 and evaluate groups all take the flow for passnode
     * 4, whatever boid they are grouped under. The default flow id is replaced by its new version
     * id when the response holds one.
     */
    protected void rePreCreateProcessInstanceAndEvaObjByDefaultFlowID(List<Long> boids, DynamicObjectCollection defaultFlows, HisResponse<VersionChangeRespData> response) {
        LOG.error("begin rePreCreateProcessInstanceAndEvaObjByDefaultFlowID preCreateProcessInstanceNoTx,traceId is [{}]", RequestContext.get().getTraceId());

        // On duplicate keys the first row wins. Rows {flowid 500, passnode 1} and {flowid 600,
        // passnode 4} give defaultBoidMap {500→1, 600→4} and versionBoidMap {1→500, 4→600}.
        Map<Long, Long> defaultBoidMap = defaultFlows.stream().collect(Collectors.toMap(k -> k.getLong("flowid"), v -> v.getLong("passnode"),(key1, key2) -> key1));
        Map<Long, Long> versionBoidMap = defaultFlows.stream().collect(Collectors.toMap(k -> k.getLong("passnode"), v -> v.getLong("flowid"),(key1, key2) -> key1));

        // 获得新生成版本
        DynamicObject[] newDynamicObjects = response.getData().getNewDynamicObjects();
        for (DynamicObject dyn : newDynamicObjects) {
            // A new version row counts only if its boid is not among boids and is a default flow
            // with a non-zero passnode. Continuing the example, row {boid 500, id 512} turns
            // versionBoidMap into {1→512, 4→600}.
            if (dyn.getLong("boid") != dyn.getLong("id") && !boids.contains(dyn.getLong("boid")) && defaultBoidMap.get(dyn.getLong("boid")) !=null &&  defaultBoidMap.get(dyn.getLong("boid"))!=0  ) {
                LOG.error("begin rePreCreateProcessInstanceAndEvaObjByDefaultFlowID preCreateProcessInstanceNoTx,key is [{}]  value is [{}]", defaultBoidMap.get(dyn.getLong("boid")), dyn.getLong("id"));
                versionBoidMap.put(defaultBoidMap.get(dyn.getLong("boid")), dyn.getLong("id"));
            }
        }
        QFilter qFilter = new QFilter("evalflow.boid", "in", boids).or(new QFilter("formulateflow.boid", "in", boids));
        QFilter assessstausFilter = new QFilter("assessstaus", "in", new String[]{"20", "10"});
        QFilter assessnodeFilter = new QFilter("assessnode", "in", new Long[]{0L, 1L});
        qFilter.and(assessstausFilter).and(assessnodeFilter);
        DynamicObject[] evaluationObjects = EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvaluationObjectByFilter(qFilter);

        // Unlike the first helper, nodestatus "10" also counts as a formulate candidate here.
        List<DynamicObject> formalateDyns = Arrays.stream(evaluationObjects).filter(data -> "5".equals(data.getString("nodestatus")) || "10".equals(data.getString("nodestatus")) || "10".equals(data.getString("assessstaus"))).collect(Collectors.toList());
        List<DynamicObject> evalDyns = Arrays.stream(evaluationObjects).filter(data -> data.getLong("assessnode.id") == 1 && "30".equals(data.getString("nodestatus"))).collect(Collectors.toList());

        Map<Long, List<DynamicObject>> formalateDynsByVid = formalateDyns.stream().collect(Collectors.groupingBy(obj -> obj.getLong("formulateflow.boid")));
        Map<Long, List<DynamicObject>> evalDynsByVid = evalDyns.stream().collect(Collectors.groupingBy(obj -> obj.getLong("evalflow.boid")));

        List<DynamicObject> successObj = new ArrayList<>(16);
        if (formalateDynsByVid.size() > 0) {
            formalateDynsByVid.forEach((key, value) -> {
                // The group key is not used. Every formulate group takes the passnode-1 flow, so
                // if no default flow has passnode 1 nothing is pre-created or saved for formulate
                // groups.
                Long flowvid = versionBoidMap.get(1L);
                if (flowvid != null && flowvid != 0) {
                    Map<Long, Long> objRefProInstMap = EvalObjUtils.preCreateProcessInstanceNoTx(value.toArray(new DynamicObject[0]), flowvid, "1", new HashMap<>());
                    for (DynamicObject evaluationObj : value) {
                        Object formulateFlowId = objRefProInstMap.get(evaluationObj.getLong("id"));
                        LOG.info("【OPMC】-rePreCreateProcessInstanceAndEvaObjByDefaultFlowID formulateFlowId ,deal [{}] data, evaobjid [{}],flowvid is [{}] ", formulateFlowId, evaluationObj.getLong("id"), flowvid);
                        if (!ObjectUtils.isEmpty(formulateFlowId)) {
                            evaluationObj.set("formulateflow", flowvid);
                            evaluationObj.set("formulateflowins", formulateFlowId);
                        }
                        successObj.add(evaluationObj);
                    }
                }
            });
        }
        if (evalDynsByVid.size() > 0) {
            evalDynsByVid.forEach((key, value) -> {
                // Every evaluate group takes the passnode-4 flow.
                Long flowvid = versionBoidMap.get(4L);
                if (flowvid != null && flowvid != 0) {
                    Map<Long, Long> objRefProInstMap = EvalObjUtils.preCreateProcessInstanceNoTx(value.toArray(new DynamicObject[0]), flowvid, "2", new HashMap<>());
                    for (DynamicObject evaluationObj : value) {
                        Object formulateFlowId = objRefProInstMap.get(evaluationObj.getLong("id"));
                        LOG.info("【OPMC】-rePreCreateProcessInstanceAndEvaObjByDefaultFlowID evalflow ,deal [{}] data, evaobjid [{}],flowvid is [{}] ", formulateFlowId, evaluationObj.getLong("id"), flowvid);

                        if (!ObjectUtils.isEmpty(formulateFlowId)) {
                            evaluationObj.set("evalflow", flowvid);
                            evaluationObj.set("evalflowins", formulateFlowId);
                        }
                        successObj.add(evaluationObj);
                    }
                }
            });

        }
        if (successObj.size() > 0) {
            ACTIVITY_EVALUATION_OBJECT_ENTITY.save(successObj.toArray(new DynamicObject[0]));
        }

        LOG.info("【OPMC】- end rePreCreateProcessInstanceAndEvaObjByDefaultFlowID preCreateProcessInstanceNoTx");
    }

    /**
     * Same as the three-argument variant without a version response: the flowid of the default
     * flows for passnodes 1 and 4 is used as is.
     */
    protected void rePreCreateProcessInstanceAndEvaObjByDefaultFlowID(List<Long> boids, DynamicObjectCollection defaultFlows) {
        LOG.error("begin PreCreateProcessInstanceAndEvaObjByDefaultFlowID preCreateProcessInstanceNoTx,traceId is [{}]", RequestContext.get().getTraceId());
        Map<Long, Long> versionBoidMap = defaultFlows.stream().collect(Collectors.toMap(k -> k.getLong("passnode"), v -> v.getLong("flowid"),(key1, key2) -> key1));
        QFilter qFilter = new QFilter("evalflow.boid", "in", boids).or(new QFilter("formulateflow.boid", "in", boids));
        QFilter assessstausFilter = new QFilter("assessstaus", "in", new String[]{"20", "10"});
        QFilter assessnodeFilter = new QFilter("assessnode", "in", new Long[]{0L, 1L});
        qFilter.and(assessstausFilter).and(assessnodeFilter);
        DynamicObject[] evaluationObjects = EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvaluationObjectByFilter(qFilter);

        List<DynamicObject> formalateDyns = Arrays.stream(evaluationObjects).filter(data -> "5".equals(data.getString("nodestatus")) || "10".equals(data.getString("nodestatus")) || "10".equals(data.getString("assessstaus"))).collect(Collectors.toList());
        List<DynamicObject> evalDyns = Arrays.stream(evaluationObjects).filter(data -> data.getLong("assessnode.id") == 1 && "30".equals(data.getString("nodestatus"))).collect(Collectors.toList());

        Map<Long, List<DynamicObject>> formalateDynsByVid = formalateDyns.stream().collect(Collectors.groupingBy(obj -> obj.getLong("formulateflow.boid")));
        Map<Long, List<DynamicObject>> evalDynsByVid = evalDyns.stream().collect(Collectors.groupingBy(obj -> obj.getLong("evalflow.boid")));

        List<DynamicObject> successObj = new ArrayList<>(16);
        if (formalateDynsByVid.size() > 0) {
            formalateDynsByVid.forEach((key, value) -> {
                Long flowvid = versionBoidMap.get(1L);
                if (flowvid != null && flowvid != 0) {
                    Map<Long, Long> objRefProInstMap = EvalObjUtils.preCreateProcessInstanceNoTx(value.toArray(new DynamicObject[0]), flowvid, "1", new HashMap<>());
                    for (DynamicObject evaluationObj : value) {
                        Object formulateFlowId = objRefProInstMap.get(evaluationObj.getLong("id"));
                        LOG.info("【OPMC】-PreCreateProcessInstanceAndEvaObjByDefaultFlowID evalflow ,deal [{}] data, evaobjid [{}],flowvid is [{}] ", formulateFlowId, evaluationObj.getLong("id"), flowvid);
                        if (!ObjectUtils.isEmpty(formulateFlowId)) {
                            evaluationObj.set("formulateflow", flowvid);
                            evaluationObj.set("formulateflowins", formulateFlowId);
                        }
                        successObj.add(evaluationObj);
                    }
                }
            });
        }
        if (evalDynsByVid.size() > 0) {
            evalDynsByVid.forEach((key, value) -> {
                Long flowvid = versionBoidMap.get(4L);
                if (flowvid != null && flowvid != 0) {
                    Map<Long, Long> objRefProInstMap = EvalObjUtils.preCreateProcessInstanceNoTx(value.toArray(new DynamicObject[0]), flowvid, "2", new HashMap<>());
                    for (DynamicObject evaluationObj : value) {
                        Object formulateFlowId = objRefProInstMap.get(evaluationObj.getLong("id"));
                        LOG.info("【OPMC】-PreCreateProcessInstanceAndEvaObjByDefaultFlowID evalflow ,deal [{}] data, evaobjid [{}],flowvid is [{}] ", formulateFlowId, evaluationObj.getLong("id"), flowvid);

                        if (!ObjectUtils.isEmpty(formulateFlowId)) {
                            evaluationObj.set("evalflow", flowvid);
                            evaluationObj.set("evalflowins", formulateFlowId);
                        }
                        successObj.add(evaluationObj);
                    }
                }
            });

        }
        if (successObj.size() > 0) {
            ACTIVITY_EVALUATION_OBJECT_ENTITY.save(successObj.toArray(new DynamicObject[0]));
        }

        LOG.info("【OPMC】- end PreCreateProcessInstanceAndEvaObjByDefaultFlowID preCreateProcessInstanceNoTx");
    }

    /**
     * Looks up the published workflows for the entries' flowid values and marks each one as a
     * temporary version. modifytime is set to now and bsed to today's date, truncated. The objects
     * are changed in memory only and are not saved here.
     */
    protected DynamicObject[] getPublishFlows(DynamicObjectCollection dynamicObjects) {
        List<Long> flowIds = dynamicObjects.stream().map(flowEntry -> flowEntry.getLong("flowid")).collect(Collectors.toList());
        DynamicObject[] flows = WORK_FLOW_APPLICATION_SERVICE.getPublishFlows(flowIds);
        for (DynamicObject dynamicObject : flows) {
            dynamicObject.set("modifytime", new Date());
            dynamicObject.set("bsed", HRDateTimeUtils.truncateDate(new Date()));
            dynamicObject.set("datastatus", EnumHisDataVersionStatus.TEMP.getStatus());
        }
        return flows;
    }


    /**
     * 生成草稿
     */
    public void saveTempVersion(DynamicObject[] publishFlows) {
        // An empty array is a no-op.
        if (publishFlows.length > 0) {
            // 已发布的流程对象才执行保存草稿动作
            List<Long> tempFlowIds = Arrays.stream(publishFlows).filter(dyn -> HRStringUtils.equals("10", dyn.getString("publishstatus"))).map(dym -> dym.getLong("boid")).collect(Collectors.toList());
            if (!tempFlowIds.isEmpty()) {
                // The workflows are fetched again by the boids of the publish-status-"10" flows,
                // so the in-memory stamps from getPublishFlows are not what gets saved here.
                DynamicObject[] workflows = WORK_FLOW_APPLICATION_SERVICE.getAllWorkflows(tempFlowIds);
                DynamicObjectCollection flowCollection = new DynamicObjectCollection();
                for (DynamicObject flow : workflows) {
                    // Rows with an empty hisversion get status "A" and datastatus "-3"; all other
                    // rows get datastatus "-2". Every fetched row is saved in one call.
                    if (HRStringUtils.isEmpty(flow.getString("hisversion"))) {
                        flow.set("status", "A");
                        flow.set("datastatus", "-3");
                        flowCollection.add(flow);
                    } else {
                        flow.set("datastatus", "-2");
                        flowCollection.add(flow);
                    }
                }
                WORK_FLOW_APPLICATION_SERVICE.save(flowCollection);
            }
        }
    }

    /**
     * Runs at the end of the same operation whose begin handler created the new versions. It
     * reloads the current performance flows by record number and admin org and copies each child
     * workflow's sourcevid into the matching entry's flowvid. All updated flows are saved in a
     * single batch.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        OperateOption operateOption = this.operateOption;
        String operateType = operateOption.getVariableValue("operateType");
        if (HRStringUtils.equals("confirmchange", operateType)
                || HRStringUtils.equals("audit", operateType)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            DynamicObjectCollection updateFlows = new DynamicObjectCollection();
            for (DynamicObject flow : dataEntities) {
                String number = flow.getString("number");
                // The record must carry an adminorg, because its id is read directly from the
                // referenced object.
                long orgId = flow.getDynamicObject("adminorg").getLong("id");
                DynamicObject[] currentPerfFlow = PERF_WORK_FLOW_ENTITY_SERVICE.getCurrentPerfFlow(number, orgId);
                // The child workflows come from the operation's own record. They are applied to
                // each current performance flow found for that number and org.
                DynamicObject[] workflows = getWorkflows(flow);
                for (DynamicObject perfFlow : currentPerfFlow) {
                    updateFlowEntry(updateFlows, perfFlow, workflows, flow);
                }
            }
            // Nothing is saved when no current flows were found.
            if (!updateFlows.isEmpty()) {
                PERF_WORK_FLOW_ENTITY_SERVICE.save(updateFlows);
            }
        }
    }

    /**
     * Adds flow to updateFlows for the caller to save. Every entry of flow is checked against
     * every workflow, so the cost grows with entries × workflows. The viewFlow argument is not
     * read.
     */
    protected void updateFlowEntry(DynamicObjectCollection updateFlows, DynamicObject flow, DynamicObject[] workflowDyns, DynamicObject viewFlow) {
        DynamicObjectCollection flowEntry = flow.getDynamicObjectCollection("flowentry");
        for (DynamicObject entry : flowEntry) {
            for (DynamicObject workflow : workflowDyns) {
                // An entry matches a workflow when its flowid equals the workflow's boid. If
                // several workflows share that boid, the last one in the array sets flowvid.
                if (entry.getLong("flowid") == workflow.getLong("boid")) {
                    entry.set("flowvid", workflow.getLong("sourcevid"));
                }
            }
        }
        // The same collection is written back, so the entry edits above stay on flow.
        flow.set("flowentry", flowEntry);
        updateFlows.add(flow);
    }

    /**
     * Resolves the workflows for the flowid of each of the record's flow entries through the
     * workflow service.
     */
    protected DynamicObject[] getWorkflows(DynamicObject flow) {
        DynamicObjectCollection flowEntry = flow.getDynamicObjectCollection("flowentry");
        List<Long> flowIds = flowEntry.stream().map(dynamicObject -> dynamicObject.getLong("flowid")).collect(Collectors.toList());
        return WORK_FLOW_APPLICATION_SERVICE.getWorkflows(flowIds);
    }


    /**
     * Called by beginOperationTransaction. Its steps match the single-argument overload: published
     * flows are versioned and then drafts are saved. A failed version change throws, which aborts
     * the operation.
     */
    public void confirmChangeNewVersion(DynamicObject flow, long activityId) {
        flow.getDataEntityType().getName();
        DynamicObjectCollection dynamicObjects = (DynamicObjectCollection) flow.get("flowentry");
        if (!dynamicObjects.isEmpty()) {
            DynamicObject[] publishFlows = getPublishFlows(dynamicObjects);
            List<Long> boids = Arrays.stream(publishFlows).map(v -> v.getLong("boid")).collect(Collectors.toList());
            // 已经发布的需要生成新版本
            if (publishFlows.length > 0) {
                HisResponse<VersionChangeRespData> response = WORK_FLOW_APPLICATION_SERVICE.hisVersionChange(publishFlows, "pbs_workflow", true);
                if (!EnumResponseCode.SUCCESS.getCode().equals(response.getCode())) {
                    String msg = ResManager.loadKDString("子流程生成新历史版本失败。", "PerfWorkFlowBaseOp_0", "opmc-epa-opplugin", new Object[0]);
                    throw new RuntimeException(msg);
                }

                // 生成历史草稿
                saveTempVersion(publishFlows);
            }
        }
    }

    /**
     * Formulate-only rebinding scoped to one activity. It builds the same boid→new-version map as
     * rePreCreateProcessInstanceAndEvaObjFlowID, skipping deleteFlowIds. It selects the activity's
     * evaluation objects instead of filtering by flow boids, then pre-creates stage "1" instances
     * and saves each object of a matched group.
     */
    protected void rePreCreateProInstAndEvalObj4Formulate(List<Long> deleteFlowIds, HisResponse<VersionChangeRespData> response, long activityId) {

        LOG.error("begin rePreCreateProInstAndEvalObj4Formulate preCreateProcessInstanceNoTx,traceId is [{}]", RequestContext.get().getTraceId());

        Map<Long, Long> versionBoidMap = new HashMap<>(16);
        // 获得新生成版本
        DynamicObject[] newDynamicObjects = response.getData().getNewDynamicObjects();
        for (DynamicObject dyn : newDynamicObjects) {
            // Base rows (id equal to boid) and deleted flows are left out, so only new versions of
            // surviving flows can be assigned.
            if (dyn.getLong("boid") != dyn.getLong("id") && !deleteFlowIds.contains(dyn.getLong("boid"))) {
                LOG.error("begin rePreCreateProcessInstanceAndEvaObjFlowID preCreateProcessInstanceNoTx,key is [{}]  value is [{}]", dyn.getLong("boid"), dyn.getLong("id"));
                versionBoidMap.put(dyn.getLong("boid"), dyn.getLong("id"));
            }
        }
        // Objects are chosen by activity, so a formulate flow whose boid has no new version leaves
        // its group untouched and unsaved.
        QFilter qFilter = new QFilter("activity", "=", activityId);

        QFilter assessstausFilter = new QFilter("assessstaus", "in", new String[]{"20", "10"});
        QFilter assessnodeFilter = new QFilter("assessnode", "in", new Long[]{0L, 1L});
        qFilter.and(assessstausFilter).and(assessnodeFilter);
        DynamicObject[] evaluationObjects = EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvaluationObjectByFilter(qFilter);

        // nodestatus "5" or "10", or assessstaus "10", qualifies an object for formulation;
        // evaluate-stage objects are not handled in this method.
        List<DynamicObject> formalateDyns = Arrays.stream(evaluationObjects).filter(data -> "5".equals(data.getString("nodestatus")) || "10".equals(data.getString("nodestatus")) || "10".equals(data.getString("assessstaus"))).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> formalateDynsByVid = formalateDyns.stream().collect(Collectors.groupingBy(obj -> obj.getLong("formulateflow.boid")));

        List<DynamicObject> successObj = new ArrayList<>(16);
        if (formalateDynsByVid.size() > 0) {
            // Each group takes the new version of its own flow (versionBoidMap is keyed by boid).
            formalateDynsByVid.forEach((key, value) -> {
                Long flowvid = versionBoidMap.get(key);
                if (flowvid != null && flowvid != 0) {
                    Map<Long, Long> objRefProInstMap = EvalObjUtils.preCreateProcessInstanceNoTx(value.toArray(new DynamicObject[0]), flowvid, "1", new HashMap<>());
                    for (DynamicObject evaluationObj : value) {
                        Object formulateFlowId = objRefProInstMap.get(evaluationObj.getLong("id"));
                        LOG.info("【OPMC】-PreCreateProcessInstanceAndEvaObjByDefaultFlowID evalflow ,deal [{}] data, evaobjid [{}],flowvid is [{}] ", formulateFlowId, evaluationObj.getLong("id"), flowvid);
                        if (!ObjectUtils.isEmpty(formulateFlowId)) {
                            evaluationObj.set("formulateflow", flowvid);
                            evaluationObj.set("formulateflowins", formulateFlowId);
                        }
                        successObj.add(evaluationObj);
                    }
                }
            });
        }
        // Saved in one batch, and only if some group had a new version.
        if (successObj.size() > 0) {
            ACTIVITY_EVALUATION_OBJECT_ENTITY.save(successObj.toArray(new DynamicObject[0]));
        }

        LOG.info("【OPMC】- end rePreCreateProInstAndEvalObj4Formulate preCreateProcessInstanceNoTx");
    }

}
