/*
 * Drives the coupon-sending endpoints through the call helper and then checks def_coupon and
 * def_order directly, using the CouponJobs fixtures. Each test builds its own types, orders and
 * activities, posts a JSON body, and asserts the answer's status, msg or data.success_count. It
 * also counts the coupon documents that match the expected fields. The session test shows that
 * openCardSendCoupon takes its creator and its corp from a sign-in made earlier in the same
 * MockHttpSession, not from the request body.
 */
package kr.soltadex.coupon;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import org.bson.types.ObjectId;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

/** Jobs 3, 4, 5, 10 and 12: sending coupons. */
public class CouponSendJobsTest extends CouponJobs {

    @Test
    public void sendCouponStoresTheCountOfOneTypeForTheMember() throws Exception {
        String typeId = type("{name:'10 off',coupon_type:'1',coupon_value:'10'}");
        // count is sent as the string '2' and still yields two coupons. Each coupon copies the
        // type's validity dates, takes user_id as creator_id and starts at status '0'.
        JSONObject answer = call("/coupon/sendCoupon", json("{user_id:'U1',coupon_type_id:'" + typeId + "',vip_id:'V1',count:'2',remarks:'gift'}"));
        assertEquals("SUCCESS", answer.getString("status"));
        assertEquals(2, count("def_coupon", "{coupon_type_id:'" + typeId + "',vip_id:'V1',status:'0',is_active:'Y',"
                + "begin_date:'2026-01-01',end_date:'2099-12-31',creator_id:'U1'}"));

        // A type whose use_type is 'common' is accepted, as well as the fixture's default
        // 'online'.
        String commonId = type("{name:'5 off anywhere',coupon_type:'1',coupon_value:'5',use_type:'common'}");
        assertEquals("SUCCESS", call("/coupon/sendCoupon", json("{user_id:'U1',coupon_type_id:'" + commonId + "',vip_id:'V1',count:'1'}"))
                .getString("status"));
        assertEquals(1, count("def_coupon", "{coupon_type_id:'" + commonId + "',vip_id:'V1',status:'0'}"));
    }

    @Test
    public void sendCouponNeedsAUserAKnownTypeAndACount() throws Exception {
        String typeId = type("{name:'10 off'}");
        // Each of these calls breaks a single rule: no user_id, an id that is not an ObjectId, a
        // well-formed id with no stored type, or a count of zero. The error text is compared
        // exactly.
        assertEquals("请先登陆", call("/coupon/sendCoupon", json("{coupon_type_id:'" + typeId + "',vip_id:'V1',count:1}")).getString("msg"));
        assertEquals("券定义有误", call("/coupon/sendCoupon", json("{user_id:'U1',coupon_type_id:'x',vip_id:'V1',count:1}")).getString("msg"));
        assertEquals("未找到券定", call("/coupon/sendCoupon", json("{user_id:'U1',coupon_type_id:'" + new ObjectId()
                + "',vip_id:'V1',count:1}")).getString("msg"));
        assertEquals("请维护发券数量", call("/coupon/sendCoupon", json("{user_id:'U1',coupon_type_id:'" + typeId + "',vip_id:'V1',count:0}")).getString("msg"));
        // None of the refused calls may leave a coupon behind.
        assertEquals(0, db("def_coupon").count());
    }

    @Test
    public void paidOrderGetsTheCouponsOfItsActivitiesOnce() throws Exception {
        String typeId = type("{name:'5 off',coupon_type:'1',coupon_value:'5'}");
        // pay_status '1' lets the order through; the same fixture with '0' is refused at the end
        // of the test.
        String orderId = order("1");
        // 100 of P1 gives one coupon, again and again: P1 makes 200 of the order's 300
        String activityId = store("def_activity", "{activity_type:'retailSendCoupon',activity_status:'1',send_type:'1',order_amount:100,"
                + "is_superposition:'Y',pay_type:'1',start_time:'2026-01-01 00:00:00',end_time:'2099-12-31 00:00:00',max_count:0,"
                + "product_array:['P1'],coupon_type_array:[{ct_id:'" + typeId + "',count:1}]}").toString();

        JSONObject answer = call("/coupon/orderPaySuccessSendCoupon", json("{order_id:'" + orderId + "',vip_id:'V1'}"));
        assertEquals("发送成功", answer.getString("msg"));
        // success_count counts coupons, not activities: two whole steps of 100 in P1's 200, times
        // count 1 in coupon_type_array.
        assertEquals(2, answer.getJSONObject("data").getIntValue("success_count"));
        assertEquals(2, count("def_coupon", "{coupon_type_id:'" + typeId + "',vip_id:'V1',order_id:'" + orderId + "',activity_id:'"
                + activityId + "',channel_code:'paysuccess'}"));
        // The order is flagged is_need_send_coupon '1' once its coupons go out, and the repeat
        // call below is then refused.
        assertEquals("1", find("def_order", orderId).get("is_need_send_coupon"));

        // The repeat carries only order_id and is answered with code '-2' and a message of its
        // own.
        JSONObject again = call("/coupon/orderPaySuccessSendCoupon", json("{order_id:'" + orderId + "'}"));
        assertEquals("-2", again.getString("code"));
        assertEquals("不能重复发券", again.getString("msg"));
        // An unpaid order, pay_status '0', gets a different message than a repeat does.
        assertEquals("订单信息有误", call("/coupon/orderPaySuccessSendCoupon", json("{order_id:'" + order("0") + "'}")).getString("msg"));
    }

