/*
 * Holds fixed keys for assessment rule logic. Only one preset primary key is defined.
 */
package kd.opmc.epa.common.constants;

/**
 * 评估规则常量
 */
public class AssessRuleConstants {
    /** 预置的常模指标区域注册（编码 epa_normindctrarea）的主键 */
    public static final Long NORM_INDCTR_AREA_PK = 1L;

    private AssessRuleConstants() {
    }
}
