/*
 * Validates the evaluation objects being assigned in the seed stage. It takes shared context from
 * the first entity only: the activity, then its assessment form, the form's rule and the rule's
 * score system. The batch is assumed to belong to one activity. The area instance and area
 * configuration maps are queried once for the whole list and reused for every object. The
 * application service then builds each object's messages, and every message becomes a fatal error
 * on that object.
 */
package kd.opmc.epa.opplugin.web.activitymanage.assignindicator.validate;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;

/**
 * <p>种子阶段任务 指定评估对象 校验</p>
 *
 */
public class EvaluationObjectValidator extends AbstractValidator {

    private final static ActivityEvaluationObjectApplicationService APP_SERVICE = ActivityEvaluationObjectApplicationService.getInstance();
    private final static AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // An empty batch returns before dataEntities[0] is touched, because the context lookups
        // below index the first element.
        if (ObjectUtils.isEmpty(dataEntities)) {
            return;
        }

        // 获取考核活动
        DynamicObject dynamicObject = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(dataEntities[0].getDataEntity().getLong("activity.id"));
        // 获取考核表
        Long formId = dynamicObject.getLong("assessform.id");
        // 查询考核规则
        DynamicObject assessRuleDy = APP_SERVICE.queryScoreSystemByForm(formId);
        // 结果体系
        DynamicObject scoreSystemDy = assessRuleDy.getDynamicObject("scoresystem");

        // 考核活动
        DynamicObject activityDy = dataEntities[0].getDataEntity().getDynamicObject("activity");

        // 评估对象
        List<DynamicObject> evaluationObjList = Arrays.stream(dataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .collect(Collectors.toList());

        // Both maps are built from the full list in one call each instead of per object, and then
        // passed unchanged into every validateEvalObj call.
        Map<Long, DynamicObject> areaInstanceMap = APP_SERVICE.queryEvaluationGenAreaInstance(evaluationObjList);
        Map<Long, Long> areaConfMap = APP_SERVICE.queryEvaluationGenAreaConfId(evaluationObjList);

        // 验证
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 评估对象
            DynamicObject evaluationObj = dataEntity.getDataEntity();

            // 校验信息
            List<String> validateMsg = APP_SERVICE.validateEvalObj(evaluationObj, scoreSystemDy, activityDy, areaInstanceMap, areaConfMap);
            // A null or empty message list means the object passed. Otherwise each message is
            // added separately, so one object can carry several fatal errors.
            if (!ObjectUtils.isEmpty(validateMsg)) {
                for (int i = 0; i < validateMsg.size(); i++) {
                    this.addFatalErrorMessage(dataEntity, validateMsg.get(i));
                }
            }
        }
    }
}
