package kr.soltadex.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import java.util.List;
import org.bson.types.ObjectId;
import org.junit.Before;
import org.junit.Test;

/** An unpaid order of v1: p1 100 + p2 2x50 (discountable) + p3 30 at a fixed price; v1's tier gives 0.9. */
public class OrderDiscountJobsTest extends CouponData {

    private String order;
    private String user;
    private String amount20;
    private String amount500;
    private String voucher;
    private String rate;
    private String full;

    /**
     * order_id holds the _id text, since the order is looked up by order_id.
     */
    @Before
    public void storeOrder() {
        user = store("def_user", "{store_id:'M01',corp_code:'C1'}").toString();
        ObjectId id = new ObjectId();
        order = id.toString();
        // 100 + 2x50 + 30 = 230; only p1 and p2 (200) are discountable, since p3 is fix_price.
        BasicDBObject stored = new BasicDBObject(json("{order_no:'NO1',pay_status:'0',user_id:'" + user + "',order_vip:{vip_id:'v1'},"
                + "order_time:'2026-05-01 10:00:00',order_amount:230,order_freight:0,order_amount_pay:230,order_num:4,productList:["
                + "{product_id:'p1',sku_id:'s1',product_name:'Tea',brand:'leysen',product_price:100,product_num:1,product_amount:100},"
                + "{product_id:'p2',sku_id:'s2',product_name:'Cup',product_price:50,product_num:2,product_amount:100},"
                + "{product_id:'p3',sku_id:'s3',product_name:'Gift',product_price:30,product_num:1,product_amount:30}]}"));
        stored.put("_id", id);
        stored.put("order_id", order);
        db("def_order").insert(stored);
        store("def_product", "{product_id:'p1'}");
        store("def_product", "{product_id:'p2',can_mini_show:'Y'}");
        store("def_product", "{product_id:'p3',fix_price:'Y'}");
        store("def_vip", "{vip_id:'v1',tier_id:'gold'}");
        store("def_vip_tier", "{tier_id:'gold',discount:'0.9'}");
        // c1 50 and c2 500 belong to v1; c3 belongs to v2 and must never be offered for this
        // order.
        store("def_money_card", "{vip_id:'v1',card_no:'c1',left_amount:50}");
        store("def_money_card", "{vip_id:'v1',card_no:'c2',left_amount:500}");
        store("def_money_card", "{vip_id:'v2',card_no:'c3',left_amount:900}");
        // Six coupons of v1: amount20 and amount500 are plain coupons, voucher and monthly
        // vouchers, rate and full discounts.
        amount20 = coupon(type("{name:'20 off',coupon_type:'1',coupon_value:'20',min_amount:'100',use_type:'online'}"), "v1");
        amount500 = coupon(type("{name:'50 off 500',coupon_type:'1',coupon_value:'50',min_amount:'500',use_type:'offline'}"), "v1");
        voucher = coupon(type("{name:'points 10',coupon_type:'4',voucher_type:'积分兑券',coupon_value:'10',min_amount:'0',use_type:'offline'}"), "v1");
        // Same shape as voucher, but with the other voucher_type.
        coupon(type("{name:'monthly',coupon_type:'4',voucher_type:'消费券',coupon_value:'30',min_amount:'0',use_type:'offline'}"), "v1");
        rate = coupon(type("{name:'80%',coupon_type:'2',coupon_value:'0.8',use_type:'online'}"), "v1");
        full = coupon(type("{name:'15 per 100',coupon_type:'3',coupon_value:'15',min_amount:'100',use_type:'offline'}"), "v1");
    }

    /**
     * data is pasted inside the JSON after order_id, so it must start with a comma.
     */
    private JSONArray list(String path, String data) throws Exception {
        return call(path, json("{order_id:'" + order + "'" + data + "}")).getJSONObject("data").getJSONArray("list");
    }

    /**
     * Always sends type 1; without it calculationOrder prices only the given coupon_id.
     */
    private JSONObject calculate(String data) throws Exception {
        return call("/coupon/calculationOrder", json("{order_id:'" + order + "',type:'1'" + data + "}"));
    }

    /**
     * One list entry as JSON text, to send back as the chosen card, voucher, coupon or discount.
     */
    private String item(String path, int index) throws Exception {
        return list(path, "").getJSONObject(index).toJSONString();
    }

    private double leftAmount(String card) {
        return ((Number) find("def_money_card", "card_no", card).get("left_amount")).doubleValue();
    }

