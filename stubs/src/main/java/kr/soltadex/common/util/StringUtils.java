package kr.soltadex.common.util;

/** Stand-in for the in-house library (not here): only what the coupon services call. */
public final class StringUtils {

    /** null, a blank text or the text "null". */
    public static boolean isNull(Object o) {
        if (o == null) {
            return true;
        }
        String s = o.toString().trim();
        return s.isEmpty() || "null".equals(s);
    }

    public static boolean isNotNull(Object o) {
        return !isNull(o);
    }

    /** The text of o, "" for null. */
    public static String valueOf(Object o) {
        return o == null ? "" : o.toString();
    }
}
