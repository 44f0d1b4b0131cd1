/*
 * Process management tabs, each pairing a node id with a list page id. The two target tabs share
 * node id "1", so a node id alone does not identify one tab.
 */
package kd.opmc.epa.business.domain.activitymanage.enums;

/**
 * 过程管理页签：所在考核节点 id 与列表页面标识
 */
public enum ProcessManageApEnum {
    TARGET_FORMULATING("1", "epa_formulatingobj"),
    TARGET_FORMULATED("1", "epa_formulatedobj"),
    EVALUATING("2", "epa_evaluatingobj");

    private final String labId;
    private final String formId;

    ProcessManageApEnum(String labId, String formId) {
        this.labId = labId;
        this.formId = formId;
    }

    public String getLabId() {
        return labId;
    }

    public String getFormId() {
        return formId;
    }
}
