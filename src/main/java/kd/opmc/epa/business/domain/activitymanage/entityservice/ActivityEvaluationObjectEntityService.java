/*
 * Entity service for activity evaluation objects. It saves in batches and queries by id list,
 * either with fields the caller chooses or with the fixed set id, perffile and resperson.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import java.util.List;
import kd.bos.orm.query.QFilter;

/**
 * 活动考核对象实体服务
 */
public class ActivityEvaluationObjectEntityService {
    private static final ActivityEvaluationObjectEntityService INSTANCE = new ActivityEvaluationObjectEntityService();
    private static final HRBaseServiceHelper EVAL_OBJ_HELPER = new HRBaseServiceHelper("epa_actevalobj");

    public static ActivityEvaluationObjectEntityService getInstance() {
        return INSTANCE;
    }

    public Object[] save(DynamicObject[] evalObjs) {
        return EVAL_OBJ_HELPER.save(evalObjs);
    }

    /**
     * 按 id 查询活动考核对象（含绩效档案、负责人）
     */
    public DynamicObject[] queryActEvalObjByIds(List<Long> ids) {
        return queryActivityEvaluationObjectById("id,perffile,resperson", ids);
    }

    public DynamicObject[] queryActivityEvaluationObjectById(String selectFields, List<Long> ids) {
        // Matches records whose id is in the list; ids with no record are simply missing from the
        // result.
        return EVAL_OBJ_HELPER.query(selectFields, new QFilter[] {new QFilter("id", "in", ids)});
    }
}
