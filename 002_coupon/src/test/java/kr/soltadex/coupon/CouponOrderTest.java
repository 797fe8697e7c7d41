/*
 * Exercises the order-pricing and coupon-sending endpoints against stored data. Local helpers
 * write coupon types, coupons and a two-line order straight into MongoDB with ids they control.
 * Each test posts a JSON body through call and compares the answer's data and the stored documents
 * with hand-worked amounts. The pricing tests share one order whose lines cost 200 and 100, but
 * 180 and 100 after product promotions. Every discount is therefore worked from the 280 the member
 * would pay, not from the 300 list total.
 */
package kr.soltadex.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.time.LocalDate;

import org.bson.types.ObjectId;
import org.junit.Test;

/** 002's job 4: the coupon jobs of 002's CouponController, with 002's CalculationOrderUtils and SendCouponUtils. */
public class CouponOrderTest extends ServiceTest {

    /**
     * A fixed validity (verify_way '1') whose window takes in both the order fixture's order time
     * and the day the tests run, so types built with it pass any date check.
     */
    private static final String ALWAYS = "'verify_way':'1','begin_date':'2020-01-01','end_date':'2099-12-31'";

    /**
     * Lets fragments use single quotes by turning each one into a double quote before parsing, so
     * no value here may contain an apostrophe.
     */
    private JSONObject json(String text) {
        return JSON.parseObject(text.replace('\'', '"'));
    }

    /** Stores a coupon type (corp C1, any payment) and gives back its coupon_type_id. */
    private String type(String fields) {
        // The same ObjectId is stored as _id and, as a hex string, as coupon_type_id, so a lookup
        // by either field finds the type. The given fields are appended after the defaults: corp
        // C1, pay_type '1' and name 'T'.
        ObjectId id = new ObjectId();
        BasicDBObject type = new BasicDBObject(json("{'corp_code':'C1','pay_type':'1','name':'T'," + fields + "}"));
        type.put("_id", id);
        type.put("coupon_type_id", id.toString());
        db("def_coupon_type").insert(type);
        return id.toString();
    }

    /**
     * Every coupon belongs to member V1 and is active. The type id is not checked against stored
     * types, and the cancellation test passes 'T'.
     */
    private String coupon(String typeId, String status) {
        return store("def_coupon", "{\"vip_id\":\"V1\",\"coupon_type_id\":\"" + typeId + "\",\"status\":\"" + status
                + "\",\"is_active\":\"Y\",\"begin_date\":\"2020-01-01\",\"end_date\":\"2099-12-31\"}").toString();
    }

    /** Stores an order of member V1 (P1 200, after product discounts 180; P2 100) and gives back its id. */
    private String order(String payStatus) {
        // order_id is the hex of _id, as coupon_type_id is above. order_amount_pay 280 is the sum
        // of the productsDiscountAmount values (180 + 100), not of product_amount (300).
        ObjectId id = new ObjectId();
        BasicDBObject order = new BasicDBObject(json("{'pay_status':'" + payStatus + "','order_vip':{'vip_id':'V1'},"
                + "'order_time':'2030-06-01 10:00:00','trade_type':'online','order_amount_pay':280,'order_num':2,'creator_id':'U1',"
                + "'productList':[{'corp_code':'C1','product_id':'P1','team_id':'T1','product_num':1,'product_price':200,'product_amount':200,'productsDiscountAmount':180},"
                + "{'corp_code':'C1','product_id':'P2','team_id':'T1','product_num':1,'product_price':100,'product_amount':100,'productsDiscountAmount':100}]}"));
        order.put("_id", id);
        order.put("order_id", id.toString());
        db("def_order").insert(order);
        return id.toString();
    }

