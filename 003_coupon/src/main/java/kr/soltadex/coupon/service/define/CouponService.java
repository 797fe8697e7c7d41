package kr.soltadex.coupon.service.define;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

public interface CouponService {

    /**
     * 赠送优惠卷
     *
     * @param dataRequest
     * @return
     */
    DataResponse sendCoupon(DataRequest dataRequest);

    /**
     * 订单支付成功发送优惠券
     *
     * @param dataRequest
     * @return
     */
    DataResponse orderPaySuccessSendCoupon(DataRequest dataRequest);


    /**
     * 批量发送优惠卷
     * @param dataRequest
     * @return
     */
    DataResponse batchSendCoupon(DataRequest dataRequest);

    /**
     * 根据订单号获取储值数据
     *
     * @param dataRequest
     * @return
     */
    DataResponse queryMoneyCardByOrderId(DataRequest dataRequest);

    /**
     * 根据订单号获取优惠卷数据
     *
     * @param dataRequest
     * @return
     */
    DataResponse queryCouponByOrderId(DataRequest dataRequest);

    /**
     * 根据订单号获取代金卷数据
     *
     * @param dataRequest
     * @return
     */
    DataResponse queryVoucherByOrderId(DataRequest dataRequest);


    /**
     * 根据订单号获取整单优惠数据
     *
     * @param dataRequest
     * @return
     */
    DataResponse queryDiscountByOrderId(DataRequest dataRequest);

    /**
     * 新增订单营销数据
     * @param dataRequest
     * @return
     */
    DataResponse calculationOrder(DataRequest dataRequest);

    /**
     * 整单改价
     * @param dataRequest
     * @return
     */
    DataResponse saveOrderDiscountV2(DataRequest dataRequest);

    boolean cancellation(JSONObject jsData);


    /**
     * 查询订单和明细订单的优惠卷
     * @param dataRequest
     * @return
     */
    DataResponse checkOrderCoupons(DataRequest dataRequest);

    /**
     * 获取同一商品订单最优营销
     * @param dataRequest
     * @return
     */
    DataResponse calculationBestOrderDis(DataRequest dataRequest);

    /**
     * 退货查询可用
     * @param dataRequest
     * @return
     */
    DataResponse refundOrderMCards(DataRequest dataRequest);

}
