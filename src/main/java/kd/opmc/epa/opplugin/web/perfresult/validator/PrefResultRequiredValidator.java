/*
 * Checks the required fields of performance results in two stages. The header is checked first, in
 * a fixed order: the activity, then the score, then the level, which is demanded only when
 * perflevelf7 has a value. Only a result whose header passes goes on to validateRankResult and
 * validateOverallResult. Those methods check every row of the ranking and overall-evaluation
 * entries and report each empty field on its own. All messages are ordinary errors, not fatal
 * ones.
 */
package kd.opmc.epa.opplugin.web.perfresult.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Checks the required fields of each performance result; every message is attached to the
 * result it is about.
 */
public class PrefResultRequiredValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (ObjectUtils.isEmpty(dataEntities)) {
            return;
        }
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject prefResultDy = dataEntities[i].getDataEntity();
            DynamicObject activity =  prefResultDy.getDynamicObject("activity");
            // The header checks stop at the first missing field. So at most one header error shows
            // per result, and entry rows are not checked until the header passes.
            if (ObjectUtils.isEmpty(activity)) {
                this.addErrorMessage(dataEntities[i], ResManager.loadKDString("请按要求填写“考核活动”。", "PrefResultRequiredValidator_0", "opmc-epa-opplugin"));
                continue;
            }
            // Emptiness is decided by ObjectUtils.isEmpty on the raw value, not by comparing the
            // score with zero as the historical validator does.
            Object score =  prefResultDy.get("score");
            if (ObjectUtils.isEmpty(score)) {
                this.addErrorMessage(dataEntities[i], ResManager.loadKDString("请按要求填写“综合绩效得分”。", "PrefResultRequiredValidator_1", "opmc-epa-opplugin"));
                continue;
            }

            Object perfLevel =  prefResultDy.get("perflevelf7");
            Object assessLevel =  prefResultDy.get("assesslevel");
            // The level is required only when perflevelf7 is filled. With perflevelf7 empty, an
            // empty assesslevel passes.
            if (!ObjectUtils.isEmpty(perfLevel) && ObjectUtils.isEmpty(assessLevel)) {
                this.addErrorMessage(dataEntities[i],
                        ResManager.loadKDString("请按要求填写“综合绩效等级”。", "PrefResultRequiredValidator_2", "opmc-epa-opplugin"));
                continue;
            }
            // Both entry checks run even when the first one reports errors, so rank and overall
            // messages can appear together for one result.
            this.validateRankResult(dataEntities[i], prefResultDy);
            this.validateOverallResult(dataEntities[i], prefResultDy);
        }
    }

    /**
     * Checks every row of rankresultentity, and an empty collection adds no messages. The four
     * field checks are independent of each other, so a row with all four fields empty yields four
     * separate errors.
     */
    private void validateRankResult(ExtendedDataEntity dataEntity,  DynamicObject prefResultDy) {
        DynamicObjectCollection rankResultEntity =  prefResultDy.getDynamicObjectCollection("rankresultentity");
        if (!ObjectUtils.isEmpty(rankResultEntity)) {
            for (int i = 0; i < rankResultEntity.size(); i++) {
                // Messages use one-based row numbers, so the first row (i = 0) is reported as row
                // 1.
                int row = i + 1;
                DynamicObject rankResut = rankResultEntity.get(i);
                Object rankDimension =  rankResut.get("rankdimension");
                if (ObjectUtils.isEmpty(rankDimension)) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("请填写“排名结果分录”第{0}行：“排名维度名称”。", "PrefResultRequiredValidator_3", "opmc-epa-opplugin", row));
                }
                Object dimensionName =  rankResut.get("dimensionname");
                if (ObjectUtils.isEmpty(dimensionName)) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("请填写“排名结果分录”第{0}行：“维度名称”。", "PrefResultRequiredValidator_4", "opmc-epa-opplugin", row));
                }
                Object ranking =  rankResut.get("ranking");
                if (ObjectUtils.isEmpty(ranking)) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("请填写“排名结果分录”第{0}行：“排名”。", "PrefResultRequiredValidator_5", "opmc-epa-opplugin", row));
                }
                Object totalrankpeople =  rankResut.get("totalrankpeople");
                if (ObjectUtils.isEmpty(totalrankpeople)) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("请填写“排名结果分录”第{0}行：“排名总人数”。", "PrefResultRequiredValidator_6", "opmc-epa-opplugin", row));
                }
            }
        }
    }

    /**
     * Follows the same pattern as validateRankResult for overallresultentity, checking role type,
     * assessor and overall evaluation on every row. Each missing field adds its own message,
     * tagged with the one-based row number.
     */
    private void validateOverallResult(ExtendedDataEntity dataEntity,  DynamicObject prefResultDy) {
        DynamicObjectCollection overallResultEntity = prefResultDy.getDynamicObjectCollection("overallresultentity");
        if (!ObjectUtils.isEmpty(overallResultEntity)) {
            for (int i = 0; i < overallResultEntity.size(); i++) {
                int row = i + 1;
                DynamicObject overallResult = overallResultEntity.get(i);
                Object roletype =  overallResult.get("roletype");
                if (ObjectUtils.isEmpty(roletype)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“总评结果分录”第{0}行：“评估角色”。", "PrefResultRequiredValidator_7","opmc-epa-opplugin", row));
                }
                Object assessuser =  overallResult.get("assessuser");
                if (ObjectUtils.isEmpty(assessuser)) {
                    this.addErrorMessage(dataEntity,  ResManager.loadKDString("请填写“总评结果分录”第{0}行：“评估人”。", "PrefResultRequiredValidator_8", "opmc-epa-opplugin",row));
                }
                Object overall =  overallResult.get("overall");
                if (ObjectUtils.isEmpty(overall)) {
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("请填写“总评结果分录”第{0}行：“总评”。", "PrefResultRequiredValidator_9", "opmc-epa-opplugin", row));
                }
            }
        }
    }
}