    @Test
    public void sendCouponGivesCouponsValidForTheTypesDays() throws Exception {
        // verify_way '2' with verify_day 10 and is_today 'Y' makes the validity relative:
        // begin_date is today and end_date is today plus 9, ten days counting today.
        String typeId = type("'use_type':'online','verify_way':'2','verify_day':10,'is_today':'Y'");
        // The member is given in vip_array here rather than as a single vip_id.
        JSONObject answer = call("/coupon/sendCoupon", json("{'user_id':'U1','coupon_type_id':'" + typeId + "','count':2,'vip_array':['V1']}"));
        assertEquals("SUCCESS", answer.getString("status"));
        assertEquals(2, db("def_coupon").count(new BasicDBObject("vip_id", "V1").append("status", "0")));
        DBObject coupon = db("def_coupon").findOne();
        assertEquals(LocalDate.now().toString(), coupon.get("begin_date"));
        assertEquals(LocalDate.now().plusDays(9).toString(), coupon.get("end_date"));
    }

    @Test
    public void paidOrderGetsTheActivitysCouponsOncePerStep() throws Exception {
        String typeId = type("'use_type':'online'," + ALWAYS);
        String orderId = order("1");
        store("def_activity", "{\"activity_type\":\"retailSendCoupon\",\"activity_status\":\"1\",\"send_type\":\"1\",\"order_amount\":100,"
                + "\"is_superposition\":\"Y\",\"pay_type\":\"1\",\"start_time\":\"2020-01-01 00:00:00\",\"end_time\":\"2099-12-31 23:59:59\","
                + "\"coupon_type_array\":[{\"ct_id\":\"" + typeId + "\",\"count\":1}]}");
        // Only order_id is sent; the coupons still go to V1, the order's order_vip.
        JSONObject answer = call("/coupon/orderPaySuccessSendCoupon", json("{'order_id':'" + orderId + "'}"));
        assertEquals("发送成功", answer.getString("msg"));
        // The activity names no products, so the whole order counts. 280 holds two whole steps of
        // order_amount 100, each giving count 1; the 300 list total would have given three.
        assertEquals(2, answer.getJSONObject("data").getIntValue("success_count"));
        assertEquals(2, db("def_coupon").count(new BasicDBObject("order_id", orderId).append("vip_id", "V1")));
        // Sending flags the stored order with is_need_send_coupon '1'.
        assertEquals("1", db("def_order").findOne().get("is_need_send_coupon"));
    }

    @Test
    public void batchSendStoresOnlineCouponsAndCountsOfflineTypesAsErrors() throws Exception {
        String online = type("'use_type':'online'," + ALWAYS);
        String offline = type("'use_type':'offline'," + ALWAYS);
        String common = type("'use_type':'common'," + ALWAYS);
        // Three types go to two members with count 1 each, which makes six attempts.
        JSONObject answer = call("/coupon/batchSendCoupon", json("{'send_info':{'user_id':'U1','vip_array':['V1','V2'],'channel_code':'initiative'},"
                + "'coupon_type_array':[{'id':'" + online + "','count':1},{'id':'" + offline + "','count':1},{'id':'" + common + "','count':1}]}"));
        // The online and common types give two coupons each, four stored in all. The offline type
        // fails for both members, giving two errors, and writes nothing.
        assertEquals(4, answer.getJSONObject("data").getIntValue("success_count"));
        assertEquals(2, answer.getJSONObject("data").getIntValue("error_count"));
        assertEquals(2, db("def_coupon").count(new BasicDBObject("coupon_type_id", online)));
        assertEquals(0, db("def_coupon").count(new BasicDBObject("coupon_type_id", offline)));
        assertEquals(2, db("def_coupon").count(new BasicDBObject("coupon_type_id", common)));
        // The log_sendcoupon row for this batch, which had failures, records status '2'.
        assertEquals("2", db("log_sendcoupon").findOne().get("status"));
    }

