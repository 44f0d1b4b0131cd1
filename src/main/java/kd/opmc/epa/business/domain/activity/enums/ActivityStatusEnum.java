/*
 * Activity status codes, stored as strings in activitystatus; getValue returns the code, so
 * EXECUTING gives "30".
 */
package kd.opmc.epa.business.domain.activity.enums;

/**
 * 考核活动状态（字段 activitystatus）
 */
public enum ActivityStatusEnum {
    TO_BE_EXECUTE("20"),
    EXECUTING("30"),
    COMPLETED("40");

    private final String value;

    ActivityStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
