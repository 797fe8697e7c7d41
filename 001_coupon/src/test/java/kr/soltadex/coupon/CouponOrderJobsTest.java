package kr.soltadex.coupon;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.DBObject;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

/** Jobs 6, 7, 8, 9 and 11: coupons on an order of 300 (P1 200, P2 100) in store S1 for member V1. */
public class CouponOrderJobsTest extends CouponJobs {
    String thirtyOff, twentyPercentOnP2, otherStore, thirtyOffCoupon, p2Coupon, otherStoreCoupon;

    /**
     * Each test starts with three types and a free coupon of each for V1, plus a coupon for V2
     * that V1's lists must never show.
     */
    @Before
    public void coupons() {
        // no product_array: good for every product
        thirtyOff = type("{name:'30 off',coupon_type:'1',coupon_value:'30',min_amount:'100',store_ids:['S1']}");
        // coupon_value 0.8 is the share that is paid, so P2's 100 becomes 80.
        twentyPercentOnP2 = type("{name:'20% on P2',coupon_type:'2',coupon_value:'0.8',product_count:'1',product_array:['P2'],store_ids:['S1']}");
        // This type is only for store S2, so it must not fit an order of S1.
        otherStore = type("{name:'S2 only',coupon_type:'1',coupon_value:'50',is_exclude_product:'Y',store_ids:['S2']}");
        thirtyOffCoupon = coupon(thirtyOff, "V1", "0");
        p2Coupon = coupon(twentyPercentOnP2, "V1", "0");
        otherStoreCoupon = coupon(otherStore, "V1", "0");
        // V2's coupon checks that lists and pricing stay with the order's member.
        coupon(thirtyOff, "V2", "0");
    }

