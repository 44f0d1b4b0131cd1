/*
 * Recalculates summary ranking and level for whole groups around the given evaluation objects.
 * calPerfSumData widens the given ids to every non-exited object of their activities, groups them,
 * and calls calOne per object with the group's score list and a rule cache local to the call.
 * calOne ranks the object and picks its rule, and levelOf maps the rank to a level. All loaded
 * objects are saved once at the end; batchCalPerfSumData turns collected errors into an exception.
 */
package kd.opmc.epa.business.domain.perfsumcal.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalErrorInfo;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumCalResultBo;
import kd.opmc.epa.common.enums.activitymanage.PerfSumTaskTypeEnum;

/**
 * 绩效汇总计算领域服务。
 * 同一活动、同一汇总分组（mpgroup，未分组的对象为一组）内的评估对象按最终得分 fsop 从高到低排名（同分同名次），
 * 写入排名 mpranking、排名总人数 mprankcount，并按生效的汇总规则（mprealrule，为空时取内置规则）的等级分布
 * （规则分录 ruleentry：等级 level、人数比例 ratio%，依次累计）得到汇总等级 mplevel。
 */
public class PerfSumCalDomainService {
    private static final Log LOG = LogFactory.getLog(PerfSumCalDomainService.class);
    private static final PerfSumCalDomainService INSTANCE = new PerfSumCalDomainService();
    private static final HRBaseServiceHelper EVAL_OBJ_HELPER = new HRBaseServiceHelper("epa_actevalobj");
    private static final HRBaseServiceHelper RULE_HELPER = new HRBaseServiceHelper("epa_mprule");
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    public static PerfSumCalDomainService getInstance() {
        return INSTANCE;
    }

    /**
     * 重新计算给定评估对象所在分组的绩效汇总；给定对象计算出错时抛出异常，已算出的结果仍保存
     */
    public void batchCalPerfSumData(List<Long> evalObjIds, PerfSumTaskTypeEnum taskType) {
        // Errors are thrown only after calPerfSumData has saved, so the results it did compute
        // persist.
        PerfSumCalResultBo result = calPerfSumData(evalObjIds, taskType);
        if (!result.getErrorInfoList().isEmpty()) {
            // Messages are joined with the full-width semicolon.
            throw new KDBizException(result.getErrorInfoList().stream().map(PerfSumCalErrorInfo::getErrorMsg).collect(Collectors.joining("；")));
        }
    }

    /**
     * 重新计算给定评估对象所在分组的绩效汇总，返回给定对象的错误信息（每个对象至多一条）
     */
    public PerfSumCalResultBo calPerfSumData(List<Long> evalObjIds, PerfSumTaskTypeEnum taskType) {
        PerfSumCalResultBo result = new PerfSumCalResultBo();
        if (evalObjIds == null || evalObjIds.isEmpty()) {
            return result;
        }
        LOG.info("绩效汇总计算（{}）：{}", taskType.getName(), evalObjIds);
        // The given ids serve only to find activities; every non-exited object in those activities
        // is recalculated because a rank depends on the whole group.
        Set<Long> activityIds = Arrays.stream(EVAL_OBJ_HELPER.loadDynamicObjectArray(evalObjIds.toArray()))
                .map(obj -> obj.getLong("activity.id")).collect(Collectors.toSet());
        QFilter filter = new QFilter("activity", "in", activityIds).and("assessstaus", "!=", AssessStausEnum.Exited.getStatus());
        DynamicObject[] evalObjs = EVAL_OBJ_HELPER.query("id,activity,mpgroup,mprealrule,fsop,person", new QFilter[] {filter});
        // Ungrouped objects have mpgroup id 0, so a key like "activityId_0" gathers them;
        // LinkedHashMap keeps first-seen order.
        Map<String, List<DynamicObject>> groups = Arrays.stream(evalObjs).collect(Collectors.groupingBy(
                obj -> obj.getLong("activity.id") + "_" + obj.getLong("mpgroup.id"), LinkedHashMap::new, Collectors.toList()));
        // The built-in rule is read once per call; objects with no rule of their own fall back to
        // it.
        DynamicObject builtInRule = RULE_HELPER.queryOne("id,ruleentry", new QFilter[] {new QFilter("isbuiltin", "=", true)});
        // Cache of non-built-in rules by id, local to this call.
        Map<Long, DynamicObject> rules = new LinkedHashMap<>();
        for (List<DynamicObject> group : groups.values()) {
            // Only scored objects enter the list, so unscored ones neither rank nor count toward
            // the total.
            List<BigDecimal> scores = group.stream().filter(obj -> obj.get("fsop") != null).map(obj -> obj.getBigDecimal("fsop"))
                    .collect(Collectors.toList());
            for (DynamicObject obj : group) {
                String error = calOne(obj, scores, builtInRule, rules);
                // Errors for objects outside the given ids are dropped, though their fields are
                // still recalculated and saved.
                if (error != null && evalObjIds.contains(obj.getLong("id"))) {
                    result.getErrorInfoList().add(new PerfSumCalErrorInfo(obj.getLong("id"), error));
                }
            }
        }
        EVAL_OBJ_HELPER.save(evalObjs);
        return result;
    }