    @Test
    public void moneyCardsOfTheMemberByBalance() throws Exception {
        JSONArray cards = list("/coupon/queryMoneyCardByOrderId", "");
        // c3 of v2 is left out; highest balance first, with upper-case keys.
        assertEquals(2, cards.size());
        assertEquals("c2", cards.getJSONObject(0).getString("CARD_NO"));
        assertEquals(50, cards.getJSONObject(1).getDoubleValue("LEFT_AMOUNT"), 0);

        // Changing every user's store_id away from M01 empties the list.
        db("def_user").update(new BasicDBObject(), new BasicDBObject("$set", new BasicDBObject("store_id", "S01")));
        assertEquals(0, list("/coupon/queryMoneyCardByOrderId", "").size());
        assertEquals("订单信息有误", call("/coupon/queryMoneyCardByOrderId", json("{order_id:'nope'}")).getString("msg"));
    }

    @Test
    public void vouchersOfTheMember() throws Exception {
        JSONArray vouchers = list("/coupon/queryVoucherByOrderId", "");
        // Only 'points 10'; 'monthly', of the other voucher_type, is not listed.
        assertEquals(1, vouchers.size());
        assertEquals(voucher, vouchers.getJSONObject(0).getString("coupon_no"));
        assertEquals(true, vouchers.getJSONObject(0).getBoolean("can_use"));
    }

    @Test
    public void couponsUsableOnTheDiscountableProducts() throws Exception {
        JSONObject answer = call("/coupon/queryCouponByOrderId", json("{order_id:'" + order + "'}")).getJSONObject("data");
        // p1 100 + p2 100; p3 is left out.
        assertEquals(200, answer.getDoubleValue("canDisProductAmount"), 0);
        JSONArray coupons = answer.getJSONArray("list");
        // Percent and full-reduction types are not listed here.
        assertEquals(2, coupons.size());
        assertEquals(amount20, coupons.getJSONObject(0).getString("coupon_id"));
        assertEquals(true, coupons.getJSONObject(0).getBoolean("can_use"));
        assertEquals(amount500, coupons.getJSONObject(1).getString("coupon_id"));
        // min_amount 500 exceeds the 200, so it is listed but cannot be used.
        assertEquals(false, coupons.getJSONObject(1).getBoolean("can_use"));

        answer = call("/coupon/queryCouponByOrderId", json("{order_id:'" + order + "',vouchers:[" + item("/coupon/queryVoucherByOrderId", 0) + "]}"));
        // 200 minus the voucher's 10.
        assertEquals(190, answer.getJSONObject("data").getDoubleValue("canDisProductAmount"), 0);
    }

    @Test
    public void tierAndCouponDiscountsOfTheOrder() throws Exception {
        JSONArray discounts = list("/coupon/queryDiscountByOrderId", "");
        // Tier first, then the full reduction, then the percent coupon.
        assertEquals(3, discounts.size());
        assertEquals("vipGradeDiscount", discounts.getJSONObject(0).getString("coupon_id"));
        assertEquals(0.9, discounts.getJSONObject(0).getDoubleValue("coupon_value"), 0);
        assertEquals(full, discounts.getJSONObject(1).getString("coupon_id"));
        assertEquals(true, discounts.getJSONObject(1).getBoolean("can_use"));
        assertEquals(rate, discounts.getJSONObject(2).getString("coupon_id"));

        // another brand's line, though not the last, leaves only the tier discount
        db("def_order").update(new BasicDBObject("order_id", order), new BasicDBObject("$set", new BasicDBObject("productList.0.brand", "other")));
        assertEquals(1, list("/coupon/queryDiscountByOrderId", "").size());
    }

    @Test
    public void percentAndFullReductionCouponsCountAsTheDiscount() throws Exception {
        // 15 off per full 100 of the discountable 200: each line's share is a discount, not a coupon
        JSONObject priced = calculate(",discount:" + item("/coupon/queryDiscountByOrderId", 1)).getJSONObject("data");
        // 230 - 2 x 15 = 200.
        assertEquals(200, priced.getDoubleValue("order_amount_pay"), 0.001);
        JSONObject p1 = priced.getJSONArray("canDisProductList").getJSONObject(0);
        assertEquals(15, p1.getDoubleValue("vip_discount_amount"), 0.001);
        assertNull(p1.get("discount_amount"));
        // 80% chosen as the coupon: 40 off, recorded
        priced = calculate(",coupon:" + item("/coupon/queryDiscountByOrderId", 2)).getJSONObject("data");
        // 20% of the discountable 200 is 40: 230 - 40 = 190; it is recorded under
        // vip_discount_amount and discount.
        assertEquals(190, priced.getDoubleValue("order_amount_pay"), 0.001);
        assertEquals(40, priced.getDoubleValue("vip_discount_amount"), 0.001);
        assertEquals(rate, priced.getJSONObject("discount_details").getJSONObject("discount").getString("coupon_id"));
    }

