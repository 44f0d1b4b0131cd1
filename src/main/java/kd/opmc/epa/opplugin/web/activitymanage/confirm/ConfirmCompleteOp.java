/*
 * Completes result confirmation for a single evaluation object. Inside the transaction it advances
 * the object to the confirmed node. When the current node index equals the number of time plan
 * entries in the activity, it instead clears the node fields and marks the assessment completed.
 * It then saves a confirmed-node activity record built from the object's period, organisation and
 * scores, and finally saves the object. Only the first entity of the operation is processed. The
 * object is changed in memory first, but the record is persisted before the object.
 */
package kd.opmc.epa.opplugin.web.activitymanage.confirm;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;

/**
 * <p>结果确认操作插件</p>
 *
 */
public class ConfirmCompleteOp extends HRDataBaseOp {

    private static final Log log = LogFactory.getLog(ConfirmCompleteOp.class);

    private static final ActivityObjRecordEntityService ACTIVITY_RECORD_ENTITY = ActivityObjRecordEntityService.getInstance();

    private static final ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = ActivityEvaluationObjectDomainService.getInstance();

    /**
     * Each field requested here is read or written in the transaction, including the activity's
     * time plan entries, which are used to detect the last node.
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
        e.getFieldKeys().add("perforg.id");
        e.getFieldKeys().add("activity.timeplanentry");
        e.getFieldKeys().add("completetime");

        // 分值
        e.getFieldKeys().add("fsop");
        e.getFieldKeys().add("flop");
        e.getFieldKeys().add("fsopsource");

    }

    /**
     * Runs inside the operation transaction, so the record save and the object save commit or roll
     * back together.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        // Only index 0 is handled; any further entities passed to the operation are not updated
        // here.
        DynamicObject evalObj = e.getDataEntities()[0];

        int nodeIndex = evalObj.getInt("nodeindex");

        long userId = UserServiceHelper.getCurrentUserId();

        Date now = new Date();

        //更新评估对象
        this.updateEvalObj(nodeIndex, now, userId, evalObj);

        //添加评估对象的绩效活动记录
        this.addActivityRecord(nodeIndex, evalObj, now, userId);

        //保存评估对象
        EVALUATION_OBJECT_DOMAIN_SERVICE.saveEvaluationObject(new DynamicObject[]{evalObj});
    }

    /**
     * The node index is written back unchanged; only the node and status move to CONFIRMED, and
     * "fsopsource" is set to the CFSOP code.
     */
    private void updateEvalObj(int nodeIndex, Date date, long userId, DynamicObject evaluationObj) {

        log.info(" ----------【变更评估对象】ASSESSNODE:{},NODEINDEX:{},NODESTATUS:{}----------",
                AssessNodeStatusEnum.CONFIRMED.getNodeId(), nodeIndex, AssessNodeStatusEnum.CONFIRMED.getStatus());

        evaluationObj.set("modifier", userId);
        evaluationObj.set("modifytime", date);

        evaluationObj.set("assessnode", AssessNodeStatusEnum.CONFIRMED.getNodeId());
        evaluationObj.set("nodeindex", nodeIndex);
        evaluationObj.set("nodestatus", AssessNodeStatusEnum.CONFIRMED.getStatus());
        evaluationObj.set("fsopsource", AssessScoreAbbrEnum.CFSOP.getCode());


        DynamicObjectCollection timeplanEntry = evaluationObj.getDynamicObjectCollection("activity.timeplanentry");

        // The time plan entry count is compared with the 1-based position: with 3 entries,
        // nodeIndex 3 clears node, status and index, sets status COMPLETED and records the
        // completion time, while nodeIndex 2 leaves the object at the confirmed node.
        boolean isLastNode = timeplanEntry.size() == nodeIndex;
        if (isLastNode) {
            evaluationObj.set("nodestatus", null);
            evaluationObj.set("assessstaus", AssessStausEnum.COMPLETED.getStatus());
            evaluationObj.set("assessnode", null);
            evaluationObj.set("nodeindex", null);
            evaluationObj.set("completetime", date);
        }
    }

    /**
     * Builds a fresh record that logs the confirmed node for this object, copying period, year,
     * activity, organisation and the "fsop"/"flop" scores into "ose"/"ole", with the same user and
     * time used for the object update.
     */
    private void addActivityRecord(int nodeIndex, DynamicObject evaluationObj, Date date, long userId) {

        log.info(" ----------【添加评估对象的绩效活动记录】开始----------");

        DynamicObject activityRecord = ACTIVITY_RECORD_ENTITY.generateEmptyDynamicObject();

        activityRecord.set("actevalobj", evaluationObj.getLong("id"));
        activityRecord.set("assessnode", AssessNodeStatusEnum.CONFIRMED.getNodeId());
        activityRecord.set("nodestatus", AssessNodeStatusEnum.CONFIRMED.getStatus());
        activityRecord.set("nodeindex", nodeIndex);
        activityRecord.set("endtime", date);
        activityRecord.set("starttype", "20");
        // 考核期间
        activityRecord.set("assessperiod", evaluationObj.getString("assessperiod"));
        activityRecord.set("assessyear", evaluationObj.getInt("assessyear"));
        activityRecord.set("activity", evaluationObj.getLong("activity.id"));

        activityRecord.set("perforg", evaluationObj.getLong("perforg.id"));
        // 分数
        activityRecord.set("ose", evaluationObj.get("fsop"));
        activityRecord.set("ole", evaluationObj.get("flop"));

        activityRecord.set("creator", userId);
        activityRecord.set("createtime", date);
        activityRecord.set("modifier", userId);
        activityRecord.set("modifytime", date);

        // The record is saved on its own here, before the caller saves the evaluation object.
        ACTIVITY_RECORD_ENTITY.saveOne(activityRecord);

        log.info(" ----------【添加评估对象的绩效活动记录】完成----------");
    }
}
