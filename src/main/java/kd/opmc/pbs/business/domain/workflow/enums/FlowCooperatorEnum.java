/*
 * Three cooperator operations: add one, adjust (replace) one, delete one.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

/**
 * 协办人操作：新增、调整（替换）、删除
 */
public enum FlowCooperatorEnum {
    ADD_COOPERATOR,
    ADJUST_COOPERATOR,
    DEL_COOPERATOR
}