    @Test
    public void crossSalesSendCountsMembersWithoutPhoneAsErrors() throws Exception {
        String type = type("'use_type':'online','is_cross_sales':'Y'," + ALWAYS);
        ObjectId phone = new ObjectId(), none = new ObjectId();
        // Members are stored in def_vip with vip_id equal to the hex of _id; only the first one
        // has a vip_phone.
        db("def_vip").insert(new BasicDBObject("_id", phone).append("vip_id", phone.toString()).append("vip_phone", "01012345678"));
        db("def_vip").insert(new BasicDBObject("_id", none).append("vip_id", none.toString()));
        JSONObject answer = call("/coupon/batchSendCoupon", json("{'send_info':{'user_id':'U1','vip_array':['" + phone + "','" + none + "'],'channel_code':'initiative'},"
                + "'coupon_type_array':[{'id':'" + type + "','count':1}]}"));
        // With is_cross_sales 'Y', the member with a phone gets the coupon, and the member without
        // one is counted in error_count.
        assertEquals(1, answer.getJSONObject("data").getIntValue("success_count"));
        assertEquals(1, answer.getJSONObject("data").getIntValue("error_count"));
    }

    @Test
    public void ordersListTheMembersUsableCoupons() throws Exception {
        // 20 off with min_amount 100, limited to P1. P1 costs 180 after its promotion, which
        // clears the minimum.
        String typeId = type("'use_type':'online','coupon_type':'1','coupon_value':20,'min_amount':100,'product_array':['P1'],'is_exclude_product':'N'," + ALWAYS);
        String couponId = coupon(typeId, "0");
        String orderId = order("0");
        // Only order_id is sent; the member's free coupon is listed for the order.
        JSONArray list = call("/coupon/queryCouponByOrderId", json("{'order_id':'" + orderId + "'}")).getJSONObject("data").getJSONArray("list");
        assertEquals(couponId, list.getJSONObject(0).getString("id"));
        // The V1 variant splits usable coupons by kind. This coupon_type '1' coupon is in
        // full_list, and discount_list is empty because V1 holds no other coupon.
        JSONObject lists = call("/coupon/queryCouponByOrderIdV1", json("{'order_id':'" + orderId + "','vip_id':'V1'}")).getJSONObject("data");
        assertEquals(couponId, lists.getJSONArray("full_list").getJSONObject(0).getString("id"));
        assertTrue(lists.getJSONArray("discount_list").isEmpty());
    }

    @Test
    public void orderIsPricedOnItsDiscountedProductsAndTheCopyIsChecked() throws Exception {
        String typeId = type("'use_type':'online','coupon_type':'1','coupon_value':20,'min_amount':100,'product_array':['P1'],'is_exclude_product':'N'," + ALWAYS);
        String couponId = coupon(typeId, "0");
        String orderId = order("0");
        // Pricing with the coupon: 280 − 20 = 260 to pay, 20 discounted, and the coupon's id
        // listed in coupon_id_array.
        JSONObject priced = call("/coupon/calculationOrder", json("{'order_id':'" + orderId + "','coupon_id':'" + couponId
                + "','coupon_type_id':'" + typeId + "'}")).getJSONObject("data");
        assertEquals(260, priced.getDoubleValue("order_amount_pay"), 0.001);
        assertEquals(20, priced.getDoubleValue("discount_amount"), 0.001);
        assertEquals("[\"" + couponId + "\"]", priced.getJSONArray("coupon_id_array").toJSONString());
        JSONArray products = priced.getJSONArray("productList");
        assertEquals(2, products.size());
        // The 20 comes off P1 alone, so its 180 becomes 160; P2 is unchanged, and both lines are
        // returned.
        assertEquals(160, products.getJSONObject(0).getDoubleValue("product_amount"), 0.001);

        // checkOrderCoupons reads the priced copy left by calculationOrder and gives 260 again.
        // calculationBestOrderDis answers 280 for the same order, the price with no coupon
        // applied.
        JSONObject checked = call("/coupon/checkOrderCoupons", json("{'order_id':'" + orderId + "'}"));
        assertEquals(260, checked.getJSONObject("data").getDoubleValue("order_amount_pay"), 0.001);
        JSONObject raw = call("/coupon/calculationBestOrderDis", json("{'order_id':'" + orderId + "'}"));
        assertEquals(280, raw.getJSONObject("data").getDoubleValue("order_amount_pay"), 0.001);

        // 20 off P1, then 10% off the 260 that is left on both lines
        String tenPercent = coupon(type("'use_type':'online','coupon_type':'2','coupon_value':'0.9','product_count':1,'is_exclude_product':'N'," + ALWAYS), "0");
        // coupon_type '2' with coupon_value '0.9' is a rate that multiplies the price by 0.9. Both
        // coupons go in one comma-separated coupon_id, and no coupon_type_id is sent.
        JSONObject both = call("/coupon/calculationOrder", json("{'order_id':'" + orderId + "','coupon_id':'" + couponId + ","
                + tenPercent + "'}")).getJSONObject("data");
        // 260 × 0.9 = 234 to pay, and the discount is 20 + 26 = 46.
        assertEquals(234, both.getDoubleValue("order_amount_pay"), 0.001);
        assertEquals(46, both.getDoubleValue("discount_amount"), 0.001);
    }

