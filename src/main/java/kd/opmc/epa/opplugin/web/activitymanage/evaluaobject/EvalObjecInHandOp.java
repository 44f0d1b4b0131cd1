/*
 * Removes evaluation objects from an assessment activity and ends their running flows. Before the
 * transaction, any object at the confirming node has its workflow abandoned, using the object's id
 * as the business key. After the transaction, each object is marked exited and stamped with a quit
 * time, and its node fields are cleared. The evaluating or target-formulating flow instance is
 * then ended by its id. The whole batch then goes to exitObject, and the first entity's activity
 * decides whether the start and end cycles of the matching assess objects are blanked.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluaobject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.ExecuteSchemeApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessObjectEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.opplugin.web.activitymanage.evaluaobject.validate.EvalObjectInHandValidator;

/**
 * 移出活动获提前结束流程
 * <p>
 * 状态
 * 当前节点
 * 节点状态
 * 离开日期
 */
public class EvalObjecInHandOp extends HRDataBaseOp {
    private static final Log log = LogFactory.getLog(EvalObjecInHandOp.class);
    
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();
    
    private static final AssessObjectEntityService ASSESS_OBJECT = AssessObjectEntityService.getInstance();
    
    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();
    
    private static final ExecuteSchemeApplicationService EXECUTE_SCHEME_APPLICATION_SERVICE = ExecuteSchemeApplicationService.getInstance();
    
    private static final AssessObjectApplicationService ASSESS_OBJECT_APPLICATION_SERVICE = AssessObjectApplicationService.getInstance();
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // Registers every field that the later hooks read or set, so that these fields are loaded
        // on the data entities passed to them.
        args.getFieldKeys().add("person");
        args.getFieldKeys().add("assessstaus");
        args.getFieldKeys().add("assessnode");
        args.getFieldKeys().add("nodestatus");
        args.getFieldKeys().add("nodeindex");
        //流程相关的  流程定义ID、节点Id，(流程实例ID+名称)
        args.getFieldKeys().add("evalflow");
        args.getFieldKeys().add("quittime");
        args.getFieldKeys().add("evalflowru");
        args.getFieldKeys().add("perffile.id");
        args.getFieldKeys().add("activity.id");
        //流程定义ID
        args.getFieldKeys().add("evalflowentry");
        // 目标制定
        args.getFieldKeys().add("formulateflowins");
        //流程实例ID
        args.getFieldKeys().add("evalflowins.id");
    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        //校验是否已经有移出来了
        args.addValidator(new EvalObjectInHandValidator());
    }
    
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        List<Long> perfiles = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            //绩效档案
            perfiles.add(dataEntity.getLong("perffile.id"));
            // The node id is read into a local before assessnode is cleared below, because the
            // cleared node still decides which flow gets ended.
            Long nodeId = dataEntity.getLong("assessnode.id");
            //修改字段
            dataEntity.set("assessstaus", AssessStausEnum.Exited.getStatus());
            dataEntity.set("quittime", new Date());
            dataEntity.set("nodeindex", null);
            dataEntity.set("nodestatus", null);
            dataEntity.set("assessnode", null);
            
            // Only the evaluating and target-formulating nodes end a flow here. The confirming
            // node is handled in beforeExecuteOperationTransaction, and any other node ends no
            // flow.
            if (AssessNodeStatusEnum.EVALUATING.getNodeId().equals(nodeId)) {
                //结束评估中的流程(流程实例ID)
                long flowRuId = dataEntity.getLong("evalflowins_id");
                // A zero id means no flow instance is linked, so endProcess is skipped rather than
                // called with 0.
                if (flowRuId != 0) {
                    ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.endProcess(flowRuId);
                }
            } else if (AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId().equals(nodeId)) {
                //结束目标制定的流程
                long flowId = dataEntity.getLong("formulateflowins.id");
                if (flowId != 0) {
                    ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.endProcess(flowId);
                }
            }
        }
        // exitObject is called once for the whole batch, after every entity has been updated in
        // memory.
        ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.exitObject(dataEntities);
        // The guard skips an empty batch. The first entity's activity id stands for the whole
        // batch when cycles are unlocked.
        if(dataEntities.length>0) {
        	// 获取当前活动的方案信息
        	setCycle(dataEntities[0].getLong("activity.id"), perfiles);
        }
    }
    
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // For the confirming node, the workflow business key is the object's id as text. For
            // example, id 1001 gives the key "1001".
            Long nodeId = dataEntity.getLong("assessnode.id");
            if (AssessNodeStatusEnum.CONFIRMING.getNodeId().equals(nodeId)) {
                String businessKey = String.valueOf(dataEntity.getLong("id"));
                try {
                    // The process is abandoned only if one is running for that key. Any failure is
                    // logged and rethrown as KDBizException with the same message, which stops the
                    // operation.
                    if (WorkflowServiceHelper.inProcess(businessKey)) {
                        WorkflowServiceHelper.abandonByBusienssKey(businessKey);
                    }
                }catch (Exception ex) {
                    log.error(ex);
                    throw new KDBizException(ex.getMessage());
                }
                
            }
        }
    }
    
    /**
     * Returns without changes when activityId is 0 or when the scheme and execute scheme differ in
     * top cycle type. Otherwise it blanks startcycle and endcycle on the scheme's assess objects
     * for the given perf files and saves them in one call.
     */
    void setCycle(long activityId, List<Long> perfiles) {
    	if(activityId==0) {
    		return;
    	}
    	// 获取当前活动的方案信息
		DynamicObject curActivity = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
		long schemeId=curActivity.getLong("scheme.id");
		long executeSchemeId=curActivity.getLong("executescheme.id");
		boolean sameTopCycleType = EXECUTE_SCHEME_APPLICATION_SERVICE.isSameTopCycleType(schemeId, executeSchemeId);
		// 活动移出对象，解锁开始和结束周期
		if(!sameTopCycleType){
			return;
		}
		// Assess objects are looked up by the activity's scheme id, not by its execute scheme id.
		DynamicObject[] assessObjects = ASSESS_OBJECT.queryListBySchemeIdAndPerfiles(schemeId, perfiles);
		// A null or empty result leaves nothing to change, so save is not called.
		if(assessObjects!=null && assessObjects.length>0) {
			for(DynamicObject assessObject : assessObjects) {
				assessObject.set("startcycle", "");
				assessObject.set("endcycle", "");
			}
			ASSESS_OBJECT_APPLICATION_SERVICE.save(assessObjects);
		}
    }
}
