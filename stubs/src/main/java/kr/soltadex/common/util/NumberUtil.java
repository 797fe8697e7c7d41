package kr.soltadex.common.util;

import java.math.BigDecimal;

/** Stand-in for the in-house library (not here): only what the coupon services call. */
public final class NumberUtil {

    /** Rounds to two decimals, half up. */
    public static double round(double value) {
        return new BigDecimal(Double.toString(value)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }
}
