/*
 * Reads and writes normal-area configuration rows (epa_normalareaconf) through one shared
 * HRBaseServiceHelper behind a singleton, so callers load configs by id, edit them in memory and
 * pass the same objects back to be saved.
 */
package kd.opmc.epa.business.application.service;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 评估规则应用服务：评估表的常模区域配置
 */
public class AssessRuleApplicationService {
    private static final AssessRuleApplicationService INSTANCE = new AssessRuleApplicationService();
    private static final HRBaseServiceHelper NORMAL_CONF_HELPER = new HRBaseServiceHelper("epa_normalareaconf");

    public static AssessRuleApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * 按id查询常模区域配置
     */
    public DynamicObject[] queryNormalConfigByIds(Set<Long> ids) {
        return NORMAL_CONF_HELPER.loadDynamicObjectArray(ids.toArray());
    }

    /**
     * 保存修改后的常模区域配置
     */
    public void updateNormalConfigArr(DynamicObject[] configs) {
        NORMAL_CONF_HELPER.save(configs);
    }
}
