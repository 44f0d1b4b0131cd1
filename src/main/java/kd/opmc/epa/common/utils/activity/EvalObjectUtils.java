/*
 * Works out which cycle codes of a scheme can start, or end, a span that covers a given month.
 * Month cycles are always considered, along with the scheme's own cycle type and each cycle type
 * in its entry rows. Every matching code is added to the caller's two sets.
 */
package kd.opmc.epa.common.utils.activity;

import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 评估对象工具：考核期间编码为 年份 + 周期类型 + 两位序号，如 2024Y01、2024H02、2024Q03、2024M05。
 * 周期类型（pbs_cycletype 的编码）由大到小：Y 年、H 半年、Q 季、M 月；方案的周期类型为 cycletype，其下层周期在分录 cycleentry（cycletype）中
 */
public class EvalObjectUtils {
    /** 周期类型，由大到小 */
    private static final String CYCLE_TYPES = "YHQM";
    /** 各周期类型一个周期的月数 */
    private static final int[] CYCLE_MONTHS = {12, 6, 3, 1};

    private EvalObjectUtils() {
    }

    /**
     * 月度期间（如 2024M05）：按方案设置的周期类型（及月），leftTag 填入同年内开始不晚于该月的周期编码，
     * rightTag 填入同年内结束不早于该月的周期编码，即可作为覆盖该月的开始周期和结束周期
     */
    public static void getSchemeMonthPeriodStr(DynamicObject scheme, String period, Set<String> leftTag, Set<String> rightTag) {
        String year = period.substring(0, 4);
        // Assumes a four-digit year, one type letter, then the number. The month is parsed from
        // index 5, so 2024M05 gives 5.
        int month = Integer.parseInt(period.substring(5));
        // M is always included. A null type number adds nothing, and a repeated letter only adds
        // the same codes again.
        StringBuilder types = new StringBuilder("M").append(Objects.toString(scheme.getString("cycletype.number"), ""));
        for (DynamicObject row : scheme.getDynamicObjectCollection("cycleentry")) {
            String type = row.getString("cycletype.number");
            types.append(Objects.toString(type, ""));
        }
        for (char type : types.toString().toCharArray()) {
            // Letters outside YHQM are skipped.
            if (CYCLE_TYPES.indexOf(type) < 0) {
                continue;
            }
            int months = CYCLE_MONTHS[CYCLE_TYPES.indexOf(type)];
            // 12 / months is the number of cycles per year, for example 2 for H or 4 for Q.
            for (int no = 1; no <= 12 / months; no++) {
                String code = year + type + String.format("%02d", no);
                // For 2024M05 and type Q: Q01 and Q02 start by month 5 and go to leftTag, while
                // Q02, Q03 and Q04 end at or after it and go to rightTag.
                if ((no - 1) * months + 1 <= month) {
                    leftTag.add(code);
                }
                if (no * months >= month) {
                    rightTag.add(code);
                }
            }
        }
    }
}
