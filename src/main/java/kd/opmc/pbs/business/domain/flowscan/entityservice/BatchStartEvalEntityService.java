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
    private static final HRBaseServiceHelper PROC_HELPER = new HRBaseServiceHelper("pbs_flowruproc");

    public static BatchStartEvalEntityService getInstance() {
        return INSTANCE;
    }

    /**
     * 这些考核对象中，该类型流程的启动尚未完成（流程实例启动中）的对象 id
     */
    public List<Long> getActevaobjUnCompletedTask(List<Long> evalObjIds, String taskType) {
        return Arrays.stream(PROC_HELPER.query("actevalobj", new QFilter[] {new QFilter("actevalobj", "in", evalObjIds),
                new QFilter("flowtype", "=", taskType), new QFilter("procstatus", "=", FlowRuProcStatusEnum.NOTACTIVE.getCode())}))
                .map(proc -> proc.getLong("actevalobj")).distinct().collect(Collectors.toList());
    }
}