    private String calOne(DynamicObject obj, List<BigDecimal> scores, DynamicObject builtInRule, Map<Long, DynamicObject> rules) {
        // Cleared first so an object that fails keeps no stale ranking, count or level.
        obj.set("mpranking", null);
        obj.set("mprankcount", null);
        obj.set("mplevel", null);
        if (obj.get("fsop") == null) {
            return ResManager.loadKDString("评估对象-{0}（{1}）：无最终得分，不参与汇总排名。", "PerfSumCalDomainService_0", "opmc-epa-business",
                    obj.getString("person.name"), obj.getString("person.number"));
        }
        BigDecimal score = obj.getBigDecimal("fsop");
        // Competition ranking: scores 90, 85, 85, 70 give ranks 1, 2, 2, 4.
        int ranking = 1 + (int) scores.stream().filter(other -> other.compareTo(score) > 0).count();
        obj.set("mpranking", ranking);
        obj.set("mprankcount", scores.size());
        long ruleId = obj.getLong("mprealrule.id");
        // A rule id of 0 means none was set; computeIfAbsent stores no null result, so a missing
        // rule is queried again for the next object that uses it.
        DynamicObject rule = ruleId == 0L ? builtInRule : rules.computeIfAbsent(ruleId, RULE_HELPER::queryOne);
        if (rule == null || rule.getDynamicObjectCollection("ruleentry").isEmpty()) {
            return ResManager.loadKDString("评估对象-{0}（{1}）：未找到汇总规则。", "PerfSumCalDomainService_1", "opmc-epa-business",
                    obj.getString("person.name"), obj.getString("person.number"));
        }
        obj.set("mplevel", levelOf(rule.getDynamicObjectCollection("ruleentry"), ranking, scores.size()));
        return null;
    }

    /**
     * 排在前面的人数尚未占满累计比例的第一个等级；比例合计不足 100% 时取最后一个等级
     */
    private String levelOf(DynamicObjectCollection ruleEntry, int ranking, int count) {
        // Compares (ranking-1)*100 with cumulative ratio times count, avoiding division. Example
        // with 10 objects and ratios 20, 30, 50: rank 2 gives 100 < 200, first level; rank 3 gives
        // 200, not below 200 but below 500, second level; rank 6 reaches the third.
        BigDecimal aheadRatio = new BigDecimal(ranking - 1).multiply(HUNDRED);
        BigDecimal cumulative = BigDecimal.ZERO;
        List<DynamicObject> rows = new ArrayList<>(ruleEntry);
        for (DynamicObject row : rows) {
            cumulative = cumulative.add(row.getBigDecimal("ratio"));
            if (aheadRatio.compareTo(cumulative.multiply(new BigDecimal(count))) < 0) {
                return row.getString("level");
            }
        }
        // Reached only when the ratios sum too low for this rank; rows is non-empty because calOne
        // rejects an empty ruleentry.
        return rows.get(rows.size() - 1).getString("level");
    }
}
