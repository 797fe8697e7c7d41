/*
 * Walks one coupon type through the add, edit, view and delete endpoints, then checks that an
 * unknown id can be neither edited nor viewed. The id returned by add is used in every later call.
 * Stored documents are read back by _id from def_coupon_type and def_coupon.
 */
package kr.soltadex.coupon;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import org.junit.Test;

public class CouponTypeJobsTest extends CouponData {

    @Test
    public void addEditViewAndDeleteACouponType() throws Exception {
        // The product is stored so that viewing the type can turn its product_array into product
        // names.
        store("def_product", "{product_id:'p1',product_name:'Green tea'}");
        // Add answers the new type's id in data.message. The asserts expect coupon_type_id to
        // equal _id, is_exclude_product to default to 'N' when not given, and creator_id to come
        // from user_id.
        String id = call("/coupon/addCouponType", json("{user_id:'u1',name:'10 off',coupon_type:'1',coupon_value:'10',"
                + "min_amount:'100',verify_way:'1',begin_date:'2026-01-01',end_date:'2027-12-31',use_type:'online',"
                + "corp_code:'C1',is_active:'Y',product_array:['p1']}")).getJSONObject("data").getString("message");
        assertEquals(id, byId("def_coupon_type", id).get("coupon_type_id"));
        assertEquals("N", byId("def_coupon_type", id).get("is_exclude_product"));
        assertEquals("u1", byId("def_coupon_type", id).get("creator_id"));

        // creator_id, coupon_type_id and modifier_id in the body are expected to be ignored: the
        // creator stays u1 and the modifier becomes the requesting user u2.
        JSONObject edited = call("/coupon/editCouponType", json("{user_id:'u2',id:'" + id + "',coupon_value:'15',"
                + "creator_id:'u9',coupon_type_id:'x',modifier_id:'u9'}"));
        assertEquals("修改成功", edited.getJSONObject("data").getString("message"));
        assertEquals("u1", byId("def_coupon_type", id).get("creator_id"));
        // View answers the type as a JSON string inside data.message, so it is parsed a second
        // time.
        JSONObject view = json(call("/coupon/couponType", json("{id:'" + id + "'}")).getJSONObject("data").getString("message"));
        assertEquals("15", view.getString("coupon_value"));
        assertEquals("u2", view.getString("modifier_id"));
        assertEquals("Green tea", view.getJSONArray("products").getJSONObject(0).getString("product_name"));

        // A coupon of the type is stored first so that deleting the type can be seen to deactivate
        // its coupons as well. After that, the type can no longer be viewed.
        String couponId = coupon(id, "v1");
        assertEquals("删除成功", call("/coupon/delCouponType", json("{id:'" + id + "'}")).getJSONObject("data").getString("message"));
        assertEquals("N", byId("def_coupon_type", id).get("is_active"));
        assertEquals("N", byId("def_coupon", couponId).get("is_active"));
        assertEquals("券不存在", call("/coupon/couponType", json("{id:'" + id + "'}")).getString("msg"));
    }

    @Test
    public void aMissingTypeCanBeNeitherEditedNorViewed() throws Exception {
        assertEquals("券定义不存在", call("/coupon/editCouponType", json("{id:'nope',name:'x'}")).getString("msg"));
        assertEquals("券不存在", call("/coupon/couponType", json("{id:'nope'}")).getString("msg"));
    }
}
