/*
 * When a single norm area config is saved, checks that its score or weight stays within limits
 * passed in as operation options.
 */
package kd.opmc.epa.opplugin.web.assessform;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.assessform.validator.SingleNormalScoreValidator;

/**
 * 常模配置保存操作插件
 *
 */
public class NormalConfSaveOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //校验单条常模区域配置的分值和权重是否超额
        e.getValidators().add(new SingleNormalScoreValidator());
    }

}
