/*
 * Wraps one coupon-issuing request as a Callable so it can run on another thread, later handing
 * the stored request data and coupon type info to SendCoupon.
 */
package kr.soltadex.coupon.service.common;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.concurrent.Callable;

import kr.soltadex.business.entity.coupon.Coupon;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AsynchronousSendCoupon implements Callable<List<Coupon>> {
    private static final Logger log = LogManager.getLogger(AsynchronousSendCoupon.class);

    private JSONObject data;

    private SendCoupon sc;

    private JSONObject coupon_type_info;

    public AsynchronousSendCoupon(JSONObject data, JSONObject coupon_type_info, SendCoupon sc) {
        this.sc = sc;
        this.data = data;
        this.coupon_type_info = coupon_type_info;
    }

    @Override
    public List<Coupon> call() throws Exception {

        // Exceptions from sendCoupon are not caught here, so they pass to whatever runs this task.
        return sc.sendCoupon(data, coupon_type_info);
    }
}
