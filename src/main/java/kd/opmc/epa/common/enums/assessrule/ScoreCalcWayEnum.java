/*
 * Maps the score calculation methods of an evaluation form, sum and weighted, to the stored codes
 * "1" and "2".
 */
package kd.opmc.epa.common.enums.assessrule;

/**
 * 评估表计分方式（字段 scorecalcway）
 */
public enum ScoreCalcWayEnum {
    /** 求和 */
    SUM("1"),
    /** 加权 */
    WEIGHT("2");

    private final String value;

    ScoreCalcWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
