/*
 * Defines the score abbreviation codes stored as the source of the final score. Only CFSOP exists.
 */
package kd.opmc.epa.common.enums.activitymanage;

/**
 * 考核分值简称（字段 fsopsource：最终得分的来源）
 */
public enum AssessScoreAbbrEnum {
    /** 结果确认后的最终得分 */
    CFSOP("CFSOP");

    private final String code;

    AssessScoreAbbrEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
