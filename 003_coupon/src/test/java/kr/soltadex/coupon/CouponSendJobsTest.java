/*
 * Exercises three sending endpoints: /coupon/sendCoupon (one type to one member),
 * /coupon/orderPaySuccessSendCoupon (coupons of the retail activities a paid order meets) and
 * /coupon/batchSendCoupon (several types to several members). Each test stores types through
 * CouponData.type, which makes them active with coupon_type_id equal to _id. It then posts a JSON
 * request through call and checks the answer's status, msg, code or success_count. Last, it counts
 * the def_coupon documents left behind by member or by type.
 */
package kr.soltadex.coupon;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import java.time.LocalDate;
import java.util.List;
import org.bson.types.ObjectId;
import org.junit.Test;

public class CouponSendJobsTest extends CouponData {

    /**
     * An online type with fixed validity: verify_way '1' plus explicit begin and end dates. Tests
     * that only need some sendable type build several types from it, which then differ only by id.
     */
    private static final String ONLINE = "{name:'5 off',coupon_type:'1',coupon_value:'5',use_type:'online',corp_code:'C1',"
            + "verify_way:'1',begin_date:'2026-01-01',end_date:'2099-12-31'}";

    /**
     * Every def_coupon document whose field equals the value, used to count what was sent per
     * member or per type.
     */
    private List<DBObject> coupons(String key, Object value) {
        return db("def_coupon").find(new BasicDBObject(key, value)).toArray();
    }

    @Test
    public void sendCouponsOfOneTypeToAMember() throws Exception {
        // verify_way '2' with verify_day 10 and is_today 'Y' makes validity relative to the
        // sending day: the asserts expect a coupon sent on day D to run from D to D+9, ten days
        // counting D itself.
        String typeId = type("{name:'10 days',coupon_type:'1',coupon_value:'5',use_type:'online',corp_code:'C1',"
                + "verify_way:'2',verify_day:10,is_today:'Y'}");
        JSONObject answer = call("/coupon/sendCoupon", json("{user_id:'u1',coupon_type_id:'" + typeId + "',vip_id:'v1',count:2}"));
        assertEquals("SUCCESS", answer.getString("status"));
        List<DBObject> sent = coupons("vip_id", "v1");
        // count 2 is expected to give two separate coupon documents, each free (status '0') and
        // carrying the type's corp_code.
        assertEquals(2, sent.size());
        assertEquals(typeId, sent.get(0).get("coupon_type_id"));
        assertEquals("0", sent.get(0).get("status"));
        assertEquals("C1", sent.get(0).get("corp_code"));
        assertEquals(LocalDate.now().toString(), sent.get(0).get("begin_date"));
        assertEquals(LocalDate.now().plusDays(9).toString(), sent.get(0).get("end_date"));
    }

    @Test
    public void sendCouponRefusesBadInput() throws Exception {
        String typeId = type(ONLINE);
        // Four refusals, each told apart by msg: no user_id, a count of 0, a coupon_type_id that
        // is not an ObjectId, and a well-formed id that no stored type has.
        assertEquals("请先登陆", call("/coupon/sendCoupon", json("{coupon_type_id:'" + typeId + "',vip_id:'v1',count:1}")).getString("msg"));
        assertEquals("请维护发券数量", call("/coupon/sendCoupon", json("{user_id:'u1',coupon_type_id:'" + typeId + "',vip_id:'v1',count:0}")).getString("msg"));
        assertEquals("券定义有误", call("/coupon/sendCoupon", json("{user_id:'u1',coupon_type_id:'bad',vip_id:'v1',count:1}")).getString("msg"));
        // This id is 24 hex characters, so it passes the format check that 'bad' fails and reaches
        // the lookup.
        assertEquals("未找到券定", call("/coupon/sendCoupon", json("{user_id:'u1',coupon_type_id:'5f0000000000000000000000',vip_id:'v1',count:1}")).getString("msg"));
        // None of the refused calls may leave a coupon behind.
        assertEquals(0, db("def_coupon").count());
    }

