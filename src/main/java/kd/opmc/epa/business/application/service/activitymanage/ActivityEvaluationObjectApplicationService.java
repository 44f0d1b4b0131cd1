/*
 * Reads and updates an activity's evaluation objects (epa_actevalobj), writes their node history
 * records, and checks their indicators before submission. validateEvalObj works on data gathered
 * by the other queries: the score system from queryScoreSystemByForm, area instances from
 * queryEvaluationGenAreaInstance, and the area-to-config map from queryEvaluationGenAreaConfId,
 * with both maps keyed by area instance id. It returns messages instead of throwing, so an empty
 * list means the object passed.
 */
package kd.opmc.epa.business.application.service.activitymanage;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;

/**
 * 活动考核对象应用服务
 */
public class ActivityEvaluationObjectApplicationService {
    private static final ActivityEvaluationObjectApplicationService INSTANCE = new ActivityEvaluationObjectApplicationService();
    private static final HRBaseServiceHelper EVAL_OBJ_HELPER = new HRBaseServiceHelper("epa_actevalobj");

    public static ActivityEvaluationObjectApplicationService getInstance() {
        return INSTANCE;
    }

    public void save(DynamicObject[] evalObjs) {
        EVAL_OBJ_HELPER.save(evalObjs);
    }

    /**
     * 更新活动-评估对象-记录：为每个评估对象记下其当前节点与状态（记录于修改时间完成）
     */
    public void updateActivityRecordInfo(DynamicObject[] evalObjs) {
        ActivityObjRecordEntityService recordService = ActivityObjRecordEntityService.getInstance();
        for (DynamicObject evalObj : evalObjs) {
            // One record is built and saved per object. The object must already carry its modifier
            // and modify time, because these supply the creator, the end time and both timestamps.
            DynamicObject record = recordService.generateEmptyDynamicObject();
            record.set("actevalobj", evalObj.getLong("id"));
            record.set("activity", evalObj.getLong("activity.id"));
            record.set("perforg", evalObj.getLong("perforg.id"));
            record.set("assessnode", evalObj.getLong("assessnode.id"));
            record.set("nodestatus", evalObj.getString("nodestatus"));
            record.set("nodeindex", evalObj.get("nodeindex"));
            record.set("assessperiod", evalObj.getString("assessperiod"));
            record.set("assessyear", evalObj.get("assessyear"));
            record.set("endtime", evalObj.getDate("modifytime"));
            record.set("creator", evalObj.getLong("modifier.id"));
            record.set("createtime", evalObj.getDate("modifytime"));
            record.set("modifier", evalObj.getLong("modifier.id"));
            record.set("modifytime", evalObj.getDate("modifytime"));
            recordService.saveOne(record);
        }
    }

    /**
     * 考核表（考核规则），带评分分制 scoresystem
     */
    public DynamicObject queryScoreSystemByForm(Long assessFormId) {
        return new HRBaseServiceHelper("epa_assessform").queryOne(assessFormId);
    }

    /**
     * 活动下的全部评估对象
     */
    public DynamicObject[] queryEvaluationObjectByActId(Long activityId) {
        return EVAL_OBJ_HELPER.query("id,perffile", new QFilter[] {new QFilter("activity", "=", activityId)});
    }

