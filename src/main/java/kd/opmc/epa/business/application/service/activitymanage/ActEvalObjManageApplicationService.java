package kd.opmc.epa.business.application.service.activitymanage;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 活动考核对象管理应用服务
 */
public class ActEvalObjManageApplicationService {
    private static final ActEvalObjManageApplicationService INSTANCE = new ActEvalObjManageApplicationService();
    private static final HRBaseServiceHelper EVAL_OBJ_HELPER = new HRBaseServiceHelper("epa_actevalobj");

    public static ActEvalObjManageApplicationService getInstance() {
        return INSTANCE;
    }

    // --- step 2 ---

    // --- step 3 ---

    // --- step 4 ---

    // --- step 5 ---

    // --- step 6 ---

    // --- step 7 ---

    // --- step 8 ---
}
