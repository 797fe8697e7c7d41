/*
 * Declares one operation mapping JSON request data and coupon-type info to Coupon entities.
 */
package kr.soltadex.coupon.service.common;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kr.soltadex.business.entity.coupon.Coupon;

public interface SendCoupon {
   List<Coupon> sendCoupon(JSONObject data, JSONObject coupon_type_info);
}
