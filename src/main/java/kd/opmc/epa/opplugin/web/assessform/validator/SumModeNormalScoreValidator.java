/*
 * Checks, on save, that the area entries of each form add up correctly for its score calculation
 * way. For each form it gathers the ids of the area configurations whose area registration number
 * is epa_normindctrarea and loads those configurations through the assess rule service. In sum
 * mode it compares their summed areascore with the score system's maximum score. In weight mode it
 * sums their weights, checks the total against 100 or against a ratio range, and may require each
 * configuration to carry a score system. Every problem is added as a fatal error on that form.
 */
package kd.opmc.epa.opplugin.web.assessform.validator;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.epa.business.application.service.AssessRuleApplicationService;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;

/**
 * <p>
 * 保存的时候校验区域配置内容的项分值/区域权重
 * </p>
 **/
public class SumModeNormalScoreValidator extends AbstractValidator {

    private static final Log LOG = LogFactory.getLog(SumModeNormalScoreValidator.class);
    /**
     * Shared service singleton, fetched once when the class loads, used to load area
     * configurations by id.
     */
    private static final AssessRuleApplicationService ASSESS_RULE_APP_SERVICE = AssessRuleApplicationService.getInstance();

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendDataEntity : dataEntities) {
            DynamicObject dataEntity = extendDataEntity.getDataEntity();
            // scorecalcway selects which of the two checks runs; with any other value the form
            // gets no check, although its configurations are still queried.
            String scoreCalcWay = dataEntity.getString("scorecalcway");
            DynamicObjectCollection areaConfColl = dataEntity.getDynamicObjectCollection("areaconfentry");
            // 收集普通常模：areaconf
            Set<Long> areaConfIdSet = new HashSet<>(16);
            for (DynamicObject areaConf : areaConfColl) {
                String areaRegNumber = areaConf.getString("areareg.number");
                if ("epa_normindctrarea".equals(areaRegNumber)) {
                    // The id comes from areaconfnew unless that is 0, in which case areaconf is
                    // used. Because the ids go into a set, two entries pointing at the same
                    // configuration count only once in the sums below.
                    Long areaConfId = areaConf.getLong("areaconfnew") == 0L ? areaConf.getLong("areaconf") : areaConf.getLong("areaconfnew");
                    areaConfIdSet.add(areaConfId);
                }
            }
            //通过ids查询所有的普通常模对象
            DynamicObject[] normalConfigDynObjArr = ASSESS_RULE_APP_SERVICE.queryNormalConfigByIds(areaConfIdSet);
            // 若是总分模式：校验区域分值等同于评分体系最高分
            if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
                // A sum-mode form with no qualifying area entries is skipped entirely; weight mode
                // has no such early exit.
                if (areaConfIdSet.isEmpty()) {
                    continue;
                }
                BigDecimal maxScore = dataEntity.getBigDecimal("scoresystem.maxscore");
                BigDecimal areaConfigScore = BigDecimal.ZERO;

                for (DynamicObject normalConfigDynObj : normalConfigDynObjArr) {
                    areaConfigScore = areaConfigScore.add(normalConfigDynObj.getBigDecimal("areascore"));
                }
                // compareTo ignores scale, so a total of 100.00 against a maximum of 100 passes,
                // while area scores 40 and 50 against a maximum of 100 give 90 and raise the
                // error.
                if (areaConfigScore.compareTo(maxScore) != 0) {
                    this.addFatalErrorMessage(extendDataEntity,
                            ResManager.loadKDString("整单分值和需要等于评分分制基准最高分，请重新设置区域分值。",
                                    "SumModeNormalScoreValidator_0", "opmc-epa-opplugin",
                                    new Object[0]));
                }

            } else if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
                // 若是权重模式：校验区域权重和
                BigDecimal areaConfigWeight = BigDecimal.ZERO;
                String consistentWithArea = dataEntity.getString("consistentwitharea");
                for (DynamicObject normalConfigDynObj : normalConfigDynObjArr) {
                    areaConfigWeight = areaConfigWeight.add(normalConfigDynObj.getBigDecimal("weight"));
                    // When consistentwitharea is "0", each loaded configuration without a
                    // scoresystem adds its own fatal error, naming its areacustname and the
                    // display label of the form's scoresystem field; its weight is still added to
                    // the total.
                    if ("0".equals(consistentWithArea)) {
                        if (null == normalConfigDynObj.get("scoresystem")) {
                            String scoreSystemName = EntityMetadataCache.getDataEntityType("epa_assessform").getProperty("scoresystem").getDisplayName().toString();
                            LOG.info("sum mode score system name: " + scoreSystemName);
                            String tips = ResManager.loadKDString("请填写{0}的{1}。",
                                    "SumModeNormalScoreValidator_1", "opmc-epa-opplugin",
                                    new Object[]{normalConfigDynObj.getString("areacustname"), scoreSystemName});
                            LOG.info("sum mode validate tips: " + tips);
                            this.addFatalErrorMessage(extendDataEntity, tips);
                        }
                    }
                }

                // With the weight ratio limit, the total must lie between 100 and limitmaxratio
                // inclusive: with limitmaxratio 120, a total of 110 passes while 95 or 125 fails.
                if (EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(extendDataEntity.getDataEntity().getString("evasumlimit"))) {
                    BigDecimal maxRatio = dataEntity.getBigDecimal("limitmaxratio");
                    if (areaConfigWeight.compareTo(maxRatio) > 0
                            || areaConfigWeight.compareTo(new BigDecimal(100)) < 0) {
                        // The scale only formats the numbers in the message. It stays 0 when
                        // numaccuracy is missing or not an integer. A maximum with more decimals
                        // keeps them.
                        int scale = 0;
                        try {
                            String scaleStr = extendDataEntity.getDataEntity().getString("numaccuracy");
                            scale = Integer.parseInt(scaleStr);
                        } catch (Exception e) {
                            //stay empty on purpose
                        }
                        this.addFatalErrorMessage(extendDataEntity, ResManager.loadKDString(
                                "整单区域权重和需小于等于“评估表单制定权重限制最高比例”：{0}，大于等于{1}。",
                                "SumModeNormalScoreValidator_3", "opmc-epa-opplugin", new Object[]{
                                        maxRatio.setScale(Math.max(scale, maxRatio.scale())).toString(), new BigDecimal(100).setScale(scale).toString()}));
                    }
                } else {
                    // Without the ratio limit the total must equal exactly 100, scale ignored, so
                    // 100.00 passes and 99.9 fails.
                    if (areaConfigWeight.compareTo(new BigDecimal("100.0")) != 0) {
                        this.addFatalErrorMessage(extendDataEntity,
                                ResManager.loadKDString("整单区域权重和需为100%，请重新设置区域权重。",
                                        "SumModeNormalScoreValidator_4", "opmc-epa-opplugin",
                                        new Object[0]));
                    }

                }
            }
        }
    }

}
