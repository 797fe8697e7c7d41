package kr.soltadex.coupon.service.define;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

/**
 * Title: CouponTypeService 
 */
public interface CouponTypeService {
	
	/**
	 * 添加优惠券定义
	 * @param dataRequest
	 * @return
	 */
	DataResponse addCouponType(DataRequest dataRequest);

	/**
	 * 修改优惠券
	 * @param dataRequest
	 * @return
	 */
	DataResponse editCouponType(DataRequest dataRequest);
	
	/**
	 * 删除优惠券
	 * @param dataRequest
	 * @return
	 */
	DataResponse delCouponType(DataRequest dataRequest);

	DataResponse couponType(DataRequest dataRequest);

	DataResponse queryList(DataRequest dataRequest);

}