    @Test
    public void priceTheOrderWithCardVoucherCouponAndTierDiscount() throws Exception {
        JSONObject priced = calculate(",mcards:[{card_no:'c1',use_amount:50}],vouchers:[" + item("/coupon/queryVoucherByOrderId", 0)
                + "],coupon:" + item("/coupon/queryCouponByOrderId", 0) + ",discount:" + item("/coupon/queryDiscountByOrderId", 0))
                .getJSONObject("data");
        // 230 - card 50 - voucher 10 - coupon 20 - 10% of the remaining 120
        assertEquals(138, priced.getDoubleValue("order_amount_pay"), 0.001);
        assertEquals(50, priced.getDoubleValue("mcard_discount_amount"), 0.001);
        assertEquals(10, priced.getDoubleValue("voucher_discount_amount"), 0.001);
        assertEquals(20, priced.getDoubleValue("discount_amount"), 0.001);
        assertEquals(12, priced.getDoubleValue("vip_discount_amount"), 0.001);
        JSONObject p1 = priced.getJSONArray("canDisProductList").getJSONObject(0);
        // p1 100 takes half of each step: card 25, voucher 5, coupon 10, tier 6, leaving 54.
        assertEquals(54, p1.getDoubleValue("product_amount"), 0.001);
        assertEquals(amount20, priced.getJSONObject("discount_details").getJSONObject("coupon").getString("coupon_id"));

        // a voucher type added through addCouponType, worth 20: after a card of 190 only 10 of the discountable 200 is left
        String points20Type = call("/coupon/addCouponType", json("{user_id:'" + user + "',name:'points 20',coupon_type:'4',voucher_type:'积分兑券',"
                + "coupon_value:'20',min_amount:'0',verify_way:'1',begin_date:'2020-01-01',end_date:'2099-12-31',use_type:'offline',corp_code:'C1'}"))
                .getJSONObject("data").getString("message");
        String points20 = coupon(points20Type, "v1");
        String voucher20 = item("/coupon/queryVoucherByOrderId", 0);
        assertEquals(points20, json(voucher20).getString("coupon_no"));
        JSONObject capped = calculate(",mcards:[{card_no:'c2',use_amount:190}],vouchers:[" + voucher20 + "]").getJSONObject("data");
        assertEquals(10, capped.getDoubleValue("voucher_discount_amount"), 0.001);
        // 230 - 190 - 10 = 30.
        assertEquals(30, capped.getDoubleValue("order_amount_pay"), 0.001);
        // after a card of 50 the lines cost 75 and 75, so each takes 10 of the voucher
        JSONObject shared = calculate(",mcards:[{card_no:'c1',use_amount:50}],vouchers:[" + voucher20 + "]").getJSONObject("data");
        // 230 - 50 - 20 = 160.
        assertEquals(160, shared.getDoubleValue("order_amount_pay"), 0.001);
        assertEquals(10, shared.getJSONArray("canDisProductList").getJSONObject(0).getDoubleValue("voucher_discount_amount"), 0.001);
        assertEquals(10, shared.getJSONArray("canDisProductList").getJSONObject(1).getDoubleValue("voucher_discount_amount"), 0.001);

        // without type: the chosen coupon alone
        JSONObject plain = call("/coupon/calculationOrder", json("{order_id:'" + order + "',coupon_id:'" + amount20 + "'}")).getJSONObject("data");
        // 230 - 20 = 210.
        assertEquals(210, plain.getDoubleValue("order_amount_pay"), 0);
        assertEquals(200, plain.getDoubleValue("canDisProductAmount"), 0);
        assertEquals("订单信息有误", call("/coupon/calculationOrder", json("{order_id:'nope',type:'1'}")).getString("msg"));

        // a line already priced at 50 takes a card share of its 50, not of price x quantity
        db("def_order").update(new BasicDBObject("order_id", order), new BasicDBObject("$set", new BasicDBObject("productList.0.product_amount", 50)));
        // The card's 150 splits 50:100 by the line amounts and clears both lines.
        JSONArray lines = calculate(",mcards:[{card_no:'c2',use_amount:150}]").getJSONObject("data").getJSONArray("canDisProductList");
        assertEquals(0, lines.getJSONObject(0).getDoubleValue("product_amount"), 0.001);
        assertEquals(0, lines.getJSONObject(1).getDoubleValue("product_amount"), 0.001);
    }

