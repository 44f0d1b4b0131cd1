/*
 * Finds the assessment objects whose batch-started flow instance has not yet left the not-active
 * status.
 */
package kd.opmc.pbs.business.domain.flowscan.entityservice;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;

/**
 * 批量启动流程的任务：流程实例仍处于“启动中”时启动任务未完成
 */
public class BatchStartEvalEntityService {
    private static final BatchStartEvalEntityService INSTANCE = new BatchStartEvalEntityService();
    private static final HRBaseServiceHelper EVAL_OBJ_HELPER = new HRBaseServiceHelper("epa_actevalobj");

    public static BatchStartEvalEntityService getInstance() {
        return INSTANCE;
    }

    /**
     * 这些考核对象中，自己的指标制定流程实例（formulateflowins，类型为 taskType）仍在启动中的对象 id
     */
    public List<Long> getActevaobjUnCompletedTask(List<Long> evalObjIds, String taskType) {
        // One query filters by object id, by the flow type of formulateflowins and by NOTACTIVE
        // status. An object with no such instance does not match. For example,
        // TaskTypeEnum.INDICATOR_START passes "1", the indicator-setting flow type. Only ids are
        // returned.
        return Arrays.stream(EVAL_OBJ_HELPER.query("id,formulateflowins", new QFilter[] {new QFilter("id", "in", evalObjIds),
                new QFilter("formulateflowins.flowtype", "=", taskType),
                new QFilter("formulateflowins.procstatus", "=", FlowRuProcStatusEnum.NOTACTIVE.getCode())}))
                .map(obj -> obj.getLong("id")).collect(Collectors.toList());
    }
}
