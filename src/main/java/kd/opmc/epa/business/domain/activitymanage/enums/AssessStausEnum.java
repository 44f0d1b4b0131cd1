/*
 * Assessment status codes of an evaluation object, stored as strings; getStatus returns the code,
 * so COMPLETED gives "30".
 */
package kd.opmc.epa.business.domain.activitymanage.enums;

/**
 * 考核对象的考核状态（字段 assessstaus）
 */
public enum AssessStausEnum {
    JOINED("10"),
    ASSESSING("20"),
    COMPLETED("30"),
    Exited("40");

    private final String status;

    AssessStausEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
