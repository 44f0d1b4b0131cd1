package kd.opmc.epa.business.application.service.activity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考核活动应用服务
 */
public class AssessActivityApplicationService {
    private static final AssessActivityApplicationService INSTANCE = new AssessActivityApplicationService();
    private static final HRBaseServiceHelper ACTIVITY_HELPER = new HRBaseServiceHelper("epa_activity");

    public static AssessActivityApplicationService getInstance() {
        return INSTANCE;
    }

    public DynamicObject queryOne(Object activityId) {
        return ACTIVITY_HELPER.queryOne(activityId);
    }

    public DynamicObject queryOne(long activityId) {
        return ACTIVITY_HELPER.queryOne(activityId);
    }

    public DynamicObject queryOne(String activityId) {
        return ACTIVITY_HELPER.queryOne(Long.valueOf(activityId));
    }

    // --- step 2 ---

    // --- step 3 ---

    // --- step 4 ---

    // --- step 5 ---

    // --- step 6 ---

    // --- step 7 ---

    // --- step 8 ---
}
