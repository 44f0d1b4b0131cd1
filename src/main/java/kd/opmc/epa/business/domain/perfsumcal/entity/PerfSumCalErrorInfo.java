/*
 * Immutable pair of an evaluation object id and its error message; calPerfSumData adds one for
 * each failing requested object.
 */
package kd.opmc.epa.business.domain.perfsumcal.entity;

/**
 * 绩效汇总计算的单个评估对象错误信息
 */
public class PerfSumCalErrorInfo {
    private final Long evalObjId;
    private final String errorMsg;

    public PerfSumCalErrorInfo(Long evalObjId, String errorMsg) {
        this.evalObjId = evalObjId;
        this.errorMsg = errorMsg;
    }

    public Long getEvalObjId() {
        return evalObjId;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
