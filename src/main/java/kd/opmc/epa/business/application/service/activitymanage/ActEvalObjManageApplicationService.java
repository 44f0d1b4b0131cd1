package kd.opmc.epa.business.application.service.activitymanage;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowCooperatorEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.vo.ReminderVO;
import kd.opmc.pbs.common.utils.CommonResultBo;

/**
 * 活动考核对象管理应用服务
 */
public class ActEvalObjManageApplicationService {
    private static final ActEvalObjManageApplicationService INSTANCE = new ActEvalObjManageApplicationService();
    private static final HRBaseServiceHelper EVAL_OBJ_HELPER = new HRBaseServiceHelper("epa_actevalobj");

    public static ActEvalObjManageApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * 按 id 查询考核对象
     */
    public Map<Long, DynamicObject> queryEvalObjById(List<Long> evalObjIds) {
        return Arrays.stream(EVAL_OBJ_HELPER.query("id", new QFilter[] {new QFilter("id", "in", evalObjIds)}))
                .collect(Collectors.toMap(obj -> obj.getLong("id"), Function.identity(), (a, b) -> a, LinkedHashMap::new));
    }

    /**
     * 催办任务：待处理、处理中的任务记一次催办；处理人已禁用的任务改为已挂起（errorType 2）；其他状态不可催办（errorType 1）
     */
    public Map<Long, ReminderVO> pushTask(List<Long> taskIds) {
        Map<Long, ReminderVO> result = new LinkedHashMap<>();
        for (DynamicObject task : FlowRuTaskEntityService.getInstance().queryTaskByIds(taskIds)) {
            String status = task.getString("taskstatus");
            if (!FlowRuTaskStatusEnum.WAITING.getCode().equals(status) && !FlowRuTaskStatusEnum.PROCESSING.getCode().equals(status)) {
                result.put(task.getLong("id"), new ReminderVO(false, ReminderVO.STATUS_NOT_REMINDABLE));
                continue;
            }
            DynamicObject handler = task.getDynamicObject("handler");
            if (handler != null && handler.containsProperty("enable") && !handler.getBoolean("enable")) {
                task.set("taskstatus", FlowRuTaskStatusEnum.PENDING.getCode());
                result.put(task.getLong("id"), new ReminderVO(false, ReminderVO.HANDLER_DISABLED));
            } else {
                task.set("remindcount", task.getInt("remindcount") + 1);
                task.set("remindtime", new Date());
                result.put(task.getLong("id"), new ReminderVO(true, 0));
            }
            FlowRuTaskEntityService.getInstance().save(new DynamicObject[] {task});
        }
        return result;
    }

    /**
     * 设置任务协办人（cooperatorentry.cooperator）：新增、调整（替换为给定人员）或删除全部。
     * 处理人本人或已是协办人的人员不再新增，记入 erroMsgMap（任务 id -> 人员 id -> 信息）；找不到任务时 code 为 0
     */
    public CommonResultBo setCooperator(Map<Long, List<Long>> mainTaskIdToCooperatorIds, FlowCooperatorEnum action) {
        CommonResultBo result = new CommonResultBo();
        DynamicObject[] tasks = FlowRuTaskEntityService.getInstance().queryTaskByIds(mainTaskIdToCooperatorIds.keySet());
        if (tasks.length < mainTaskIdToCooperatorIds.size()) {
            result.setCode(0);
            result.setSumResult(ResManager.loadKDString("任务不存在或已被删除。", "ActEvalObjManageApplicationService_0", "opmc-epa-business"));
            return result;
        }
        for (DynamicObject task : tasks) {
            DynamicObjectCollection entry = task.getDynamicObjectCollection("cooperatorentry");
            if (action != FlowCooperatorEnum.ADD_COOPERATOR) {
                entry.clear();
            }
            if (action != FlowCooperatorEnum.DEL_COOPERATOR) {
                List<Long> userIds = mainTaskIdToCooperatorIds.get(task.getLong("id"));
                for (Long userId : userIds == null ? java.util.Collections.<Long>emptyList() : userIds) {
                    if (userId == task.getLong("handler.id")
                            || entry.stream().anyMatch(row -> row.getLong("cooperator.id") == userId)) {
                        result.getErroMsgMap().computeIfAbsent(task.getLong("id"), k -> new LinkedHashMap<>()).put(userId,
                                ResManager.loadKDString("已是该任务的处理人或协办人。", "ActEvalObjManageApplicationService_1", "opmc-epa-business"));
                        continue;
                    }
                    entry.addNew().set("cooperator", userId);
                }
            }
        }
        FlowRuTaskEntityService.getInstance().save(tasks);
        return result;
    }

    // --- step 2 ---

    // --- step 3 ---

    // --- step 4 ---

    // --- step 5 ---

    // --- step 6 ---

    // --- step 7 ---

    // --- step 8 ---
}