    /**
     * Ids are joined with single spaces in list order, so a comparison also checks the order; an
     * empty list gives "".
     */
    private static String ids(JSONArray coupons) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < coupons.size(); i++) {
            ids.append(coupons.getJSONObject(i).getString("id")).append(' ');
        }
        return ids.toString().trim();
    }

    @Test
    public void memberSeesTheCouponsUsableOnTheOrderInItsStore() throws Exception {
        String orderId = order("0");
        JSONArray list = call("/coupon/queryCouponByOrderId", json("{order_id:'" + orderId + "'}")).getJSONObject("data").getJSONArray("list");
        // The S2 coupon and V2's coupon are absent, and the fixed-amount coupon comes before the
        // percentage one.
        assertEquals(thirtyOffCoupon + " " + p2Coupon, ids(list));
        // The percentage coupon lists only P2 as the product it applies to.
        assertEquals("[\"P2\"]", list.getJSONObject(1).getString("product_id_array"));

        // V1 splits the usable coupons by coupon_type: type 1 (fixed amount) into full_list and
        // type 2 (percentage) into discount_list.
        JSONObject lists = call("/coupon/queryCouponByOrderIdV1", json("{order_id:'" + orderId + "',vip_id:'V1'}")).getJSONObject("data");
        assertEquals(thirtyOffCoupon, ids(lists.getJSONArray("full_list")));
        assertEquals(p2Coupon, ids(lists.getJSONArray("discount_list")));

        // An order with pay_status 1 is refused here.
        assertEquals("订单信息有误", call("/coupon/queryCouponByOrderId", json("{order_id:'" + order("1") + "'}")).getString("msg"));
    }

    @Test
    public void calculationOrderPricesTheOrderWithItsCouponsAndCachesIt() throws Exception {
        String orderId = order("0");
        JSONObject one = call("/coupon/calculationOrder", json("{order_id:'" + orderId + "',coupon_id:'" + p2Coupon
                + "',coupon_type_id:'" + twentyPercentOnP2 + "',vip_id:'V1'}")).getJSONObject("data");
        // 300 minus 20% of P2's 100 is 280.
        assertEquals(280, one.getDoubleValue("order_amount_pay"), 0.001);
        assertEquals(20, one.getDoubleValue("discount_amount"), 0.001);
        // P1 is left as it was, P2 takes the 20
        assertEquals(200, one.getJSONArray("productList").getJSONObject(0).getDoubleValue("product_amount"), 0.001);
        assertEquals(80, one.getJSONArray("productList").getJSONObject(1).getDoubleValue("product_amount"), 0.001);

        // checkOrderCoupons answers with the 280 priced above.
        JSONObject checked = call("/coupon/checkOrderCoupons", json("{order_id:'" + orderId + "'}"));
        assertEquals("校验成功", checked.getString("msg"));
        assertEquals(280, checked.getJSONObject("data").getDoubleValue("order_amount_pay"), 0.001);
        // calculationBestOrderDis still gives the undiscounted 300.
        assertEquals(300, call("/coupon/calculationBestOrderDis", json("{order_id:'" + orderId + "'}"))
                .getJSONObject("data").getDoubleValue("order_amount_pay"), 0.001);

        // 30 off the 300, then 20% off P2's share of the 270 (90)
        JSONObject two = call("/coupon/calculationOrder", json("{order_id:'" + orderId + "',coupon_id:'" + thirtyOffCoupon + ","
                + p2Coupon + "',vip_id:'V1'}")).getJSONObject("data");
        // 270 - 18 = 252, and 30 + 18 = 48 off in all.
        assertEquals(252, two.getDoubleValue("order_amount_pay"), 0.001);
        assertEquals(48, two.getDoubleValue("discount_amount"), 0.001);
        // coupon_id_array keeps the ids in the order they were sent.
        assertEquals("[\"" + thirtyOffCoupon + "\",\"" + p2Coupon + "\"]", two.getString("coupon_id_array"));

        // 20% off P2 (20), then 30 off the whole 280 that is left
        JSONObject reversed = call("/coupon/calculationOrder", json("{order_id:'" + orderId + "',coupon_id:'" + p2Coupon + ","
                + thirtyOffCoupon + "',vip_id:'V1'}")).getJSONObject("data");
        // 300 - 20 = 280 and 280 - 30 = 250, so the same two coupons give 252 or 250 depending on
        // their order.
        assertEquals(250, reversed.getDoubleValue("order_amount_pay"), 0.001);
        assertEquals(50, reversed.getDoubleValue("discount_amount"), 0.001);
        // Both lines are still in the priced order.
        assertEquals(2, reversed.getJSONArray("productList").size());
    }

    @Test
    public void calculationOrderRefusesCouponsThatDoNotFit() throws Exception {
        String orderId = order("0");
        // min_amount 1000 is more than the 300 order, so this coupon is refused even when it is
        // sent second.
        String tooDear = coupon(type("{name:'min 1000',coupon_type:'1',coupon_value:'100',min_amount:'1000',is_exclude_product:'Y',"
                + "store_ids:['S1']}"), "V1", "0");
        JSONObject refused = call("/coupon/calculationOrder", json("{order_id:'" + orderId + "',coupon_id:'" + thirtyOffCoupon + ","
                + tooDear + "'}"));
        // The message names the refused coupon by its type's name.
        assertEquals("券min 1000,不满足条件", refused.getString("msg"));

        // Status 1 is a used coupon, so it is refused even on an order it would fit.
        String usedElsewhere = coupon(thirtyOff, "V1", "1");
        assertEquals("优惠券已被其它订单使用", call("/coupon/calculationOrder", json("{order_id:'" + orderId + "',coupon_id:'"
                + usedElsewhere + "',coupon_type_id:'" + thirtyOff + "'}")).getString("msg"));
        // The S2-only coupon on this S1 order gets the type-lookup message.
        assertEquals("查询券定义失败", call("/coupon/calculationOrder", json("{order_id:'" + orderId + "',coupon_id:'"
                + otherStoreCoupon + "',coupon_type_id:'" + otherStore + "'}")).getString("msg"));
    }

    @Test
    public void savedDiscountIsWrittenToTheOrderAndItsCouponIsUsedUntilCancelled() throws Exception {
        String orderId = order("0");
        assertEquals("SUCCESS", call("/coupon/saveOrderDiscount", json("{order_id:'" + orderId + "',coupon_id:'" + p2Coupon
                + "',vip_id:'V1'}")).getString("status"));
        DBObject order = find("def_order", orderId);
        assertEquals(280, ((Number) order.get("order_amount_pay")).doubleValue(), 0.001);
        assertEquals(20, ((Number) order.get("discount_amount")).doubleValue(), 0.001);
        assertEquals("[\"" + p2Coupon + "\"]", JSON.toJSONString(order.get("coupon_id_array")));
        assertEquals(80, ((Number) ((DBObject) ((List<?>) order.get("productList")).get(1)).get("product_amount")).doubleValue(), 0.001);
        // Status 1 marks the coupon as used; the free status is 0.
        assertEquals("1", find("def_coupon", p2Coupon).get("status"));
        // saved again with the same coupon: the coupon stays used
        call("/coupon/saveOrderDiscount", json("{order_id:'" + orderId + "',coupon_id:'" + p2Coupon + "',vip_id:'V1'}"));
        assertEquals("1", find("def_coupon", p2Coupon).get("status"));

        // A coupon held by an order cannot be given back by cancellation.
        assertEquals("优惠券已被订单使用，不能反销售", call("/coupon/cancellation", json("{coupon_id:'" + p2Coupon + "'}")).getString("msg"));
        // An empty coupon_id has its own message.
        assertEquals("优惠券不能为空", call("/coupon/cancellation", json("{coupon_id:''}")).getString("msg"));

        // This coupon is used but no order holds it, so cancellation frees it.
        String usedOffline = coupon(thirtyOff, "V1", "1");
        assertEquals("反核销成功", call("/coupon/cancellation", json("{coupon_id:'" + usedOffline + "'}")).getString("msg"));
        assertEquals("0", find("def_coupon", usedOffline).get("status"));
    }
}
