/*
 * Moves one evaluation object from result confirmation to the terminated status inside the
 * operation transaction. Only the first data entity is handled, and only when its node status and
 * its assess node id both match the CONFIRMING constants; otherwise nothing changes. When they
 * match, the object's status is updated in memory, a TERMINATE activity record is inserted, the
 * object is saved, and a message goes to the user who created the latest CONFIRMING record.
 * onPreparePropertys loads every field these later steps read, so beginOperationTransaction
 * depends on it having run.
 */
package kd.opmc.epa.opplugin.web.activitymanage.confirm;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.msg.service.MsgSendDomainService;

/**
 * 结果确认-已终止
 *
 */
public class ConfirmTerminateOp extends HRDataBaseOp {

    private static final Log log = LogFactory.getLog(ConfirmCompleteOp.class);

    /**
     * Shared singleton that both inserts the terminate record and looks up the latest confirming
     * record that decides who receives the message.
     */
    private static final ActivityObjRecordEntityService ACTIVITY_RECORD_ENTITY = ActivityObjRecordEntityService.getInstance();
    /**
     * 评估对象
     */
    private static final ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE =
        ActivityEvaluationObjectDomainService.getInstance();
    private static final MsgSendDomainService MSG_SEND_DOMAIN_SERVICE = MsgSendDomainService.getInstance();

    /**
     * Identifier passed as the first argument to sendMessageWithUrl for the terminate notice.
     */
    private static final Long EPA_CONFIRM_TERMINATE = 1904457236181311488L;
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("nodeindex");
        e.getFieldKeys().add("assessnode");
        e.getFieldKeys().add("assessstaus");
        e.getFieldKeys().add("nodestatus");
        e.getFieldKeys().add("assessperiod");
        e.getFieldKeys().add("assessyear");
        // Dotted keys load the referenced ids, which addActivityRecord reads with
        // getLong("activity.id") and getLong("perforg.id").
        e.getFieldKeys().add("activity.id");
        e.getFieldKeys().add("activity.name");
        e.getFieldKeys().add("perforg.id");
        e.getFieldKeys().add("person.id");
        e.getFieldKeys().add("person.number");
        e.getFieldKeys().add("person.name");
        e.getFieldKeys().add("description");
        // fsop and flop are copied onto the new record's ose and ole fields.
        e.getFieldKeys().add("fsop");
        e.getFieldKeys().add("flop");

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Only the first selected entity is processed; any other entities in the batch are left
        // untouched.
        DynamicObject evalObj = e.getDataEntities()[0];
        String nodeStatus = evalObj.getString("nodestatus");
        DynamicObject node = evalObj.getDynamicObject("assessnode");
        // Both tests must pass: the status must equal CONFIRMING's status and the node id must
        // equal CONFIRMING's node id. A null assessnode skips the whole step instead of throwing.
        if (StringUtils.equals(nodeStatus, AssessNodeStatusEnum.CONFIRMING.getStatus()) && node !=null && node.getLong("id") == AssessNodeStatusEnum.CONFIRMING.getNodeId()){
            int nodeIndex = evalObj.getInt("nodeindex");
            // One user id and one timestamp are shared by the object update and the new record, so
            // their modifier and time fields match.
            long userId = UserServiceHelper.getCurrentUserId();
            Date now = new Date();
            // 变更评估对象状态
            updateEvalObj(nodeIndex, now, userId, evalObj);
            // 新增评估对象的绩效活动记录
            addActivityRecord(nodeIndex, evalObj, now, userId);
            // The save comes after updateEvalObj so the TERMINATE status set in memory is
            // persisted; addActivityRecord has already saved the record on its own.
            EVALUATION_OBJECT_DOMAIN_SERVICE.saveEvaluationObject(new DynamicObject[]{evalObj});
            // Sending comes last, so the notice goes out only after the status save has returned
            // without an exception.
            sendMessage(evalObj);
        }
    }

    /**
     * Changes only in-memory values (modifier, modify time and node status); the caller persists
     * them with saveEvaluationObject afterwards.
     */
    private void updateEvalObj(int nodeIndex, Date date, long userId, DynamicObject evaluationObj) {
        log.info(" ----------【变更评估对象】NODESTATUS:{}----------", AssessNodeStatusEnum.TERMINATE.getStatus());
        evaluationObj.set("modifier", userId);
        evaluationObj.set("modifytime", date);
        // 节点状态
        evaluationObj.set("nodestatus", AssessNodeStatusEnum.TERMINATE.getStatus());
    }

    /**
     * Builds one record and saves it at once. The record carries the TERMINATE node and status,
     * the caller's node index, and the shared timestamp as its end time. Period, year, activity,
     * performance org and text fields are copied from the evaluation object.
     */
    private void addActivityRecord(int nodeIndex, DynamicObject evaluationObj, Date date, long userId) {
        log.info(" ----------【添加评估对象的绩效活动记录】开始----------");

        // 绩效活动记录
        DynamicObject activityRecord = ACTIVITY_RECORD_ENTITY.generateEmptyDynamicObject();
        // Links the record to the evaluation object through the object's id.
        activityRecord.set("actevalobj", evaluationObj.getLong("id"));
        activityRecord.set("assessnode", AssessNodeStatusEnum.TERMINATE.getNodeId());
        activityRecord.set("nodestatus", AssessNodeStatusEnum.TERMINATE.getStatus());
        activityRecord.set("nodeindex", nodeIndex);
        activityRecord.set("endtime", date);
        activityRecord.set("starttype", "20");
        activityRecord.set("assessperiod", evaluationObj.getString("assessperiod"));
        activityRecord.set("assessyear", evaluationObj.getInt("assessyear"));
        activityRecord.set("activity", evaluationObj.getLong("activity.id"));
        activityRecord.set("perforg", evaluationObj.getLong("perforg.id"));
        activityRecord.set("description", evaluationObj.get("description"));
        activityRecord.set("ose", evaluationObj.get("fsop"));
        activityRecord.set("ole", evaluationObj.get("flop"));
        activityRecord.set("creator", userId);
        activityRecord.set("createtime", date);
        activityRecord.set("modifier", userId);
        activityRecord.set("modifytime", date);
        ACTIVITY_RECORD_ENTITY.saveOne(activityRecord);
        log.info(" ----------【添加评估对象的绩效活动记录】完成----------");
    }


    /**
     * 发送消息
     */
    private void sendMessage(DynamicObject evalObj) {
        // 查询结果确认记录
        DynamicObject activityRecord = ACTIVITY_RECORD_ENTITY.queryLastestRecord("creator", evalObj.getLong("id"), AssessNodeStatusEnum.CONFIRMING);
        // The recipient is the creator of the latest CONFIRMING record for this object, read from
        // that record's creator reference; the notice goes to that single user.
        long userId = activityRecord.getDynamicObject("creator").getLong("id");
        // 设置跳转路由参数
        Map<String, String> urlParams = Maps.newHashMapWithExpectedSize(3);

        // Sends the localized title with the evaluation object and an empty route-parameter map.
        MSG_SEND_DOMAIN_SERVICE.sendMessageWithUrl(EPA_CONFIRM_TERMINATE, Collections.singletonList(userId), evalObj, urlParams,
                ResManager.loadKDString("结果确认-已终止", "ConfirmTerminateOp_0",
                        "opmc-epa-opplugin", new Object[0]));
    }


}
