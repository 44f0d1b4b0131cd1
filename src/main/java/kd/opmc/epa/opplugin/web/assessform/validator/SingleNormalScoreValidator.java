/*
 * Validates norm area config rows against settings read from operation option variables, not from
 * the row itself. In sum mode, areascore is capped at maxScore. In weight mode, weight is capped
 * at limitmaxratio when evasumlimit is the weight-ratio limit, and at 100 otherwise. Breaches are
 * reported as ordinary, non-fatal errors.
 */
package kd.opmc.epa.opplugin.web.assessform.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;

/**
 * 单条常模评分信息，权重校验
 *
 */
public class SingleNormalScoreValidator extends AbstractValidator {


    /**
     * Rows with any scorecalcway other than sum or weight get no checks.
     */
    @Override
    public void validate() {
        // The options are read once for the whole batch, so every row is checked against the same
        // settings.
        OperateOption option = getOption();
        String scoreCalcWay = option.getVariableValue("scorecalcway");
        String limitMaxRatioStr = option.getVariableValue("limitmaxratio");
        String numAccuracyStr = option.getVariableValue("numaccuracy");
        String evaSumLimitStr = option.getVariableValue("evasumlimit");
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity extendDataEntity : dataEntities) {
            DynamicObject dataEntity = extendDataEntity.getDataEntity();
            //求和方式校验区域分值
            if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
                // maxScore is parsed from its decimal string for each row and must be set in sum
                // mode.
                BigDecimal maxScore = new BigDecimal(option.getVariableValue("maxScore"));
                BigDecimal areaConfigScore = dataEntity.getBigDecimal("areascore");
                // A score equal to the maximum passes: areascore 100 with maxScore 100 is
                // accepted, but 100.5 is not.
                if (areaConfigScore.compareTo(maxScore) > 0) {
                    addErrorMessage(extendDataEntity, ResManager.loadKDString("区域分值需要小于等于评分分制基准最高分，请重新设置区域分值。", "SingleNormalScoreValidator_0", "opmc-epa-opplugin"));
                }
            } else if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
                BigDecimal areaConfigWeight = dataEntity.getBigDecimal("weight");
                // Only the weight-ratio limit mode uses the configured ratio; any other or missing
                // evasumlimit falls to the fixed cap of 100.
                if (evaSumLimitStr != null && EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimitStr)) {
                    //评估表未设置限制比例时默认为100
                    BigDecimal limitMaxRatioBD = new BigDecimal(100);
                    if (limitMaxRatioStr != null) {
                        //小数点位数默认为4
                        int numAccuracy = 4;
                        limitMaxRatioBD = new BigDecimal(limitMaxRatioStr);
                        if (numAccuracyStr != null) {
                            try {
                                // A non-numeric numaccuracy is ignored, and the default of 4
                                // stays.
                                numAccuracy = Integer.parseInt(numAccuracyStr);
                            } catch (Exception ignored) {
                            }
                            // setScale without a rounding mode only pads: 80 at scale 4 becomes
                            // 80.0000 in the message. A ratio with more decimals than numAccuracy
                            // keeps them.
                            limitMaxRatioBD = limitMaxRatioBD.setScale(Math.max(numAccuracy, limitMaxRatioBD.scale()));
                        }
                    }
                    // Example: limitmaxratio "80" with numaccuracy "2" gives 80.00, so weight 85
                    // is rejected with 80.00 in the message and weight 80 passes. Without
                    // limitmaxratio the cap is 100.
                    if (areaConfigWeight.compareTo(limitMaxRatioBD) > 0) {
                        addErrorMessage(extendDataEntity, ResManager.loadKDString("区域权重已超过{0}%，请重新设置该区域权重值。", "SingleNormalScoreValidator_1", "opmc-epa-opplugin", limitMaxRatioBD));
                    }
                } else {
                    // compareTo ignores scale, so a weight of exactly 100 passes here.
                    if (areaConfigWeight.compareTo(new BigDecimal("100.0")) > 0) {
                        addErrorMessage(extendDataEntity, ResManager.loadKDString("区域权重不能超过100%，请重新设置。", "SingleNormalScoreValidator_2", "opmc-epa-opplugin"));
                    }
                }
            }
        }
    }
}
