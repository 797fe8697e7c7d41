package kr.soltadex.coupon.service.define;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

public interface CouponTypeService {

    /**
     * 新建优惠券类型
     *
     * @param dataRequest
     * @return
     */
    DataResponse addCouponType(DataRequest dataRequest);

    /**
     * 修改优惠券类型
     *
     * @param dataRequest
     * @return
     */
    DataResponse editCouponType(DataRequest dataRequest);

    /**
     * 删除优惠券类型
     *
     * @param dataRequest
     * @return
     */
    DataResponse delCouponType(DataRequest dataRequest);

    /**
     * 获取优惠券详情
     *
     * @param dataRequest
     * @return
     */
    DataResponse couponType(DataRequest dataRequest);

    JSONObject getCouponType(String couponTypeId);
}
