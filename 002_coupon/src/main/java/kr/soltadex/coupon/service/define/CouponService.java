/*
 * Declares a coupon service contract with no logic of its own. Every operation but one takes a
 * DataRequest and answers with a DataResponse, so callers pass inputs and read results through
 * those starter model types.
 */
package kr.soltadex.coupon.service.define;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

public interface CouponService {
    DataResponse sendCoupon(DataRequest dataRequest);

    DataResponse orderPaySuccessSendCoupon(DataRequest data);

    DataResponse batchSendCoupon(DataRequest dataRequest);

    DataResponse queryCouponByOrderId(DataRequest dataRequest);

    DataResponse queryCouponByOrderIdV1(DataRequest dataRequest);

    DataResponse calculationOrder(DataRequest dataRequest);

    DataResponse saveOrderDiscount(DataRequest dataRequest);

    DataResponse batchSendCouponToErp(DataRequest dataRequest);

    /**
     * Unlike the other operations, this one takes a raw fastjson JSONObject and returns a plain
     * boolean, so callers get only a yes/no result instead of a DataResponse envelope.
     */
    boolean cancellation(JSONObject orderObject);

    DataResponse checkOrderCoupons(DataRequest dataRequest);

    DataResponse calculationBestOrderDis(DataRequest dataRequest);
}
