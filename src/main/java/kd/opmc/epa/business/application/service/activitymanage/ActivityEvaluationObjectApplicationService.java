package kd.opmc.epa.business.application.service.activitymanage;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 活动考核对象应用服务
 */
public class ActivityEvaluationObjectApplicationService {
    private static final ActivityEvaluationObjectApplicationService INSTANCE = new ActivityEvaluationObjectApplicationService();
    private static final HRBaseServiceHelper EVAL_OBJ_HELPER = new HRBaseServiceHelper("epa_actevalobj");

    public static ActivityEvaluationObjectApplicationService getInstance() {
        return INSTANCE;
    }

    public void save(DynamicObject[] evalObjs) {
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
