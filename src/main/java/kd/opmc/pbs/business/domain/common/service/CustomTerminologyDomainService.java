/*
 * Replaces standard terms in a text with the custom terms configured in pbs_terminology.
 */
package kd.opmc.pbs.business.domain.common.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 自定义术语：将标准术语替换为 pbs_terminology 中配置的自定义术语（standard -> custom）
 */
public class CustomTerminologyDomainService {
    private static final CustomTerminologyDomainService INSTANCE = new CustomTerminologyDomainService();
    private static final HRBaseServiceHelper TERMINOLOGY_HELPER = new HRBaseServiceHelper("pbs_terminology");

    public static CustomTerminologyDomainService getInstance() {
        return INSTANCE;
    }

    public String getCusTerminology(String text) {
        if (text == null) {
            return null;
        }
        String result = text;
        // All term rows are loaded on every call. They are applied one after another to the
        // running result, so a later row can change an earlier replacement. Rows with a null or
        // empty standard, or a null custom, are skipped.
        for (DynamicObject term : TERMINOLOGY_HELPER.query("standard,custom", new QFilter[0])) {
            String standard = term.getString("standard");
            if (standard != null && !standard.isEmpty() && term.getString("custom") != null) {
                result = result.replace(standard, term.getString("custom"));
            }
        }
        return result;
    }
}