    @Test
    public void saveThePricedOrderAndUseItsCoupons() throws Exception {
        // Nothing has been chosen yet, so there is nothing to save.
        assertEquals("订单未使用优惠", call("/coupon/saveOrderDiscountV2", json("{order_id:'" + order + "'}")).getString("msg"));
        // The result of this calculate is kept on the order; the next call saves it.
        calculate(",mcards:[{card_no:'c1',use_amount:50}],vouchers:[" + item("/coupon/queryVoucherByOrderId", 0)
                + "],coupon:" + item("/coupon/queryCouponByOrderId", 0) + ",discount:" + item("/coupon/queryDiscountByOrderId", 0));
        assertEquals("核销成功", call("/coupon/saveOrderDiscountV2", json("{order_id:'" + order + "'}")).getString("msg"));

        DBObject saved = find("def_order", "order_id", order);
        assertEquals(138, ((Number) saved.get("order_amount_pay")).doubleValue(), 0.001);
        assertEquals(12, ((Number) saved.get("vip_discount_amount")).doubleValue(), 0.001);
        List<?> products = (List<?>) saved.get("productList");
        DBObject p1 = (DBObject) products.get(0);
        assertEquals(54, ((Number) p1.get("product_amount")).doubleValue(), 0.001);
        // p1's half of card 50, voucher 10, coupon 20 and tier 12.
        assertEquals(25, ((Number) p1.get("mcard_discount_amount")).doubleValue(), 0.001);
        assertEquals(5, ((Number) p1.get("voucher_discount_amount")).doubleValue(), 0.001);
        assertEquals(10, ((Number) p1.get("discount_amount")).doubleValue(), 0.001);
        assertEquals(6, ((Number) p1.get("vip_discount_amount")).doubleValue(), 0.001);
        // p3, at a fixed price, is untouched.
        assertEquals(30, ((Number) ((DBObject) products.get(2)).get("product_amount")).doubleValue(), 0);
        assertEquals(1, ((List<?>) ((DBObject) saved.get("discount_details")).get("mcards")).size());

        assertEquals("2", byId("def_coupon", amount20).get("status"));
        assertEquals("NO1", byId("def_coupon", amount20).get("order_no"));
        assertEquals("2", byId("def_coupon", voucher).get("status"));
        // rate was not chosen, so it stays unused.
        assertEquals("0", byId("def_coupon", rate).get("status"));
    }

    @Test
    public void reverseACouponsUseUnlessAnOrderHoldsIt() throws Exception {
        // upsert false, multi true: every coupon is marked used.
        db("def_coupon").update(new BasicDBObject(), new BasicDBObject("$set",
                new BasicDBObject("status", "2").append("use_datetime", "2026-05-01 10:00:00")), false, true);
        JSONObject answer = call("/coupon/cancellation", json("{coupon_id:'" + rate + "'}"));
        assertEquals("反核销成功", answer.getString("msg"));
        assertEquals("0", byId("def_coupon", rate).get("status"));
        assertNull(byId("def_coupon", rate).get("use_datetime"));

        // An order listing the coupon in coupon_id_array blocks the reversal.
        db("def_order").update(new BasicDBObject("order_id", order), new BasicDBObject("$set",
                new BasicDBObject("coupon_id_array", new String[]{amount20})));
        assertEquals("优惠券已被订单使用，不能反销售", call("/coupon/cancellation", json("{coupon_id:'" + amount20 + "'}")).getString("msg"));
        assertEquals("2", byId("def_coupon", amount20).get("status"));
        assertEquals("优惠券不能为空", call("/coupon/cancellation", json("{coupon_id:''}")).getString("msg"));
    }

