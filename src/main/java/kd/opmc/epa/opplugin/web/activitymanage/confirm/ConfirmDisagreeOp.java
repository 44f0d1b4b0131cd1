/*
 * Handles a reviewer's disagreement during result confirmation. A validator admits only objects
 * whose node status is CONFIRMING. Inside the transaction the first entity is moved to the
 * to-be-appealed node and a matching activity record is saved with the object's description and
 * scores. The object itself is then saved. Last, the latest CONFIRMING record for the object is
 * looked up, and a disagreement message goes to that record's creator. The message is sent after
 * both saves, so it uses data that is already persisted in this transaction.
 */
package kd.opmc.epa.opplugin.web.activitymanage.confirm;

import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.msg.service.MsgSendDomainService;

/**
 * <p>结果确认操作插件</p>
 *
 */
public class ConfirmDisagreeOp extends HRDataBaseOp {

    private static final Log log = LogFactory.getLog(ConfirmCompleteOp.class);

    private static final ActivityObjRecordEntityService ACTIVITY_RECORD_ENTITY = ActivityObjRecordEntityService.getInstance();

    private static final ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = ActivityEvaluationObjectDomainService.getInstance();

    private static final MsgSendDomainService MSG_SEND_DOMAIN_SERVICE = MsgSendDomainService.getInstance();

    /**
     * 结果确认-不认同提醒
     */
    private static final Long EPA_CONFIRM_DISAGREE = 1802964291129850880L;

    /**
     * Besides the node and score fields, the activity name, person fields and description are
     * requested so the record and the outgoing message can use them.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("nodeindex");
        e.getFieldKeys().add("assessnode");
        e.getFieldKeys().add("assessstaus");
        e.getFieldKeys().add("nodestatus");
        // 考核期间
        e.getFieldKeys().add("assessperiod");
        e.getFieldKeys().add("assessyear");
        e.getFieldKeys().add("activity.id");
        e.getFieldKeys().add("activity.name");
        e.getFieldKeys().add("perforg.id");
        e.getFieldKeys().add("person.id");
        e.getFieldKeys().add("person.number");
        e.getFieldKeys().add("person.name");

        e.getFieldKeys().add("description");

        e.getFieldKeys().add("fsop");
        e.getFieldKeys().add("flop");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject data = dataEntity.getDataEntity();
                    // The status is compared as a string. A different status or a null status gets
                    // a fatal error, so no entity outside CONFIRMING reaches the transaction.
                    if (!StringUtils.equals(data.getString("nodestatus"), AssessNodeStatusEnum.CONFIRMING.getStatus())) {
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("仅处理确认状态为【确认中】的记录。", "ConfirmDisagreeOp_0", "opmc-epa-opplugin",
                                new Object[0]));
                    }
                }

            }
        });
    }

    /**
     * The order matters: the object update and record creation come before the save, and
     * sendMessage comes after, when the object and its new record are already written.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        // Only the first entity is processed, as in the complete operation.
        DynamicObject evalObj = e.getDataEntities()[0];

        int nodeIndex = evalObj.getInt("nodeindex");

        long userId = UserServiceHelper.getCurrentUserId();

        Date now = new Date();

        // 更新评估对象
        this.updateEvalObj(nodeIndex, now, userId, evalObj);

        // 添加评估对象的绩效活动记录
        this.addActivityRecord(nodeIndex, evalObj, now, userId);

        // 保存评估对象
        EVALUATION_OBJECT_DOMAIN_SERVICE.saveEvaluationObject(new DynamicObject[]{evalObj});

        // 消息提醒
        this.sendMessage(evalObj);
    }

    /**
     * Unlike the complete operation, there is no last-node check here; the object always moves to
     * TO_BE_APPEAL and keeps its node index.
     */
    private void updateEvalObj(int nodeIndex, Date date, long userId, DynamicObject evaluationObj) {

        log.info(" ----------【变更评估对象】ASSESSNODE:{},NODEINDEX:{},NODESTATUS:{}----------",
                AssessNodeStatusEnum.TO_BE_APPEAL.getNodeId(), nodeIndex, AssessNodeStatusEnum.TO_BE_APPEAL.getStatus());

        evaluationObj.set("modifier", userId);
        evaluationObj.set("modifytime", date);

        evaluationObj.set("assessnode", AssessNodeStatusEnum.TO_BE_APPEAL.getNodeId());
        evaluationObj.set("nodeindex", nodeIndex);
        evaluationObj.set("nodestatus", AssessNodeStatusEnum.TO_BE_APPEAL.getStatus());

    }

    /**
     * Same record layout as the confirmed record, except that node and status are TO_BE_APPEAL and
     * the object's "description" is copied into the record.
     */
    private void addActivityRecord(int nodeIndex, DynamicObject evaluationObj, Date date, long userId) {

        log.info(" ----------【添加评估对象的绩效活动记录】开始----------");

        DynamicObject activityRecord = ACTIVITY_RECORD_ENTITY.generateEmptyDynamicObject();

        activityRecord.set("actevalobj", evaluationObj.getLong("id"));
        activityRecord.set("assessnode", AssessNodeStatusEnum.TO_BE_APPEAL.getNodeId());
        activityRecord.set("nodestatus", AssessNodeStatusEnum.TO_BE_APPEAL.getStatus());
        activityRecord.set("nodeindex", nodeIndex);
        activityRecord.set("endtime", date);
        activityRecord.set("starttype", "20");
        // 考核期间
        activityRecord.set("assessperiod", evaluationObj.getString("assessperiod"));
        activityRecord.set("assessyear", evaluationObj.getInt("assessyear"));
        activityRecord.set("activity", evaluationObj.getLong("activity.id"));

        activityRecord.set("perforg", evaluationObj.getLong("perforg.id"));
        activityRecord.set("description", evaluationObj.get("description"));
        // 分数
        activityRecord.set("ose", evaluationObj.get("fsop"));
        activityRecord.set("ole", evaluationObj.get("flop"));

        activityRecord.set("creator", userId);
        activityRecord.set("createtime", date);
        activityRecord.set("modifier", userId);
        activityRecord.set("modifytime", date);

        // Saved directly and ahead of the object save in beginOperationTransaction.
        ACTIVITY_RECORD_ENTITY.saveOne(activityRecord);

        log.info(" ----------【添加评估对象的绩效活动记录】完成----------");
    }

    /**
     * The recipient is not the current user. It is the creator of the most recent CONFIRMING-node
     * record for this object, so the reminder reaches whoever created the confirmation step.
     */
    private void sendMessage(DynamicObject evalObj) {

        // 查询最后结果确认节点记录
        DynamicObject activityRecord = ACTIVITY_RECORD_ENTITY.queryLastestRecord("creator", evalObj.getLong("id"),
                AssessNodeStatusEnum.CONFIRMING);
        // Only "creator" is requested from the query, and its id becomes the single recipient of
        // the message.
        long userId = activityRecord.getDynamicObject("creator").getLong("id");
        // The URL parameter map is passed empty; the expected size only presizes it.
        Map<String, String> urlParams = Maps.newHashMapWithExpectedSize(3);
        MSG_SEND_DOMAIN_SERVICE.sendMessageWithUrl(EPA_CONFIRM_DISAGREE, Collections.singletonList(userId), evalObj, urlParams,
                ResManager.loadKDString("结果确认-不认同", "ConfirmDisagreeOp_1", "opmc-epa-opplugin",
                        new Object[0]));

    }
}
