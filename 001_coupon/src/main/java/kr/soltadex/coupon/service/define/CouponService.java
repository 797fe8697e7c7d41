package kr.soltadex.coupon.service.define;

import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

/**
 * Title: CouponService 
 */
public interface CouponService {
	
	/**
	 * 赠送优惠券
	 * @return
	 */
	DataResponse sendCoupon(DataRequest dataRequest) ;
	/**
	 * 订单成功后赠送优惠券
	 * @return
	 */
	DataResponse orderPaySuccessSendCoupon(DataRequest dataRequest) ;
	/**
	 * 批量赠送优惠券
	 * @return
	 */
	DataResponse batchSendCoupon(DataRequest dataRequest); 
	
	/**
	 * 根据订单ID查询订单交易中的优惠券信息
	 * @return
	 */
	DataResponse queryCouponByOrderId(DataRequest dataRequest);
	
	/**
	 * 根据订单ID查询订单交易中的优惠券信息新版
	 * @return
	 */
	DataResponse queryCouponByOrderIdV1(DataRequest dataRequest);
	
	/**
	 * 订单中使用优惠券计算价格
	 * @return
	 */
	DataResponse calculationOrder(DataRequest dataRequest);
	
	/**
	 * 保存使用优惠券后的价格
	 * @param dataRequest
	 * @return
	 */
	DataResponse saveOrderDiscount(DataRequest dataRequest);


	DataResponse batchSendCouponToErp(DataRequest dataRequest);
	
	/**
	 * 取消优惠券，如果订单取消了或未付款 、订单使用了的优惠券，相对应的使用时间 使用次数都要取消掉
	 * @return
	 */ 
	boolean cancellation(JSONObject dataRequest);

	/**
	 * 根据订单内容获取此订单使用的优惠券 返回二级业务类型至空是小程序订单
	 * @param dataRequest
	 * @return
	 */
	DataResponse checkOrderCoupons(DataRequest dataRequest);

	DataResponse calculationBestOrderDis(DataRequest dataRequest);


    DataResponse openCardSendCoupon(HttpServletRequest request);
}