    @Test
    public void checkTheChosenCardsAndCouponsAndPayWithTheCards() throws Exception {
        // Card 30 and coupon 20: 230 - 50 = 180.
        calculate(",mcards:[{card_no:'c1',use_amount:30}],coupon:" + item("/coupon/queryCouponByOrderId", 0));
        JSONObject answer = call("/coupon/checkOrderCoupons", json("{order_id:'" + order + "',type:'pay'}"));
        assertEquals("校验成功", answer.getString("msg"));
        assertEquals(180, answer.getJSONObject("data").getDoubleValue("order_amount_pay"), 0.001);
        // Paying takes 30 from c1's 50.
        assertEquals(20, leftAmount("c1"), 0.001);
        DBObject mcard = (DBObject) ((List<?>) ((DBObject) find("def_order", "order_id", order).get("discount_details")).get("mcards")).get(0);
        assertEquals("c1", mcard.get("card_no"));
    }

    @Test
    public void checkRefusesOverdrawnOrUnknownCardsAndStaleCoupons() throws Exception {
        String check = "/coupon/checkOrderCoupons";
        String data = "{order_id:'" + order + "',type:'pay'}";
        calculate(",mcards:[{card_no:'c1',use_amount:60}]");
        // 60 exceeds c1's 50; the balance is left as it was.
        assertEquals("储值卡c1余额不足，请重新选择后支付", call(check, json(data)).getString("msg"));
        assertEquals(50, leftAmount("c1"), 0);
        calculate(",mcards:[{card_no:'c3',use_amount:10}]");
        // c3 belongs to v2.
        assertEquals("储值卡c3已失效，请重新选择后支付", call(check, json(data)).getString("msg"));

        calculate(",vouchers:[" + item("/coupon/queryVoucherByOrderId", 0) + "]");
        // The voucher expires after it was chosen.
        db("def_coupon").update(new BasicDBObject("_id", new ObjectId(voucher)),
                new BasicDBObject("$set", new BasicDBObject("end_date", "2020-12-31")));
        assertEquals("优惠券points 10已失效，请重新选择后支付", call(check, json(data)).getString("msg"));

        calculate(",mcards:[{card_no:'c1',use_amount:30}],coupon:" + item("/coupon/queryCouponByOrderId", 0));
        // The coupon is marked used after it was chosen; the refusal takes nothing from c1.
        db("def_coupon").update(new BasicDBObject("_id", new ObjectId(amount20)),
                new BasicDBObject("$set", new BasicDBObject("status", "2")));
        assertEquals("优惠券20 off已被使用，请重新选择后支付", call(check, json(data)).getString("msg"));
        assertEquals(50, leftAmount("c1"), 0);
    }

    @Test
    public void theBestDiscountOfTheOrder() throws Exception {
        // No card is chosen; 230 - 10 - 20 - 17 = 183.
        JSONObject best = call("/coupon/calculationBestOrderDis", json("{order_id:'" + order + "'}")).getJSONObject("data");
        // voucher 10, then the 20 coupon, then the tier's 10% of the remaining 170
        assertEquals(183, best.getDoubleValue("order_amount_pay"), 0.001);
        JSONObject details = best.getJSONObject("discount_details");
        assertEquals(voucher, details.getJSONArray("vouchers").getJSONObject(0).getString("coupon_no"));
        assertEquals(amount20, details.getJSONObject("coupon").getString("coupon_id"));
        assertEquals("vipGradeDiscount", details.getJSONObject("discount").getString("coupon_id"));
    }

    @Test
    public void giveBackTheCardPaymentOfAnOrder() throws Exception {
        String refund = "/coupon/refundOrderMCards";
        // An empty mcards succeeds and changes nothing.
        assertEquals("退还成功", call(refund, json("{order_id:'" + order + "',mcards:[]}")).getString("msg"));
        assertEquals(50, leftAmount("c1"), 0);
        db("def_order").update(new BasicDBObject("order_id", order), new BasicDBObject("$set",
                new BasicDBObject("discount_details", new BasicDBObject("mcards", json("{a:[{card_no:'c1',use_amount:30}]}").getJSONArray("a")))));
        assertEquals("退还成功", call(refund, json("{order_id:'" + order + "',mcards:[{card_no:'c1',use_amount:30}]}")).getString("msg"));
        // 50 + 30 = 80, and the order's card list is emptied.
        assertEquals(80, leftAmount("c1"), 0.001);
        assertEquals(0, ((List<?>) ((DBObject) find("def_order", "order_id", order).get("discount_details")).get("mcards")).size());
    }
}
