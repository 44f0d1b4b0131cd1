/*
 * Reads and saves run tasks that are spread over three task entities, one per flow type. Each
 * query method builds a single filter, and queryTasks runs it against every entity in turn and
 * joins the results. save sends each task to the entity its own type names.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 流程运行任务实体服务：指标制定、绩效评估、绩效面谈的任务各在其任务实体中
 */
public class FlowRuTaskEntityService {
    private static final FlowRuTaskEntityService INSTANCE = new FlowRuTaskEntityService();
    /** 任务实体，按流程类型（flowruproc.flowtype）1 制定、2 评估、3 面谈 */
    public static final String[] TASK_ENTITIES = {"epa_formulateflowrutask", "epa_evalflowrutask", "epa_interflowrutask"};

    public static FlowRuTaskEntityService getInstance() {
        return INSTANCE;
    }

    /**
     * 按条件查询各任务实体中的任务
     */
    public DynamicObject[] queryTasks(QFilter filter) {
        List<DynamicObject> tasks = new ArrayList<>();
        for (String entity : TASK_ENTITIES) {
            // Only id is selected. Results come in entity order: indicator-setting tasks, then
            // evaluation, then interview.
            tasks.addAll(Arrays.asList(new HRBaseServiceHelper(entity).query("id", new QFilter[] {filter})));
        }
        return tasks.toArray(new DynamicObject[0]);
    }

    public DynamicObject[] queryTaskByIds(Collection<Long> taskIds) {
        return queryTasks(new QFilter("id", "in", taskIds));
    }

    public DynamicObject[] queryTaskByNodeIds(List<Long> nodeIds) {
        return queryTasks(new QFilter("flowrunode", "in", nodeIds));
    }

    public DynamicObject[] queryTasksByRunRoleIds(List<Long> roleIds) {
        return queryTasks(new QFilter("flowrurole", "in", roleIds));
    }

    /**
     * 保存任务，各存入其所属任务实体
     */
    public void save(DynamicObject[] tasks) {
        // A new helper is built for each task from its entity type name, and each task is saved on
        // its own rather than in a batch.
        for (DynamicObject task : tasks) {
            new HRBaseServiceHelper(task.getDataEntityType().getName()).saveOne(task);
        }
    }
}
