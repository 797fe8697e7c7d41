package kr.soltadex.common.util;

import java.util.Comparator;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** Stand-in for the in-house library (not here): only what the coupon services call. */
public final class JSONArraySortUtil {

    /** Sorts the objects of array by key, largest first: as numbers for type "double" (a missing key is 0), else as text. */
    public static JSONArray sortDesc(JSONArray array, String key, String type) {
        if (array == null) {
            return null;
        }
        Comparator<Object> order = "double".equals(type)
                ? Comparator.comparingDouble(o -> ((JSONObject) o).getDoubleValue(key))
                : Comparator.comparing(o -> StringUtils.valueOf(((JSONObject) o).get(key)));
        array.sort(order.reversed());
        return array;
    }
}
