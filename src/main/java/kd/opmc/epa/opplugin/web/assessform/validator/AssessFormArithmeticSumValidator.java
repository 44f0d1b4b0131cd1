/*
 * Checks an assessment form's total score limits. When evasumlimit selects the appointed limit,
 * both limits must be filled, the maximum may not fall below the score system's maximum, and the
 * minimum may not rise above the system's minimum. In any mode, a filled minimum may not exceed a
 * filled maximum. Every failure is a fatal error, and one form can collect several.
 */
package kd.opmc.epa.opplugin.web.assessform.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;

public class AssessFormArithmeticSumValidator extends AbstractValidator {

    /**
     * Field keys for the form's own upper and lower total score limits.
     */
    private static final String LIMIT_MAX_SCORE = "limitmaxscore";
    private static final String LIMIT_MIN_SCORE = "limitminscore";

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // The score system field's display name is read from metadata so that messages use its
            // localized label.
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // 获取评分系统的字段名称
            String scoresystemName = dynamicObject.getDataEntityType().getProperties().get("scoresystem")
                    .getDisplayName().getLocaleValue();

            // 判断限制最高分，最低分
            if (EvaSumLimit.APPOINT_SUM_LIMIT.getValue().equals(dynamicObject.getString("evasumlimit"))) {
                // 限制最高分
                if (dynamicObject.getBigDecimal(LIMIT_MAX_SCORE) == null || BigDecimal.ZERO.compareTo(dynamicObject.getBigDecimal(LIMIT_MAX_SCORE)) == 0) {
                    // Zero counts as unfilled for the maximum, so a maximum of 0 is reported here.
                    addFatalErrorMessage(dataEntity,
                            ResManager.loadKDString("请填写“评估表限制最高分”。", "AssessFormArithmeticSumValidator_0",
                                    "opmc-epa-opplugin"));
                }

                // Skipped when no score system is chosen. Example: a system maximum of 100 with a
                // limit of 90 fails, while 100 or 120 pass; a zero maximum also fails here when
                // the system maximum is positive.
                if (dynamicObject.getBigDecimal(LIMIT_MAX_SCORE) != null && dataEntity.getDataEntity().get("scoresystem") != null &&
                        dynamicObject.getBigDecimal(LIMIT_MAX_SCORE).compareTo(dataEntity.getDataEntity().getBigDecimal("scoresystem.maxscore")) < 0) {
                    addFatalErrorMessage(dataEntity,
                            ResManager.loadKDString("‘评估表限制最高分’的分值需高于等于‘{0}’下的最高分值。",
                                    "AssessFormArithmeticSumValidator_1", "opmc-epa-opplugin", scoresystemName));
                }

                // 限制最低分
                if (dynamicObject.getBigDecimal(LIMIT_MIN_SCORE) == null) {
                    // Unlike the maximum, zero is a valid minimum; only null is reported.
                    addFatalErrorMessage(dataEntity,
                            ResManager.loadKDString("请填写“评估表限制最低分”。", "AssessFormArithmeticSumValidator_2",
                                    "opmc-epa-opplugin"));
                }

                // Example: with a system minimum of 0, a limit of 10 fails, while a limit of 0 or
                // -5 passes.
                if (dynamicObject.getBigDecimal(LIMIT_MIN_SCORE) != null && dataEntity.getDataEntity().get("scoresystem") != null &&
                        dynamicObject.getBigDecimal(LIMIT_MIN_SCORE).compareTo(dataEntity.getDataEntity().getBigDecimal("scoresystem.minscore")) > 0) {
                    addFatalErrorMessage(dataEntity,
                            ResManager.loadKDString("‘评估表限制最低分’的分值需低于等于‘{0}’下的最低分值。",
                                    "AssessFormArithmeticSumValidator_3", "opmc-epa-opplugin", scoresystemName));
                }

            }

            // 判断最低分是否大于最高分
            if (dynamicObject.getBigDecimal(LIMIT_MIN_SCORE) != null && dynamicObject.getBigDecimal(LIMIT_MAX_SCORE) != null &&
                    dynamicObject.getBigDecimal(LIMIT_MIN_SCORE).compareTo(dynamicObject.getBigDecimal(LIMIT_MAX_SCORE)) > 0) {
                // This check still runs outside the appointed mode; a minimum of 60 with a maximum
                // of 50 fails, and equal values pass.
                addFatalErrorMessage(dataEntity,
                        ResManager.loadKDString("“评估表限制最低分”需小于等于“评估表限制最高分”。",
                                "AssessFormArithmeticSumValidator_4", "opmc-epa-opplugin"));
            }
        }
    }
}
