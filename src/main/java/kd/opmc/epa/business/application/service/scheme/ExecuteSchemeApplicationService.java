/*
 * Application service that checks whether a scheme and an execution scheme share the same cycle
 * type.
 */
package kd.opmc.epa.business.application.service.scheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考核周期执行计划应用服务
 */
public class ExecuteSchemeApplicationService {
    private static final ExecuteSchemeApplicationService INSTANCE = new ExecuteSchemeApplicationService();
    private static final HRBaseServiceHelper EXECUTE_SCHEME_HELPER = new HRBaseServiceHelper("epa_executescheme");
    private static final HRBaseServiceHelper SCHEME_HELPER = new HRBaseServiceHelper("epa_scheme");

    public static ExecuteSchemeApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * 方案的（顶层）周期类型与执行计划的周期类型（cycletype）是否相同
     */
    public boolean isSameTopCycleType(long schemeId, long executeSchemeId) {
        DynamicObject scheme = SCHEME_HELPER.queryOne(schemeId);
        DynamicObject executeScheme = EXECUTE_SCHEME_HELPER.queryOne(executeSchemeId);
        // A missing scheme or execution scheme counts as different.
        if (scheme == null || executeScheme == null) {
            return false;
        }
        // A scheme with no cycle type (id 0) never matches, even when the execution scheme has
        // none either. For example, 5 and 5 give true, while 0 and 0 give false.
        return scheme.getLong("cycletype.id") != 0L && scheme.getLong("cycletype.id") == executeScheme.getLong("cycletype.id");
    }
}
