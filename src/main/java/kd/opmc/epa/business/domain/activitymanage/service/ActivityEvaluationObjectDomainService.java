package kd.opmc.epa.business.domain.activitymanage.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 活动考核对象领域服务
 */
public class ActivityEvaluationObjectDomainService {
    private static final ActivityEvaluationObjectDomainService INSTANCE = new ActivityEvaluationObjectDomainService();
    private static final HRBaseServiceHelper EVAL_OBJ_HELPER = new HRBaseServiceHelper("epa_actevalobj");

    public static ActivityEvaluationObjectDomainService getInstance() {
        return INSTANCE;
    }

    public void saveEvaluationObject(DynamicObject[] evalObjs) {
        EVAL_OBJ_HELPER.save(evalObjs);
    }

    // --- step 2 ---

    // --- step 3 ---

    // --- step 4 ---

    // --- step 5 ---

    // --- step 6 ---

    // --- step 7 ---

    // --- step 8 ---
}
