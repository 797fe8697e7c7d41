/*
 * Checks the admin jobs on coupon types and points-for-coupon offers. Each main test creates an
 * R4000 user through CouponJobs, runs add, edit, view, list and delete on one record in that
 * order, and checks the stored document after each step. Its companion test sends calls that a
 * rule forbids and compares the exact error message. A deleted coupon type is removed outright,
 * while a deleted points offer is only set to is_active 'N' and drops out of the list.
 */
package kr.soltadex.coupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.DBObject;
import org.bson.types.ObjectId;
import org.junit.Test;

/** Jobs 1 and 2: coupon types and points-for-coupon offers, kept by R4000 users only. */
public class CouponTypeJobsTest extends CouponJobs {

    @Test
    public void couponTypeIsAddedEditedViewedListedAndDeleted() throws Exception {
        String admin = user("R4000");
        // def_coupon_product maps table TB1 to P1, and adding a type with table_id TB1 but no
        // product_array must fill product_array from it. def_product supplies P1's name for the
        // view.
        store("def_coupon_product", "{table_id:'TB1',product_id:'P1'}");
        store("def_product", "{product_id:'P1',product_name:'Tea'}");

        // The new type's id comes back as data.message; it is both the _id and the coupon_type_id.
        String id = call("/coupon/addCouponType", json("{user_id:'" + admin + "',name:'10 off',coupon_type:'1',coupon_value:'10',"
                + "min_amount:'100',verify_way:'1',begin_date:'2026-01-01',end_date:'2099-12-31',use_type:'online',corp_code:'C1',"
                + "team_array:[],table_id:'TB1'}")).getJSONObject("data").getString("message");
        DBObject stored = find("def_coupon_type", id);
        assertEquals(id, stored.get("coupon_type_id"));
        assertEquals("[\"P1\"]", JSON.toJSONString(stored.get("product_array")));
        assertEquals(admin, stored.get("creator_id"));

        // Only coupon_value is asserted after this edit; the creator_id sent with it is not
        // checked here.
        JSONObject edited = call("/coupon/editCouponType", json("{user_id:'" + admin + "',id:'" + id + "',name:'20 off',coupon_value:'20',creator_id:'X'}"));
        assertEquals("修改成功", edited.getJSONObject("data").getString("message"));
        assertEquals("20", find("def_coupon_type", id).get("coupon_value"));

        // couponType returns the type as a JSON string in data.message, so it is parsed a second
        // time. Its products carry names joined from def_product.
        JSONObject viewed = json(call("/coupon/couponType", json("{id:'" + id + "'}")).getJSONObject("data").getString("message"));
        assertEquals("20 off", viewed.getString("name"));
        assertEquals("Tea", viewed.getJSONArray("products").getJSONObject(0).getString("product_name"));

        // page_num starts at 0. count comes back as the string '1', and creator_name is the
        // user_name of the creator's def_user.
        JSONObject page = call("/coupon/couponTypeList", json("{page_num:0,page_size:10}")).getJSONObject("data");
        assertEquals("1", page.getString("count"));
        assertEquals(id, page.getJSONArray("list").getJSONObject(0).getString("id"));
        assertEquals("Kim", page.getJSONArray("list").getJSONObject(0).getString("creator_name"));

        assertEquals("删除成功", call("/coupon/delCouponType", json("{user_id:'" + admin + "',id:'" + id + "'}"))
                .getJSONObject("data").getString("message"));
        // A type with no coupons issued is removed outright when deleted.
        assertNull(find("def_coupon_type", id));

        // a product that is gone from def_product is left out of the view
        String withGone = type("{name:'gone',product_array:['P1','P9']}");
        JSONObject viewedGone = json(call("/coupon/couponType", json("{id:'" + withGone + "'}")).getJSONObject("data").getString("message"));
        // Only P1 of ['P1','P9'] is in def_product, so the view holds one product.
        assertEquals(1, viewedGone.getJSONArray("products").size());
    }

    @Test
    public void couponTypeRulesRefuseWhatTheJobsMayNotDo() throws Exception {
        String admin = user("R4000");
        String typeId = type("{name:'sent'}");
        // One issued coupon of the type, even one still at status '0', is enough to block deleting
        // the type.
        coupon(typeId, "V1", "0");
        String noRight = "当前登陆账号没有权限访问";
        // A call with no user_id gets the same no-right message as the R1000 user on the next
        // line.
        assertEquals(noRight, call("/coupon/addCouponType", json("{name:'x'}")).getString("msg"));
        assertEquals(noRight, call("/coupon/editCouponType", json("{user_id:'" + user("R1000") + "',id:'" + typeId + "'}")).getString("msg"));
        assertEquals("券定义不存在", call("/coupon/editCouponType", json("{user_id:'" + admin + "',id:'nope'}")).getString("msg"));
        assertEquals("该券已经发出，不可删除", call("/coupon/delCouponType", json("{user_id:'" + admin + "',id:'" + typeId + "'}")).getString("msg"));
        assertEquals("券不存在", call("/coupon/couponType", json("{id:'nope'}")).getString("msg"));
    }

    @Test
    public void couponPointIsAddedEditedViewedListedAndDeleted() throws Exception {
        String admin = user("R4000");
        // The coupon_type_id 'CT1' names no stored type, yet the offer is added and starts with
        // is_active 'Y'.
        String id = call("/coupon/addCouponPoint", json("{user_id:'" + admin + "',corp_code:'C1',name:'100 points',point:'100',"
                + "coupon_type_id:'CT1'}")).getJSONObject("data").getString("message");
        assertEquals("Y", find("def_coupon_point", id).get("is_active"));

        // The edit also sends corp_code C2, yet the list for C1 below still finds the offer. So
        // corp_code stays as it was, while point becomes '200' and name is kept.
        call("/coupon/editCouponPoint", json("{user_id:'" + admin + "',id:'" + id + "',point:'200',corp_code:'C2'}"));
        // Unlike couponType, couponPoint returns data.message as a JSON object rather than a
        // string.
        JSONObject viewed = call("/coupon/couponPoint", json("{id:'" + id + "'}")).getJSONObject("data").getJSONObject("message");
        assertEquals("200", viewed.getString("point"));
        assertEquals("100 points", viewed.getString("name"));

        JSONObject list = call("/coupon/couponPointList", json("{corp_code:'C1'}")).getJSONObject("data");
        assertEquals(id, list.getJSONArray("message").getJSONObject(0).getString("id"));

        call("/coupon/delCouponPoint", json("{user_id:'" + admin + "',id:'" + id + "'}"));
        // Deleting only sets is_active to 'N'. The C1 list is then empty, so the list shows active
        // offers only.
        assertEquals("N", find("def_coupon_point", id).get("is_active"));
        assertEquals(0, call("/coupon/couponPointList", json("{corp_code:'C1'}")).getJSONObject("data").getJSONArray("message").size());
    }

    @Test
    public void couponPointRulesRefuseWhatTheJobsMayNotDo() throws Exception {
        String noRight = "当前登陆账号没有权限访问";
        // An R1000 user is refused here.
        assertEquals(noRight, call("/coupon/addCouponPoint", json("{user_id:'" + user("R1000") + "',name:'x'}")).getString("msg"));
        // A call with no user_id is refused with the same message.
        assertEquals(noRight, call("/coupon/delCouponPoint", json("{id:'x'}")).getString("msg"));
        // A well-formed id with no stored offer gets its own message.
        assertEquals("积分换券不存在", call("/coupon/editCouponPoint", json("{user_id:'" + user("R4000") + "',id:'"
                + new ObjectId() + "'}")).getString("msg"));
    }
}
