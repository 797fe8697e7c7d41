/*
 * Lombok generates getters and setters for an error count and a coupon list.
 */
package kr.soltadex.coupon.service.common;

import java.util.List;

import kr.soltadex.business.entity.coupon.Coupon;

import lombok.Data;

@Data
public class SendCouponResult {
    private int error_count;
    private List<Coupon> coupon_list;
}