    @Test
    public void aPaidOrderGetsTheCouponsOfTheActivitiesItMeets() throws Exception {
        String perHundred = type(ONLINE);
        String forP1 = type(ONLINE);
        String forP2 = type(ONLINE);
        String order = store("def_order", "{pay_status:'1',creator_id:'u1',order_vip:{vip_id:'v1'},order_time:'2026-05-01 10:00:00',"
                + "order_amount_pay:250,order_num:4,productList:[{product_id:'p1',product_num:1,product_amount:50,corp_code:'C1'},"
                + "{product_id:'p2',product_num:3,product_amount:200,corp_code:'C1'}]}").toString();
        // Gives the stored order an order_id equal to its _id string; the request and the later
        // find by order_id both use that value.
        db("def_order").update(new BasicDBObject("_id", new ObjectId(order)),
                new BasicDBObject("$set", new BasicDBObject("order_id", order)));
        // Shared by all four activities: the retail send-coupon kind, status '1', and a window
        // that holds the order_time.
        String activity = "activity_type:'retailSendCoupon',activity_status:'1',start_time:'2026-01-01 00:00:00',end_time:'2026-12-31 23:59:59',";
        // every full 100 of the order: one coupon
        String amountActivity = store("def_activity_order", "{" + activity + "send_type:'1',order_amount:100,is_superposition:'Y',"
                + "coupon_type_array:[{id:'" + perHundred + "',count:1}]}").toString();
        // two pieces of p1 (the order has one), and every two pieces of p2 (it has three)
        store("def_activity_order", "{" + activity + "send_type:'2',is_exclude_product:'N',product_array:['p1'],product_count:2,"
                + "coupon_type_array:[{id:'" + forP1 + "',count:1}]}");
        store("def_activity_order", "{" + activity + "send_type:'2',is_exclude_product:'N',product_array:['p2'],product_count:2,"
                + "is_superposition:'Y',coupon_type_array:[{id:'" + forP2 + "',count:1}]}");
        // one of the shop only: nothing to send for it
        store("def_activity_order", "{" + activity + "send_type:'1',order_amount:100,coupon_type_array:[{id:'"
                + type("{name:'shop',coupon_type:'1',coupon_value:'5',use_type:'offline'}") + "',count:1}]}");

        // Only order_id is sent; the member (order_vip.vip_id), the paid amount and the product
        // lines are taken from the stored order.
        JSONObject answer = call("/coupon/orderPaySuccessSendCoupon", json("{order_id:'" + order + "'}"));
        assertEquals("发送成功", answer.getString("msg"));
        // 3 = 2 from perHundred (250 holds two full 100s) + 1 from forP2 (3 pieces of p2 hold one
        // full pair) + 0 from forP1 (1 piece of p1 against 2 needed) + 0 for the offline-only
        // type.
        assertEquals(3, answer.getJSONObject("data").getIntValue("success_count"));
        assertEquals(2, coupons("coupon_type_id", perHundred).size());
        assertEquals(0, coupons("coupon_type_id", forP1).size());
        assertEquals(1, coupons("coupon_type_id", forP2).size());
        DBObject sent = coupons("coupon_type_id", perHundred).get(0);
        assertEquals("v1", sent.get("vip_id"));
        // Each coupon sent for the order is expected to point back at the order, at the activity
        // that earned it and at the paysuccess channel.
        assertEquals(order, sent.get("order_id"));
        assertEquals(amountActivity, sent.get("activity_id"));
        assertEquals("paysuccess", sent.get("channel_code"));
        assertEquals("1", find("def_order", "order_id", order).get("is_need_send_coupon"));

        // A second call for the same order is refused with code -2.
        answer = call("/coupon/orderPaySuccessSendCoupon", json("{order_id:'" + order + "'}"));
        assertEquals("-2", answer.getString("code"));
        assertEquals("不能重复发券", answer.getString("msg"));
        // An order_id that matches no stored order gets its own message.
        assertEquals("订单信息有误", call("/coupon/orderPaySuccessSendCoupon", json("{order_id:'5f0000000000000000000000'}")).getString("msg"));
    }

    @Test
    public void sendSeveralTypesToABatchOfMembers() throws Exception {
        String online = type(ONLINE);
        String offline = type("{name:'shop',coupon_type:'1',coupon_value:'5',use_type:'offline',verify_way:'1',"
                + "begin_date:'2026-01-01',end_date:'2099-12-31'}");
        // send_info carries the sender, the member list, the channel and remarks; the offline type
        // is named by ct_id instead of id, and the asserts expect both keys to be read.
        JSONObject answer = call("/coupon/batchSendCoupon", json("{send_info:{user_id:'u1',vip_array:['v1','v2'],"
                + "channel_code:'initiative',remarks:'gift'},coupon_type_array:[{id:'" + online + "',count:2},{ct_id:'" + offline + "',count:1}]}"));
        assertEquals("SUCCESS", answer.getString("status"));
        // 4 = 2 members × 2 online coupons; the offline type adds none (checked below), so each
        // member holds exactly 2.
        assertEquals(4, answer.getJSONObject("data").getIntValue("success_count"));
        assertEquals(2, coupons("vip_id", "v1").size());
        assertEquals(2, coupons("vip_id", "v2").size());
        assertEquals("initiative", coupons("vip_id", "v2").get(0).get("channel_code"));
        assertEquals(0, coupons("coupon_type_id", offline).size());
    }

    @Test
    public void batchSendRefusesMissingInputAndLogsWhatItCannotSend() throws Exception {
        String online = type(ONLINE);
        // With no coupon_type_array the call is refused at once.
        assertEquals("券类型不能为空", call("/coupon/batchSendCoupon", json("{send_info:{user_id:'u1',vip_array:['v1']}}")).getString("msg"));
        // An unknown type id fails the type lookup and is refused with its own message.
        assertEquals("查询券类型失败", call("/coupon/batchSendCoupon", json("{send_info:{user_id:'u1',vip_array:['v1']},"
                + "coupon_type_array:[{id:'nope',count:1}]}")).getString("msg"));
        // Here send_info has no channel_code. The call is not refused outright: it answers with
        // success_count 0, stores no coupon, and logs the reason to log_err_sendcoupon.
        JSONObject answer = call("/coupon/batchSendCoupon", json("{send_info:{user_id:'u1',vip_array:['v1']},"
                + "coupon_type_array:[{id:'" + online + "',count:1}]}"));
        assertEquals(0, answer.getJSONObject("data").getIntValue("success_count"));
        assertEquals(0, db("def_coupon").count());
        assertEquals("发券来源不能为空", db("log_err_sendcoupon").findOne().get("err_message"));
    }
}
