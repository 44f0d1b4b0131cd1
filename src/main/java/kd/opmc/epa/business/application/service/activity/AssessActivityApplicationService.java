/*
 * Looks up and stores activities (epa_activity) and reads the related performance workflows
 * (epa_perfworkflow) and assessment groups (epa_assessgroup), each through its own shared
 * HRBaseServiceHelper behind a singleton. Every method is a single query or save, and no state is
 * kept between calls.
 */
package kd.opmc.epa.business.application.service.activity;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考核活动应用服务
 */
public class AssessActivityApplicationService {
    private static final AssessActivityApplicationService INSTANCE = new AssessActivityApplicationService();
    private static final HRBaseServiceHelper ACTIVITY_HELPER = new HRBaseServiceHelper("epa_activity");
    private static final HRBaseServiceHelper PERF_WORKFLOW_HELPER = new HRBaseServiceHelper("epa_perfworkflow");
    private static final HRBaseServiceHelper ASSESS_GROUP_HELPER = new HRBaseServiceHelper("epa_assessgroup");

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
        // The string must hold a decimal id, or Long.valueOf throws NumberFormatException.
        return ACTIVITY_HELPER.queryOne(Long.valueOf(activityId));
    }

    /**
     * 加载单个绩效流程（含节点分录）；流程不存在时返回空对象，时间计划即为空
     */
    public DynamicObject loadSingleWorkFlow(long perfWorkflowId) {
        DynamicObject workFlow = PERF_WORKFLOW_HELPER.queryOne(perfWorkflowId);
        // Callers always get an object back, so a missing workflow reads as an empty one with no
        // node entries rather than as null.
        return workFlow == null ? PERF_WORKFLOW_HELPER.generateEmptyDynamicObject() : workFlow;
    }

    /**
     * 同一执行方案同一年度是否已有其他考核活动
     */
    public boolean isExistActivityByExecuteSchemeId(long executeSchemeId, Date year, long excludeActivityId) {
        // Excluding excludeActivityId keeps the activity being edited from matching itself. With a
        // null year, the check covers every year of the scheme.
        QFilter filter = new QFilter("executescheme", "=", executeSchemeId).and(new QFilter("id", "!=", excludeActivityId));
        if (year != null) {
            Calendar start = Calendar.getInstance();
            // The window is the calendar year that contains the given date. Truncating and moving
            // to day 1 gives its start, and adding one year gives the exclusive end, so a date in
            // the middle of year Y matches rows whose year lies in [first day of Y, first day of
            // Y+1).
            start.setTime(HRDateTimeUtils.truncateDate(year));
            start.set(Calendar.DAY_OF_YEAR, 1);
            Calendar end = (Calendar) start.clone();
            end.add(Calendar.YEAR, 1);
            filter.and(new QFilter("year", ">=", start.getTime())).and(new QFilter("year", "<", end.getTime()));
        }
        return ACTIVITY_HELPER.isExists(filter);
    }

    /**
     * 对象范围下的考核组id，按编码排序
     */
    public List<Long> queryAssessGroupId(long assessScopeId) {
        // Only id and number are read, and sorting by number fixes the order of the returned ids.
        DynamicObject[] groups = ASSESS_GROUP_HELPER.query("id,number", new QFilter[] {new QFilter("objectscope", "=", assessScopeId)}, "number");
        return Arrays.stream(groups).map(group -> group.getLong("id")).collect(Collectors.toList());
    }

    public void saveActivity(DynamicObject[] activities) {
        ACTIVITY_HELPER.save(activities);
    }

    /**
     * 方案在对象范围下的考核组（含是否默认 isdefault、对象范围 objectscope）
     */
    public DynamicObject[] queryAssessGroupArr(long schemeId, long assessScopeId) {
        // Unlike queryAssessGroupId, no ordering is requested, and both the scheme and the object
        // scope must match.
        return ASSESS_GROUP_HELPER.query("id,isdefault,objectscope",
                new QFilter[] {new QFilter("scheme", "=", schemeId),
                        new QFilter("objectscope", "=", assessScopeId)});
    }
}