    @Test
    public void savedDiscountIsWrittenToTheOrderAndItsCouponIsUsed() throws Exception {
        String typeId = type("'use_type':'online','coupon_type':'2','coupon_value':'0.9','product_count':1,'is_exclude_product':'N'," + ALWAYS);
        String couponId = coupon(typeId, "0");
        String orderId = order("0");
        // Saving with the 10% coupon alone: 280 × 0.9 = 252 to pay and 28 off, while order_amount
        // keeps the pre-coupon 280.
        JSONObject answer = call("/coupon/saveOrderDiscount", json("{'order_id':'" + orderId + "','coupon_id':'" + couponId + "'}"));
        assertEquals("SUCCESS", answer.getString("status"));
        DBObject order = db("def_order").findOne();
        assertEquals(280, ((Number) order.get("order_amount")).doubleValue(), 0.001);
        assertEquals(28, ((Number) order.get("discount_amount")).doubleValue(), 0.001);
        assertEquals(252, ((Number) order.get("order_amount_pay")).doubleValue(), 0.001);
        // each line's share of the 252 comes from what it costs after its own promotion (180 and 100)
        JSONArray products = (JSONArray) JSON.toJSON(order.get("productList"));
        // 180 × 0.9 = 162 and 100 × 0.9 = 90, which add up to 252.
        assertEquals(162, products.getJSONObject(0).getDoubleValue("product_amount"), 0.001);
        assertEquals(90, products.getJSONObject(1).getDoubleValue("product_amount"), 0.001);
        // Saving marks the coupon as used, status '1'.
        assertEquals("1", db("def_coupon").findOne().get("status"));
        // saved again with the coupon it already holds: the coupon stays used
        assertEquals("SUCCESS", call("/coupon/saveOrderDiscount", json("{'order_id':'" + orderId + "','coupon_id':'" + couponId + "'}")).getString("status"));
        assertEquals("1", db("def_coupon").findOne().get("status"));
    }

    @Test
    public void usedCouponIsGivenBackUnlessAnOrderHoldsIt() throws Exception {
        // This test stores no order, so cancellation puts the used coupon back to status '0'; its
        // type id 'T' need not exist.
        String couponId = coupon("T", "1");
        assertEquals("反核销成功", call("/coupon/cancellation", json("{'coupon_id':'" + couponId + "'}")).getString("msg"));
        assertEquals("0", db("def_coupon").findOne().get("status"));
    }

    @Test
    public void erpBatchIsPreGenerated() throws Exception {
        String typeId = type("'use_type':'offline'," + ALWAYS);
        // An offline type is accepted for the pregenerated batch, and the three coupons take the
        // end date that ALWAYS sets on the type.
        JSONObject answer = call("/coupon/batchSendCouponToErp", json("{'ticket_count':3,'batch_no':'B1','user_id':'U1','corp_code':'C1','coupon_type_id':'" + typeId + "'}"));
        assertEquals("预生成成功", answer.getString("msg"));
        assertEquals(3, db("def_coupon").count(new BasicDBObject("channel_code", "toErp").append("end_date", "2099-12-31")));
    }
}