    @Test
    public void batchSendCouponSendsEachTypeToEachMember() throws Exception {
        String tenOff = type("{name:'10 off',coupon_type:'1',coupon_value:'10'}");
        String tenPercent = type("{name:'10%',coupon_type:'2',coupon_value:'0.9'}");
        JSONObject answer = call("/coupon/batchSendCoupon", json("{send_info:{user_id:'U1',vip_array:['V1','V2'],channel_code:'initiative',"
                + "remarks:'gift'},coupon_type_array:[{id:'" + tenOff + "',count:2},{id:'" + tenPercent + "',count:1}]}"));
        // Two members times (2 + 1) coupons gives six in success_count and six stored documents,
        // each tagged with the batch's channel_code.
        assertEquals(6, answer.getJSONObject("data").getIntValue("success_count"));
        assertEquals(2, count("def_coupon", "{coupon_type_id:'" + tenOff + "',vip_id:'V2',channel_code:'initiative'}"));
        assertEquals(1, count("def_coupon", "{coupon_type_id:'" + tenPercent + "',vip_id:'V1'}"));
        assertEquals(6, db("def_coupon").count());

        // Without send_info the batch is refused, even with a valid type list.
        assertEquals("发券信息不能为空", call("/coupon/batchSendCoupon", json("{coupon_type_array:[{id:'" + tenOff + "',count:1}]}")).getString("msg"));
        // An empty coupon_type_array is refused before any type is looked up.
        assertEquals("券类型不能为空", call("/coupon/batchSendCoupon", json("{send_info:{user_id:'U1'},coupon_type_array:[]}")).getString("msg"));
        // An id that matches no type stops the batch with a lookup error.
        assertEquals("查询券类型失败", call("/coupon/batchSendCoupon", json("{send_info:{user_id:'U1'},coupon_type_array:[{id:'nope',count:1}]}"))
                .getString("msg"));
    }

    @Test
    public void batchSendCouponToErpPregeneratesFreeCouponsOfTheType() throws Exception {
        // The type's own dates replace the fixture defaults, and each pregenerated coupon copies
        // them.
        String typeId = type("{name:'10 off',begin_date:'2026-02-01',end_date:'2026-02-28'}");
        // ticket_count sets how many coupons are made; no member is named in the request.
        JSONObject answer = call("/coupon/batchSendCouponToErp", json("{ticket_count:3,batch_no:'B1',user_id:'U1',corp_code:'C1',"
                + "coupon_type_id:'" + typeId + "'}"));
        assertEquals("预生成成功", answer.getString("msg"));
        assertEquals(3, count("def_coupon", "{coupon_type_id:'" + typeId + "',channel_code:'toErp',status:'0',is_active:'Y',"
                + "begin_date:'2026-02-01',end_date:'2026-02-28',corp_code:'C1',creator_id:'U1'}"));
        // each carries its batch code: batch_no, "-", its number in base 36
        assertEquals(1, count("def_coupon", "{coupon_type_id:'" + typeId + "',remarks:'B1-2'}"));
    }

    @Test
    public void openCardSendCouponSendsTheCorpsOpeningCardCouponsForTheSignedInUser() throws Exception {
        String typeId = type("{name:'welcome'}");
        // Two opening-card activities offer the same type: two coupons for corp C1 and five for
        // C2. The expected total of 2, not 7, shows that only the activity of the signed-in user's
        // corp is used.
        store("def_activity", "{activity_type:'openCardSendCoupon',activity_status:'1',corp_code:'C1',coupon_type_array:[{ct_id:'"
                + typeId + "',count:2}]}");
        store("def_activity", "{activity_type:'openCardSendCoupon',activity_status:'1',corp_code:'C2',coupon_type_array:[{ct_id:'"
                + typeId + "',count:5}]}");
        // The user fixture belongs to corp C1 and has role R1000, so no admin role is needed for
        // this job.
        String userId = user("R1000");
        MockHttpSession session = new MockHttpSession();
        // The same MockHttpSession goes to both calls, so the coupon call can read the sign-in it
        // records; the coupon body names only the member.
        call("/signIn", json("{user_id:'" + userId + "'}"), session);

        JSONObject answer = call("/coupon/openCardSendCoupon", json("{vip_id:'V9'}"), session);
        assertEquals(2, answer.getJSONObject("data").getIntValue("success_count"));
        // creator_id must be the signed-in user's id and channel_code must be 'activity', though
        // neither is in the request body.
        assertEquals(2, count("def_coupon", "{coupon_type_id:'" + typeId + "',vip_id:'V9',channel_code:'activity',creator_id:'" + userId + "'}"));
    }
}
