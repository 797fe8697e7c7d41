/*
 * Exposes the coupon operations as POST endpoints under /coupon. Each takes the shared DataRequest
 * envelope (id, method, sign, source, timestamp, access_key and a data payload, as the Swagger
 * notes show) and returns a DataResponse. Most handlers forward the whole envelope to
 * CouponService unchanged and return its response as-is, so validation, error handling and
 * response codes live in the service. cancellation differs: it passes only the data payload, gets
 * a boolean back, and builds the response itself. The class holds no state besides the injected
 * service.
 */
package kr.soltadex.coupon.controller;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import kr.soltadex.common.exception.CommonException;
import kr.soltadex.coupon.service.define.CouponService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Swagger groups these endpoints under the coupon tag, and the class-level mapping prefixes every
 * route with /coupon.
 */
@Api(value = "优惠券", description = "优惠券", tags = "coupon")
@RestController
@RequestMapping("/coupon")
public class CouponController {

    private static final Logger log = LogManager.getLogger(CouponController.class);

    /**
     * Performs all the coupon logic, so the controller keeps no per-request state of its own.
     */
    @Autowired
    CouponService couponService;

    /**
     * The notes text is only Swagger documentation: a sample envelope whose data carries user,
     * coupon type, member, team, count, activity and remarks fields. Nothing in this controller
     * reads or checks those fields.
     */
    @ApiOperation(value = "送同一种类型的券", notes = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>" +
            "\"data\": {<br>\"user_id\": \"登陆用户主键\",<br>\"coupon_type_id\": \"券类型\",<br>" +
            "\"vip_id\": \"送券会员\",<br>\"team_id\": \"券所属团队\",<br>\"count\": \"送券数量\",<br>" +
            "\"activity_id\": \"发送活动\",<br>\"remarks\": \"送券说明\"<br>}<br>}")
    @RequestMapping(value = "/sendCoupon", method = RequestMethod.POST)
    public DataResponse sendCoupon(@RequestBody DataRequest dataRequest) {
        // There is no try/catch here, so exceptions from the service go to Spring's error handling
        // rather than becoming a DataResponse.
        return couponService.sendCoupon(dataRequest);
    }

    @ApiOperation(value = "订单支付成功送券(已测)", notes = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>" +
            "\"data\": {<br>\"order_id\": \"订单主键\",<br>\"vip_id\": \"会员主键\"<br>}<br>}")
    @RequestMapping(value = "/orderPaySuccessSendCoupon", method = RequestMethod.POST)
    public DataResponse orderPaySuccessSendCoupon(@RequestBody DataRequest dataRequest) {
        return couponService.orderPaySuccessSendCoupon(dataRequest);
    }

    /**
     * In the batch sample, data holds two values written as JSON-formatted strings. send_info
     * carries the sender, member array, optional team, order and activity, channel code and
     * remarks. coupon_type_array lists pairs of type id and count.
     */
    @ApiOperation(value = "批量给同一批次会员送不同类型券(已测)", notes = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>" +
            "\"data\": {<br>\"send_info\": \"格式：{\"user_id\":\"发券用户\",\"vip_array\":[\"会员1\",\"会员2\"]," +
            "\"team_id\":\"团队(可为空)\",\"order_id\":\"发券的订单(可为空)\",\"channel_code\":\"券来源:" +
            "initiative<主动发券>/paysuccess<支付成功发券>\",\"activity_id\":\"发送活动(可为空)\"," +
            "\"remarks\":\"发券说明\"}\",<br>" +
            "\"coupon_type_array\": \"格式：[{\"id\":\"券类型\",\"count\":\"送券数量\"}]\"<br>}<br>}")
    @RequestMapping(value = "/batchSendCoupon", method = RequestMethod.POST)
    public DataResponse batchSendCoupon(@RequestBody DataRequest dataRequest) {
        return couponService.batchSendCoupon(dataRequest);
    }

    /**
     * This endpoint and queryCouponByOrderIdV1 take the same order and member fields and differ
     * only in the service method that handles them.
     */
    @ApiOperation(value = "查询订单能使用的满减券", notes = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>" +
            "\"data\": {<br>\"order_id\": \"订单主键\",<br>\"vip_id\": \"会员主键\"<br>}<br>}")
    @RequestMapping(value = "/queryCouponByOrderId", method = RequestMethod.POST)
    public DataResponse queryCouponByOrderId(@RequestBody DataRequest dataRequest) {
        return couponService.queryCouponByOrderId(dataRequest);
    }

    @ApiOperation(value = "查询订单能使用的折扣券", notes = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>" +
            "\"data\": {<br>\"order_id\": \"订单主键\",<br>\"vip_id\": \"会员主键\"<br>}<br>}")
    @RequestMapping(value = "/queryCouponByOrderIdV1", method = RequestMethod.POST)
    public DataResponse queryCouponByOrderIdV1(@RequestBody DataRequest dataRequest) {
        return couponService.queryCouponByOrderIdV1(dataRequest);
    }