    /**
     * 该考核期间内这些绩效档案未退出的参与：绩效档案 id -> 所在考核活动
     */
    public Map<Long, DynamicObject> queryExistEvalObjectByPerfIds(String period, List<Long> perfFileIds) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        // Exited objects are left out, and if one file still has several matches, the last one
        // read wins.
        DynamicObject[] evalObjs = EVAL_OBJ_HELPER.query("perffile,activity", new QFilter[] {new QFilter("perffile", "in", perfFileIds),
                new QFilter("activity.period", "=", period), new QFilter("assessstaus", "!=", AssessStausEnum.Exited.getStatus())});
        for (DynamicObject evalObj : evalObjs) {
            result.put(evalObj.getLong("perffile.id"), evalObj.getDynamicObject("activity"));
        }
        return result;
    }

    /**
     * 评估对象生成的区域实例（epa_evalareains）：区域实例 id -> 区域实例
     */
    public Map<Long, DynamicObject> queryEvaluationGenAreaInstance(List<DynamicObject> evalObjs) {
        List<Long> evalObjIds = evalObjs.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        // Keys are area instance ids, matching the areains values that validateEvalObj looks up.
        DynamicObject[] areaInstances = new HRBaseServiceHelper("epa_evalareains").query("id,name,areaconf,indicatorentry",
                new QFilter[] {new QFilter("actevalobj", "in", evalObjIds)});
        Map<Long, DynamicObject> result = new HashMap<>(16);
        for (DynamicObject areaInstance : areaInstances) {
            result.put(areaInstance.getLong("id"), areaInstance);
        }
        return result;
    }

    /**
     * 评估对象区域分录的区域配置：区域实例 id -> 区域配置 id
     */
    public Map<Long, Long> queryEvaluationGenAreaConfId(List<DynamicObject> evalObjs) {
        Map<Long, Long> result = new HashMap<>(16);
        for (DynamicObject evalObj : evalObjs) {
            for (DynamicObject area : evalObj.getDynamicObjectCollection("areaentry")) {
                // If two entries share an areains, the later entry's config id is kept.
                result.put(area.getLong("areains"), area.getLong("areaconf"));
            }
        }
        return result;
    }

    /**
     * 提交前校验评估对象的指标：每个区域都已生成实例并指定了指标（区域实例的区域配置需与分录一致），
     * 指标权重填写时合计为 100，指标分值在评分分制最低分与最高分之间
     */
    public List<String> validateEvalObj(DynamicObject evalObj, DynamicObject scoreSystem, DynamicObject activity,
            Map<Long, DynamicObject> areaInstanceMap, Map<Long, Long> areaConfMap) {
        List<String> messages = new ArrayList<>();
        String name = evalObj.getString("person.name");
        String number = evalObj.getString("person.number");
        // An object with no area entries gets this single message, and the loop below then has
        // nothing to check.
        if (evalObj.getDynamicObjectCollection("areaentry").isEmpty()) {
            messages.add(ResManager.loadKDString("{0}-{1}：尚未指定指标，不可提交。", "ActivityEvaluationObjectApplicationService_50",
                    "opmc-epa-business", name, number));
        }
        for (DynamicObject area : evalObj.getDynamicObjectCollection("areaentry")) {
            DynamicObject areaInstance = areaInstanceMap.get(area.getLong("areains"));
            Long confId = areaConfMap.get(area.getLong("areains"));
            // Any of four gaps gives the same message and skips the weight and score checks for
            // that area: no instance, no indicators, no config entry, or a config id that differs
            // from the instance's.
            if (areaInstance == null || areaInstance.getDynamicObjectCollection("indicatorentry").isEmpty()
                    || confId == null || confId != areaInstance.getLong("areaconf")) {
                messages.add(ResManager.loadKDString("{0}-{1}：区域“{2}”尚未指定指标，不可提交。", "ActivityEvaluationObjectApplicationService_51",
                        "opmc-epa-business", name, number, areaInstance == null ? String.valueOf(area.getLong("areaconf")) : areaInstance.getString("name")));
                continue;
            }
            BigDecimal weightSum = BigDecimal.ZERO;
            boolean weighted = false;
            for (DynamicObject indicator : areaInstance.getDynamicObjectCollection("indicatorentry")) {
                // Only filled weights are counted; if none is filled, the sum check is skipped.
                if (indicator.get("weight") != null) {
                    weighted = true;
                    weightSum = weightSum.add(indicator.getBigDecimal("weight"));
                }
                // Bounds are inclusive, so with minscore 0 and maxscore 100 a score of 100 passes
                // and 101 fails. Without a score system or a score, nothing is checked.
                if (scoreSystem != null && indicator.get("score") != null
                        && (indicator.getBigDecimal("score").compareTo(scoreSystem.getBigDecimal("minscore")) < 0
                        || indicator.getBigDecimal("score").compareTo(scoreSystem.getBigDecimal("maxscore")) > 0)) {
                    messages.add(ResManager.loadKDString("{0}-{1}：指标“{2}”的分值需在{3}至{4}之间。", "ActivityEvaluationObjectApplicationService_52",
                            "opmc-epa-business", name, number, indicator.getString("name"),
                            scoreSystem.getBigDecimal("minscore").toPlainString(), scoreSystem.getBigDecimal("maxscore").toPlainString()));
                }
            }
            // compareTo ignores scale, so weights of 40 and 60.00 pass while 40 and 50 give an
            // error.
            if (weighted && weightSum.compareTo(new BigDecimal(100)) != 0) {
                messages.add(ResManager.loadKDString("{0}-{1}：区域“{2}”的指标权重合计需为100%。", "ActivityEvaluationObjectApplicationService_53",
                        "opmc-epa-business", name, number, areaInstance.getString("name")));
            }
        }
        return messages;
    }

    /**
     * 重置权重和指标覆盖分：指标重新制定后，考核对象的指标总权重（weight）与指标覆盖分（indctrscore）清空
     */
    public void batchUpdateWeightAndIndctrScore(List<Long> evalObjIds) {
        // Duplicate ids are removed before loading.
        DynamicObject[] evalObjs = EVAL_OBJ_HELPER.loadDynamicObjectArray(evalObjIds.stream().distinct().toArray());
        for (DynamicObject evalObj : evalObjs) {
            evalObj.set("weight", null);
            evalObj.set("indctrscore", null);
        }
        EVAL_OBJ_HELPER.save(evalObjs);
    }
}
