/*
 * Decides which completed assessment objects may not be reset, and gives the reason for each.
 * checkEvalCompletedReset loads the objects by id and checks them one at a time. A completed
 * activity blocks reset first. Only otherwise, and when later flows are not ignored, does an
 * existing interview flow instance on the object's interview object block it.
 */
package kd.opmc.epa.business.utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;

/**
 * 重置评估的校验
 */
public class ResetEvalUtil {
    private static final HRBaseServiceHelper EVAL_OBJ_HELPER = new HRBaseServiceHelper("epa_actevalobj");
    private static final HRBaseServiceHelper INTERVIEW_OBJ_HELPER = new HRBaseServiceHelper("epa_interviewobj");
    /** 绩效面谈流程（flowruproc.flowtype） */
    private static final String INTERVIEW_FLOW_TYPE = "3";

    /**
     * 已完成评估的考核对象能否重置：所属活动已完成的不可重置；ignoreLaterFlow 为 false 时，已发起绩效面谈的
     * （其面谈对象 epa_interviewobj.actevalobj 已有面谈流程实例 interflowins）也不可重置。
     * 返回不可重置的对象 id 及原因。
     */
    public static Map<Long, String> checkEvalCompletedReset(List<Long> evalObjIds, boolean ignoreLaterFlow) {
        // The linked map keeps the order in which objects are loaded. Objects that may be reset
        // are left out, so an empty map means every object may be reset.
        Map<Long, String> result = new LinkedHashMap<>();
        for (DynamicObject obj : EVAL_OBJ_HELPER.loadDynamicObjectArray(evalObjIds.toArray())) {
            long objId = obj.getLong("id");
            // The completed-activity reason takes priority, so an object that fails both checks
            // gets only this message.
            if (ActivityStatusEnum.COMPLETED.getValue().equals(obj.getString("activity.activitystatus"))) {
                result.put(objId, ResManager.loadKDString("考核活动已完成，不可重置。", "ResetEvalUtil_0", "opmc-epa-business"));
            } else if (!ignoreLaterFlow && INTERVIEW_OBJ_HELPER.isExists(new QFilter("actevalobj", "=", objId)
                    .and("interflowins.flowtype", "=", INTERVIEW_FLOW_TYPE))) {
                result.put(objId, ResManager.loadKDString("已发起绩效面谈，不可重置。", "ResetEvalUtil_1", "opmc-epa-business"));
            }
        }
        return result;
    }
}
