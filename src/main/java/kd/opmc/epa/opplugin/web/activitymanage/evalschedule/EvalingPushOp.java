/*
 * Only loads the "person", "assessnode" and "nodestatus" fields for the in-progress evaluation
 * push operation, and adds no other logic.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule;

import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * @Description 评估进行中-推送统计操作插件
 *
 */
public class EvalingPushOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("person");
        e.getFieldKeys().add("assessnode");
        e.getFieldKeys().add("nodestatus");
    }
}
