/*
 * Adds evaluation objects that had not joined into an activity. The activity id comes from the
 * operation option variable "activity" and is looked up through the activity service. Its primary
 * key is handed to JoinObjFromNotJoinValidator when validators are added. After the transaction,
 * the activity is queried again and passed with all data entities to saveAssessObject.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluaobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.opplugin.web.activitymanage.evaluaobject.validate.JoinObjFromNotJoinValidator;

/**
 * @Description 将评估对象从“未参与”状态添加到“被评估中”
 */
public class JoinEvalObjFromNotJoinOp extends HRDataBaseOp {
	
	private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();
	private static final AssessObjectApplicationService ASSESS_OBJECT = AssessObjectApplicationService.getInstance();
    private static final ActivityEvaluationObjectDomainService ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE = ActivityEvaluationObjectDomainService.getInstance();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // These are the fields loaded on each entity before validation and saving.
        args.getFieldKeys().add("perfile");
        args.getFieldKeys().add("assgroup");
        args.getFieldKeys().add("startcycle");
        args.getFieldKeys().add("endcycle");
        args.getFieldKeys().add("person");
        args.getFieldKeys().add("assgroup");
        args.getFieldKeys().add("activity");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        // The activity is queried when validators are registered, so the "activity" option
        // variable has to be set before the operation runs. Its primary key is cast to Long.
        args.addValidator(new JoinObjFromNotJoinValidator((Long) getCurActivity().getPkValue()));
    }
    
    private DynamicObject getCurActivity() {
    	// The option value is a string id and is passed unchanged to queryOne.
    	String activityId = this.getOption().getVariableValue("activity");
    	return ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
    }

    /**
     * 刚加入评估的时候不设置开始和结束周期
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args){
        // No cycle is set here; the objects that passed the checks join the activity.
        super.endOperationTransaction(args);
        // getCurActivity runs its query again here instead of reusing the earlier result. The data
        // entities passed on are the ones that reached the end of the transaction.
        ActEvalObjManageApplicationService.getInstance().saveAssessObject(getCurActivity(), args.getDataEntities());
    }
}
