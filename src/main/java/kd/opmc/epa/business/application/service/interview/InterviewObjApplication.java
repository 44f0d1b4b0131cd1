/*
 * Application service for interview objects. It loads interview objects by id into an ordered map.
 * It passes handler changes and rollbacks of interview tasks through to the shared workflow domain
 * service.
 */
package kd.opmc.epa.business.application.service.interview;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuHandlerDomainService;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;

/**
 * 面谈对象（epa_interviewobj）应用服务
 */
public class InterviewObjApplication {
    private static final InterviewObjApplication INSTANCE = new InterviewObjApplication();
    private static final HRBaseServiceHelper INTERVIEW_OBJ_HELPER = new HRBaseServiceHelper("epa_interviewobj");

    public static InterviewObjApplication getInstance() {
        return INSTANCE;
    }

    /**
     * 按 id 查询面谈对象
     */
    public Map<Long, DynamicObject> queryEvalObjById(List<Long> objIds) {
        // The LinkedHashMap keeps the order in which the query returned the objects, and the merge
        // function keeps the first object if an id appears twice. Ids with no record are simply
        // absent from the map.
        return Arrays.stream(INTERVIEW_OBJ_HELPER.query("id,person,interstatus,interflowins,interact", new QFilter[] {new QFilter("id", "in", objIds)}))
                .collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity(), (a, b) -> a, LinkedHashMap::new));
    }

    /**
     * 调整面谈任务的处理人（handlerInfo 的 handlers 中的第一位）
     */
    public List<AssignHandlerVO> modifyHandlerAfterStartProcess(List<ExtendedDataEntity> tasks, Map<String, List<Long>> handlerInfo) {
        // Only the handlers list is forwarded and other keys of handlerInfo are ignored; a null
        // handlerInfo, or one without handlers, passes null on.
        return FlowRuHandlerDomainService.getInstance().modifyHandler(tasks, handlerInfo == null ? null : handlerInfo.get("handlers"));
    }

    /**
     * 退回面谈任务：code "1" 为全部退回；否则 validateMap 按任务 id 记下失败信息
     */
    public FlowValidateResultBo rollbackTask(List<RollbackParamBo> params) {
        return FlowRuHandlerDomainService.getInstance().rollback(params);
    }
}
