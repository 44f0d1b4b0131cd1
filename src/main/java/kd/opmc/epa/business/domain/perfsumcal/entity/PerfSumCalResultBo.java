/*
 * Outcome of a summary calculation: the operation type defaults to SYNC, and the error list is
 * created once per instance and filled by callers through its getter.
 */
package kd.opmc.epa.business.domain.perfsumcal.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 绩效汇总计算结果：operationType "0" 为逐条同步处理（errorInfoList 为各对象的错误），"1" 为后台批量处理
 */
public class PerfSumCalResultBo {
    public static final String SYNC = "0";
    public static final String BACKGROUND = "1";

    private String operationType = SYNC;
    private final List<PerfSumCalErrorInfo> errorInfoList = new ArrayList<>();

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public List<PerfSumCalErrorInfo> getErrorInfoList() {
        return errorInfoList;
    }
}
