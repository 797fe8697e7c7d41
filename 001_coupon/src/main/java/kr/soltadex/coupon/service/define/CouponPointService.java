package kr.soltadex.coupon.service.define;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

/**
 * Title: CouponPointService 
 */
public interface CouponPointService {

	/**
	 * 添加积分换券
	 * @param dataRequest
	 * @return
	 */
	DataResponse addCouponPoint(DataRequest dataRequest);

	/**
	 * 修改积分换券
	 * @param dataRequest
	 * @return
	 */
	DataResponse editCouponPoint(DataRequest dataRequest);
	
	/**
	 * 删除积分换券
	 * @param dataRequest
	 * @return
	 */
	DataResponse delCouponPoint(DataRequest dataRequest);

	DataResponse couponPoint(DataRequest dataRequest);

	DataResponse couponPointList(DataRequest dataRequest);

}
