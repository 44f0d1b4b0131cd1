/*
 * Blocks saving a historical performance result that carries neither a composite score nor a level
 * text. For each entity, a score equal to zero together with an empty assessleveltext raises a
 * fatal error on that entity, and filling in either field lets it pass.
 */
package kd.opmc.epa.opplugin.web.perfresult.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class HisPrefResultRequiredValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (ObjectUtils.isEmpty(dataEntities)) {
            return;
        }
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject prefResultDy = dataEntities[i].getDataEntity();
            BigDecimal score =  prefResultDy.getBigDecimal("score");
            String assessLevelText =  prefResultDy.getString("assessleveltext");
            // compareTo is used rather than equals, so 0 and 0.00 both count as unset. For
            // example, score 0.00 with level text "A" passes, while score 0.00 with empty text
            // fails.
            if (score.compareTo(new BigDecimal(0)) == 0 &&  ObjectUtils.isEmpty(assessLevelText)) {
                this.addFatalErrorMessage(dataEntities[i],
                        ResManager.loadKDString("“综合绩效得分”“综合绩效等级”二选一必录", "HisPrefResultRequiredValidator_0",
                                "opmc-epa-formplugin"));
            }
        }
    }
}
