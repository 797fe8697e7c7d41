/*
 * Serves create, edit, delete and single lookup of coupon types as POST endpoints, each passing
 * the whole DataRequest to CouponTypeService and returning its DataResponse unchanged. It shares
 * the /coupon prefix with CouponController, so a new path here must not repeat one mapped there.
 * Unlike that controller, it carries @CrossOrigin, which lets browser pages from other origins
 * call these endpoints with Spring's default cross-origin settings.
 */
package kr.soltadex.coupon.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.coupon.service.define.CouponTypeService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 券服务
 */
@Api(value = "券服务", description = "券服务", tags = {"coupon"})
@RequestMapping("/coupon")
@RestController
@CrossOrigin
public class CouponTypeController {
    // The single service all four handlers delegate to; it is package-private and injected by
    // field.
    @Autowired
    CouponTypeService couponTypeService;

    // The notes define coupon_type 1 as a fixed amount and 2 as a discount, and verify_way 1 as
    // begin_date/end_date in yyyy-MM-dd, while verify_way 2 uses verify_day as a day count.
    // product_array is a string holding JSON.
    @ApiOperation(value = "新增(已测)", notes = "测试参数<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"用户id\",<br>" +
            "\"name\": \"名称\",<br>" +
            "\"coupon_type\": \"优惠方式，1：金额，2：打折\",<br>" +
            "\"min_amount\": \"最低消费金额\",<br>" +
            "\"coupon_value\": \"优惠金额或折扣\",<br>" +
            "\"verify_way\": \"有效期方式：1：固定开始与结束时间，2：固定天数\",<br>" +
            "\"verify_day\": \"有效期固定天数\",<br>" +
            "\"is_usemore\": \"是否支持多张使用 Y/N\",<br>" +
            "\"pay_type\": \"适用订单支付方式，1：不限制，2：在线支付，3：线下支付\",<br>" +
            "\"begin_date\": \"有效期方式为1是的开始时间，格式：yyyy-MM-dd\",<br>" +
            "\"end_date\": \"有效期方式为1是的结束时间，格式：yyyy-MM-dd\",<br>" +
            "\"product_array\": \"适合商品，格式：[{\"product_id\":\"商品1主键\",\"product_num\":\"1\"}]\",<br>" +
            "\"description\": \"描述\",<br>" +
            "\"remark\": \"备注\"<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/addCouponType", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse addCouponType(@RequestBody DataRequest dataRequest) {
        // No field is validated here; all of the rules above are left to the service.
        return couponTypeService.addCouponType(dataRequest);
    }

    // Takes the same fields as addCouponType plus an id naming the record to change.
    @ApiOperation(value = "编辑(已测)", notes = "测试参数<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"用户id\",<br>" +
            "\"id\": \"团队等级主键\",<br>" +
            "\"name\": \"名称\",<br>" +
            "\"coupon_type\": \"优惠方式，1：金额，2：打折\",<br>" +
            "\"min_amount\": \"最低消费金额\",<br>" +
            "\"coupon_value\": \"优惠金额或折扣\",<br>" +
            "\"verify_way\": \"有效期方式：1：固定开始与结束时间，2：固定天数\",<br>" +
            "\"verify_day\": \"有效期固定天数\",<br>" +
            "\"is_usemore\": \"是否支持多张使用\",<br>" +
            "\"pay_type\": \"适用订单支付方式，1：不限制，2：在线支付，3：线下支付\",<br>" +
            "\"begin_date\": \"有效期方式为1是的开始时间，格式：yyyy-MM-dd\",<br>" +
            "\"end_date\": \"有效期方式为1是的结束时间，格式：yyyy-MM-dd\",<br>" +
            "\"product_array\": \"适合商品，格式：[{\"product_id\":\"商品1主键\",\"product_num\":\"1\"}]\",<br>" +
            "\"description\": \"描述\",<br>" +
            "\"remark\": \"备注\"<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/editCouponType", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse editCouponType(@RequestBody DataRequest dataRequest) {
        return couponTypeService.editCouponType(dataRequest);
    }

    // The notes ask only for the type id and the acting user's key.
    @ApiOperation(value = "删除(已测)", notes = "测试参数<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"id\": \"券id\",<br>" +
            "\"user_id\": \"登陆用户主键\"<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/delCouponType", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse delCouponType(@RequestBody DataRequest dataRequest) {
        return couponTypeService.delCouponType(dataRequest);
    }

    // Looks up one coupon type by its id alone; unlike the other three endpoints, no user key is
    // documented.
    @ApiOperation(value = "单个券查询(已测)", notes = "测试参数<br>" +
            "{<br>" +
            "\"id\": \"string\",<br>" +
            "\"method\": \"string\",<br>" +
            "\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>" +
            "\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"id\": \"券id\",<br>" +
            "}<br>" +
            "}")
    @RequestMapping(value = "/couponType", method = RequestMethod.POST)
    @ResponseBody
    public DataResponse couponType(@RequestBody DataRequest dataRequest) {
        return couponTypeService.couponType(dataRequest);
    }
}
