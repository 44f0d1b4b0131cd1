/*
 * Application service that lists the ids of assessment groups under an object scope, optionally
 * leaving out disabled ones.
 */
package kd.opmc.epa.business.application.service.scheme;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考核组应用服务
 */
public class AssessGroupApplicationService {
    private static final AssessGroupApplicationService INSTANCE = new AssessGroupApplicationService();
    private static final HRBaseServiceHelper GROUP_HELPER = new HRBaseServiceHelper("epa_assessgroup");

    public static AssessGroupApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * 对象范围下的考核组；onlyEnable 为 true 时不含已禁用（enable 为 0）的考核组
     */
    public DynamicObject[] queryListByScopeId(boolean onlyEnable, Long assessScopeId) {
        // The scope filter is always applied and the enable filter is added only with onlyEnable,
        // so a group must pass both. Only the id is selected.
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("objectscope", "=", assessScopeId));
        if (onlyEnable) {
            filters.add(new QFilter("enable", "!=", "0"));
        }
        return GROUP_HELPER.query("id", filters.toArray(new QFilter[0]));
    }
}
