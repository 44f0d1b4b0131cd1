/*
 * Checks evaluation objects being added from the not-joined list to one assessment activity, whose
 * id is fixed at construction. validate loads the activity once and precomputes lookups from it:
 * the activity's group ids, all group ids in the execute scheme's assessment scope, the
 * performance file ids already in the activity, existing evaluation objects in the same period
 * keyed by file id, and, for monthly periods, the allowed start and end cycle sets. Each record
 * then runs an ordered chain of checks and receives at most one fatal error, from the first check
 * that fails.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluaobject.validate;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessGroupApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.common.utils.activity.EvalObjectUtils;

/**
 * @Description: 从未加入中加入评估对象的校验
 */
public class JoinObjFromNotJoinValidator extends AbstractValidator {

    /**
     * These service singletons are shared by every instance, and all data reads in this class go
     * through them.
     */
    private final static AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();
    private final static AssessGroupApplicationService ASSESS_GROUP_APPLICATION_SERVICE = AssessGroupApplicationService.getInstance();
    private final static AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE = AssessSchemeApplicationService.getInstance();
    private static final ActivityEvaluationObjectApplicationService EVALUATION_OBJECT_APPLICATION_SERVICE = ActivityEvaluationObjectApplicationService.getInstance();
    private static final AssessObjectApplicationService ASSESS_OBJECT_APPLICATION_SERVICE = AssessObjectApplicationService.getInstance();

    /**
     * Unboxed from the constructor argument, so a null activity id throws at construction.
     */
    private final long activityId;

    public JoinObjFromNotJoinValidator(Long actId) {
        this.activityId = actId;
    }


    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = getDataEntities();

        // Bill primary keys are used to load the assessment objects, whose performance file ids
        // feed only the same-period lookup; the per-record checks below read perfile.id from the
        // submitted record instead.
        Object[] objIds = Arrays.stream(dataEntities).map(ExtendedDataEntity::getBillPkId).toArray();
        DynamicObject[] assessObj = ASSESS_OBJECT_APPLICATION_SERVICE.loadDynamicObjectArrayByIds(objIds);
        List<Long> perffileIds = Arrays.stream(assessObj).map(obj -> obj.getDynamicObject("perfile").getLong("id")).collect(Collectors.toList());

        DynamicObject curActivity = getCurActivity();

        //获取评估活动中设定的考核组ID
        DynamicObjectCollection assGroupsEntry = curActivity.getDynamicObjectCollection("assgroupentry");
        // Ids of the groups set in the activity's group entry rows; a record's group must be among
        // them before any other check runs.
        Set<Long> actGroupIdSet = assGroupsEntry.stream().map(group -> group.getDynamicObject("assgroup").getLong("id")).collect(Collectors.toSet());

        //获取考核范围内的全部考核组ID
        Set<Long> scopeGroupsIds = getScopeGroupsByAct(curActivity);

        //考核活动中已有评估对象
        Set<Long> joinedObjIds = getJoinedObjIdsByAct(curActivity);

        //在该考核周期内同一绩效档案在评估对象中是否已经存在。
        Map<Long, DynamicObject> existedEvaMap = EVALUATION_OBJECT_APPLICATION_SERVICE.queryExistEvalObjectByPerfIds(curActivity.getString("period"),perffileIds);


        String period = curActivity.getString("period");
        long schemeId = curActivity.getDynamicObject("scheme").getLong("id");
        Set<String> leftTag = new HashSet<>(16);
        Set<String> rightTag = new HashSet<>(16);
        // A fifth period character of 'M' marks a monthly period, so period must have at least
        // five characters. Only in that case does getSchemeMonthPeriodStr fill leftTag and
        // rightTag in place from the scheme's cycle info; for other periods both sets stay empty
        // and cycles are compared as strings.
        if ('M' == period.charAt(4)) {
            DynamicObject scheme = ASSESS_SCHEME_APPLICATION_SERVICE.queryCycleInfoById(schemeId);
            EvalObjectUtils.getSchemeMonthPeriodStr(scheme, period, leftTag, rightTag);
        }