    /**
     * calculationOrder and saveOrderDiscount document identical inputs and differ only in the
     * service method they delegate to.
     */
    @ApiOperation(value = "订单金额计算(已测)", notes = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>" +
            "\"data\": {<br>\"order_id\": \"订单主键\",<br>\"coupon_id\": \"优惠券主键\",<br>" +
            "\"vip_id\": \"会员主键\"<br>}<br>}")
    @RequestMapping(value = "/calculationOrder", method = RequestMethod.POST)
    public DataResponse calculationOrder(@RequestBody DataRequest dataRequest) {
        return couponService.calculationOrder(dataRequest);
    }

    @ApiOperation(value = "计算并保存订单优惠信息(已测)", notes = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>" +
            "\"data\": {<br>\"order_id\": \"订单主键\",<br>\"coupon_id\": \"优惠券主键\",<br>" +
            "\"vip_id\": \"会员主键\"<br>}<br>}")
    @RequestMapping(value = "/saveOrderDiscount", method = RequestMethod.POST)
    public DataResponse saveOrderDiscount(@RequestBody DataRequest dataRequest) {
        return couponService.saveOrderDiscount(dataRequest);
    }

    /**
     * The notes list coupon_id as the only data field and mark it required, but this controller
     * does not check that itself.
     */
    @ApiOperation(value = "计算并保存订单优惠信息(已测)", notes = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>" +
            "\"data\": {<br>\"coupon_id\": \"优惠券主键(不能为空)\"<br>}<br>}")
    @RequestMapping(value = "/cancellation", method = RequestMethod.POST)
    public DataResponse cancellation(@RequestBody DataRequest dataRequest) {
        boolean isSuccess = false;
        // The response is built here rather than by the service, because cancellation returns only
        // a boolean.
        DataResponse dataResponse = new DataResponse();
        try {
            // Only the data payload is passed on, so envelope fields such as sign or timestamp
            // never reach cancellation.
            isSuccess = couponService.cancellation(dataRequest.getData());
            if (isSuccess) {
                // Result codes follow a simple scheme: "0" for success, and "-1" for a false
                // result or an unexpected exception.
                dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("反核销成功");
            } else {
                dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("反核销失败");
            }
        } catch (CommonException e) {
            // CommonException is caught first so its own code and message reach the caller. A
            // service error carrying a specific code returns that code instead of the generic -1.
            log.error(" error:" + e.getLocalizedMessage(), e);
            dataResponse.setStatus(Status.FAILED).setCode(e.getCode()).setMsg(e.getMessage());
        } catch (Exception e) {
            // Any other exception is logged with its stack trace and reported with the same -1
            // code and message as a false result, so callers cannot tell the two apart.
            log.error(" error:" + e.getLocalizedMessage(), e);
            dataResponse.setStatus(Status.FAILED).setCode("-1").setMsg("反核销失败");
        }
        return dataResponse;
    }

    /**
     * The documented fields repeat the order, coupon and member sample used by the calculation
     * endpoints.
     */
    @ApiOperation(value = "批量生成券", notes = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>" +
            "\"data\": {<br>\"order_id\": \"订单主键\",<br>\"coupon_id\": \"优惠券主键\",<br>" +
            "\"vip_id\": \"会员主键\"<br>}<br>}")
    @RequestMapping(value = "/batchSendCouponToErp", method = RequestMethod.POST)
    public DataResponse batchSendCouponToErp(@RequestBody DataRequest dataRequest) {
        return couponService.batchSendCouponToErp(dataRequest);
    }

    /**
     * Like the other delegating handlers, this one returns whatever DataResponse the service
     * builds, including its status and code.
     */
    @ApiOperation(value = "判断已选优惠券是否可用", notes = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>" +
            "\"data\": {<br>\"order_id\": \"订单主键\",<br>\"coupon_id\": \"优惠券主键\",<br>" +
            "\"vip_id\": \"会员主键\"<br>}<br>}")
    @RequestMapping(value = "/checkOrderCoupons", method = RequestMethod.POST)
    public DataResponse checkOrderCoupons(@RequestBody DataRequest dataRequest) {
        return couponService.checkOrderCoupons (dataRequest);
    }

    @ApiOperation(value = "计算最优价格策略", notes = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>" +
            "\"data\": {<br>\"order_id\": \"订单主键\",<br>\"coupon_id\": \"优惠券主键\",<br>" +
            "\"vip_id\": \"会员主键\"<br>}<br>}")
    @RequestMapping(value = "/calculationBestOrderDis", method = RequestMethod.POST)
    public DataResponse calculationBestOrderDis(@RequestBody DataRequest dataRequest) {
        return couponService.calculationBestOrderDis(dataRequest);
    }

}
