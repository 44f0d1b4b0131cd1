/*
 * Rejects saving a form that asks for an overall grade to be calculated (issupcalcsum) while its
 * summary performance level has no score mapping row for the form's own score system. Forms
 * without a summary level are skipped, and the problem is reported as an ordinary error, not a
 * fatal one.
 */
package kd.opmc.epa.opplugin.web.assessform.validator;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class SumPerfLevelAndScoreSystemValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject assessForm = extendedDataEntity.getDataEntity();

            // 总评等级
            DynamicObject sumPerfLevel = assessForm.getDynamicObject("sumperflevel");
            if (null == sumPerfLevel) {
                continue;
            }

            // 分值等级对应关系
            DynamicObjectCollection scoreMapColl = sumPerfLevel.getDynamicObjectCollection("scoremapentryentity");
            if (null != scoreMapColl) {
                // 评分分制
                Set<Long> scoreMapSystemIdSet = scoreMapColl.stream().map(dynObj -> dynObj.getLong("scoresystem.id")).collect(Collectors.toSet());
                long scoreSystemId = assessForm.getLong("scoresystem.id");
                // An empty mapping collection gives an empty set, so the error is raised whenever
                // issupcalcsum is true.
                if (!scoreMapSystemIdSet.contains(scoreSystemId)
                        && assessForm.getBoolean("issupcalcsum")) {
                    this.addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("无法支持计算总等级，需要选取与评分分制对应的总评等级。",
                                    "SumPerfLevelAndScoreSystemValidator_0", "opmc-epa-opplugin"));
                }
            }
        }
    }
}