        Date actStart = curActivity.getDate("periodstartdate");
        Date actEnd = curActivity.getDate("periodenddate");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            //考核组校验：检查考核组是否存在在本次考核活动关联的考核组中
            long groupId = dataEntity.getDataEntity().getDynamicObject("assgroup").getLong("id");
            long perffileId = dataEntity.getDataEntity().getLong("perfile.id");
            if (!actGroupIdSet.contains(groupId)) {
                recordGroupValidateMessage(dataEntity);
            } else {

                //检查档案有效期是否在活动起止日期内
                Date perfStartDate = dataEntity.getDataEntity().getDate("perfile.startdate");
                Date perfEndDate = dataEntity.getDataEntity().getDate("perfile.enddate");
                // Rejects only when both file dates are present and the ranges do not overlap,
                // meaning the file ends before the activity starts or starts after it ends. The
                // boundaries are inclusive: a file ending on the activity's start date passes, and
                // a missing date skips this check.
                if (perfStartDate != null && perfEndDate != null && (perfEndDate.compareTo(actStart) < 0 || perfStartDate.compareTo(actEnd) > 0)) {
                    recordPerfTimeValidateMessage(dataEntity);
                } else {
                    String startCycle = dataEntity.getDataEntity().getString("startcycle");
                    String endCycle = dataEntity.getDataEntity().getString("endcycle");

                    boolean notContainsMonthPeriod = false;
                    boolean notContainsOtherPeriod = false;
                    // An open-ended cycle only needs a valid start: in a monthly period startCycle
                    // must be in leftTag, and otherwise startCycle must not sort after period.
                    if (StringUtils.isEmpty(endCycle)) {
                        notContainsMonthPeriod =
                                'M' == period.charAt(4) && !leftTag.contains(startCycle);
                        notContainsOtherPeriod =
                                'M' != period.charAt(4) && period.compareTo(startCycle) < 0;
                    } else {
                        // With an end cycle but an empty rightTag, a monthly period still checks
                        // only the start cycle.
                        if (rightTag.isEmpty()) {
                            notContainsMonthPeriod =
                                    'M' == period.charAt(4) && !leftTag.contains(startCycle);
                        } else {
                            notContainsMonthPeriod =
                                    'M' == period.charAt(4) && (!leftTag.contains(startCycle)
                                            || !rightTag.contains(endCycle));
                        }
                        // For non-monthly periods the period must lie between startCycle and
                        // endCycle, inclusive, by string order; for example, with start "B" and
                        // end "D", period "C" passes and "E" fails.
                        notContainsOtherPeriod =
                                'M' != period.charAt(4) && (period.compareTo(startCycle) < 0
                                        || period.compareTo(endCycle) > 0);
                    }

                    // The group must also belong to the execute scheme's assessment scope, a
                    // separate set from the activity's own groups checked above.
                    boolean notContainsScopeGroup = !scopeGroupsIds.contains(groupId);
                    // Matched by performance file id against the objects already in this activity.
                    boolean joinedObj = joinedObjIds.contains(perffileId);

                    // Failed cycle, scope and duplicate checks all lead to the same
                    // not-exist-or-already-joined message, which does not tell them apart.
                    if (notContainsMonthPeriod || notContainsOtherPeriod || notContainsScopeGroup
                            || joinedObj) {
                        recordNotExistValidateMessage(dataEntity);
                    } else {

                        //同一考核周期内该绩效档案已参与考核
                        if (existedEvaMap.containsKey(perffileId)) {
                            // Runs only when every earlier check passed; the stored evaluation
                            // object for the file supplies the name shown as {2}.
                            recordPartInValidateMessage(dataEntity, existedEvaMap.get(perffileId));
                        }
                    }
                }
            }
        }
    }

    /**
     * 考核组校验提示配置
     * @param dataEntity
     */
    private void recordGroupValidateMessage(ExtendedDataEntity dataEntity) {
        // {2} is the group name on the submitted record, the group that the activity lacks.
        addFatalErrorMessage(dataEntity,
                ResManager.loadKDString("{0}-{1}：考核活动中不存在考核组-{2}", "JoinObjFromNotJoinValidator_0", "opmc-epa-opplugin",
                        dataEntity.getDataEntity().getDynamicObject("person").getString("name"),
                        dataEntity.getDataEntity().getDynamicObject("person").getString("number"),
                        dataEntity.getDataEntity().getDynamicObject("assgroup").getString("name")));
    }

    private void recordNotExistValidateMessage(ExtendedDataEntity dataEntity) {
        addFatalErrorMessage(dataEntity,
                ResManager.loadKDString("{0}-{1}：数据不存在或已加入考核活动", "JoinObjFromNotJoinValidator_1", "opmc-epa-opplugin",
                        dataEntity.getDataEntity().getDynamicObject("person").getString("name"),
                        dataEntity.getDataEntity().getDynamicObject("person").getString("number")));
    }

    /**
     * 同一考核周期内已参与考核的提示配置
     * @param dataEntity
     * @param joinedActivity
     */
    private void recordPartInValidateMessage(ExtendedDataEntity dataEntity, DynamicObject joinedActivity) {
        addFatalErrorMessage(dataEntity,
                ResManager.loadKDString("{0}-{1}：已在{2}中参与考核", "JoinObjFromNotJoinValidator_2", "opmc-epa-opplugin",
                        dataEntity.getDataEntity().getDynamicObject("person").getString("name"),
                        dataEntity.getDataEntity().getDynamicObject("person").getString("number"),
                        joinedActivity.getString("name")));
    }

    private void recordPerfTimeValidateMessage(ExtendedDataEntity dataEntity) {
        addFatalErrorMessage(dataEntity,
                ResManager.loadKDString("{0}-{1}：档案有效期间不在考核周期起止日期内", "JoinObjFromNotJoinValidator_3", "opmc-epa-opplugin",
                        dataEntity.getDataEntity().getDynamicObject("person").getString("name"),
                        dataEntity.getDataEntity().getDynamicObject("person").getString("number")));
    }


    /**
     * 获取考核范围内的全部考核组ID
     * @param activity
     * @return
     */
    private Set<Long> getScopeGroupsByAct(DynamicObject activity) {

        DynamicObject executeScheme = activity.getDynamicObject("executescheme");

        // The scope is read from the activity's execute scheme, so both executescheme and its
        // assessscope must be present.
        Long assessScopeId = executeScheme.getDynamicObject("assessscope").getLong("id");

        DynamicObject[] assessGroups = ASSESS_GROUP_APPLICATION_SERVICE.queryListByScopeId(true, assessScopeId);

        return Arrays.stream(assessGroups).map(group -> group.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 获取已加入考核活动的对象绩效ID
     * @param activity
     * @return
     */
    private Set<Long> getJoinedObjIdsByAct(DynamicObject activity) {
        // The activity's primary key is cast to Long, and only each object's perffile.id is kept,
        // so duplicates collapse into one entry.
        DynamicObject[] evaluationObject = EVALUATION_OBJECT_APPLICATION_SERVICE.queryEvaluationObjectByActId((Long) activity.getPkValue());
        return Arrays.stream(evaluationObject).map(obj -> obj.getLong("perffile.id")).collect(Collectors.toSet());
    }

    /**
     * Queries the activity by the stored id on each call; validate calls this once and reuses the
     * result.
     */
    private DynamicObject getCurActivity() {
        return ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
    }

}
