/*
 * Maps the total score limit options of an evaluation form to their stored string codes, "1" and
 * "2".
 */
package kd.opmc.epa.common.enums.assessrule;

/**
 * 评估表总分限制（字段 evasumlimit）
 */
public enum EvaSumLimit {
    /** 限制指定的最高分、最低分 */
    APPOINT_SUM_LIMIT("1"),
    /** 限制权重比例：100 至最高比例 */
    WEIGHT_RATIO_LIMIT("2");

    private final String value;

    EvaSumLimit(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
