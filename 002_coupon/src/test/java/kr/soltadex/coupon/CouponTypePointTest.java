/*
 * Checks the coupon-type and points-offer jobs end to end, with coupon-type listing filtered by
 * team. Users, teams, team links, products and types are stored directly, the endpoints are posted
 * through call, and results are checked both in the answers and in MongoDB. The team test stores
 * six types and reads the list three ways. This shows how couponTypeList uses the team, the team's
 * corp, its parent team, and the type and user_id parameters. A last test runs the application's
 * startup runner against a stored corp.
 */
package kr.soltadex.coupon;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.time.LocalDate;
import java.util.TreeSet;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** 002's jobs 2 and 3: coupon types and points offers through 001's controllers with 002's own services. */
public class CouponTypePointTest extends ServiceTest {

    /**
     * Injected only so the last test can call run() on it directly.
     */
    @Autowired
    CouponApplication application;

    /**
     * Unlike the CouponJobs fixture, these users carry no corp_code.
     */
    private String user(String role) {
        return store("def_user", "{\"role_type\":\"" + role + "\",\"user_name\":\"Kim\"}").toString();
    }

    private JSONObject json(String text) {
        return JSON.parseObject(text.replace('\'', '"'));
    }

    @Test
    public void couponTypesAreAddedViewedEditedListedAndDeleted() throws Exception {
        String admin = user("R4000");
        // The team's corp_code C1 matches the type's, which the list by team_id below relies on.
        String team = store("def_team", "{\"corp_code\":\"C1\"}").toString();
        store("def_product", "{\"product_id\":\"P1\",\"product_name\":\"Tea\",\"is_active\":\"Y\"}");
        JSONObject type = json("{'name':'10 off','coupon_type':'1','coupon_value':'10','min_amount':'100','verify_way':'1',"
                + "'begin_date':'2020-01-01','end_date':'2099-12-31','use_type':'online','corp_code':'C1','product_array':['P1'],"
                + "'team_array':[{'team_id':'" + team + "','is_contains_child':'N'}]}");
        // The same body is sent twice: first by an R1000 user, who is refused, then by the admin.
        type.put("user_id", user("R1000"));
        assertEquals("当前登陆账号没有权限访问", call("/coupon/addCouponType", type).getString("msg"));
        type.put("user_id", admin);
        // The new type's id comes back in data.message.
        String id = call("/coupon/addCouponType", type).getJSONObject("data").getString("message");

        // The view's data.message is a JSON string and is parsed again; its products are filled
        // from def_product by product_array.
        JSONObject view = JSON.parseObject(call("/coupon/couponType", json("{'id':'" + id + "'}"))
                .getJSONObject("data").getString("message"));
        assertEquals("10 off", view.getString("name"));
        assertEquals("Tea", view.getJSONArray("products").getJSONObject(0).getString("product_name"));

        // The edit also sends corp_code C2. The list by the C1 team below still finds the type,
        // and types of another corp are left out of that list, so the corp stays C1.
        JSONObject edit = json("{'id':'" + id + "','name':'15 off','corp_code':'C2','creator_id':'X','user_id':'" + admin + "'}");
        assertEquals("修改成功", call("/coupon/editCouponType", edit).getJSONObject("data").getString("message"));
        assertEquals("15 off", db("def_coupon_type").findOne(new BasicDBObject("coupon_type_id", id)).get("name"));

        JSONObject list = call("/coupon/couponTypeList", json("{'page_num':0,'page_size':10,'team_id':'" + team + "'}"))
                .getJSONObject("data");
        assertEquals("1", list.getString("count"));
        assertEquals(id, list.getJSONArray("list").getJSONObject(0).getString("id"));
        assertEquals("Kim", list.getJSONArray("list").getJSONObject(0).getString("creator_name"));

        // The edit body doubles as the delete body because it holds both id and user_id. With no
        // coupons issued, the type is removed outright.
        assertEquals("删除成功", call("/coupon/delCouponType", edit).getJSONObject("data").getString("message"));
        assertEquals(0, db("def_coupon_type").count());
    }

    @Test
    public void couponTypeListFollowsTheTeamItsCorpAndItsParentTeam() throws Exception {
        String team = store("def_team", "{\"corp_code\":\"C1\"}").toString();
        String parent = store("def_team", "{\"corp_code\":\"C1\"}").toString();
        // The link runs from team to parent and is active, which makes parent the parent of team.
        store("def_team_child", "{\"from_team_id\":\"" + team + "\",\"to_team_id\":\"" + parent + "\",\"is_active\":\"Y\"}");
        String own = "[{\"team_id\":\"" + team + "\",\"is_contains_child\":\"N\"}]";
        // Six types that each differ from 'own' in one field: the parent team with
        // is_contains_child 'Y', no team at all, another corp, use_type offline, or an end date
        // already past.
        store("def_coupon_type", "{\"name\":\"own\",\"corp_code\":\"C1\",\"use_type\":\"online\",\"end_date\":\"2099-12-31\",\"team_array\":" + own + "}");
        store("def_coupon_type", "{\"name\":\"parent\",\"corp_code\":\"C1\",\"use_type\":\"online\",\"end_date\":\"2099-12-31\","
                + "\"team_array\":[{\"team_id\":\"" + parent + "\",\"is_contains_child\":\"Y\"}]}");
        store("def_coupon_type", "{\"name\":\"all\",\"corp_code\":\"C1\",\"use_type\":\"online\",\"end_date\":\"2099-12-31\",\"team_array\":[]}");
        store("def_coupon_type", "{\"name\":\"other corp\",\"corp_code\":\"C2\",\"use_type\":\"online\",\"end_date\":\"2099-12-31\",\"team_array\":" + own + "}");
        store("def_coupon_type", "{\"name\":\"offline\",\"corp_code\":\"C1\",\"use_type\":\"offline\",\"end_date\":\"2099-12-31\",\"team_array\":" + own + "}");
        store("def_coupon_type", "{\"name\":\"expired\",\"corp_code\":\"C1\",\"use_type\":\"online\",\"end_date\":\"2020-01-01\",\"team_array\":" + own + "}");

        JSONObject query = json("{'page_num':0,'page_size':10,'team_id':'" + team + "'}");
        // Without a type parameter, the list keeps corp C1 types whose team_array is empty or
        // names the team itself, expired and offline ones included. The parent's type and the
        // other corp's type are left out.
        assertEquals("[\"all\",\"expired\",\"offline\",\"own\"]", names(call("/coupon/couponTypeList", query)));
        query.put("type", "app");
        // With type 'app', only online types still in date remain. They are reached through the
        // team itself, or through its parent when is_contains_child is 'Y'; the type with no team
        // is not shown.
        assertEquals("[\"own\",\"parent\"]", names(call("/coupon/couponTypeList", query)));
        query.remove("type");
        query.put("user_id", "someone");
        // With user_id set and no type, only types that name the team itself are listed.
        assertEquals("[\"own\"]", names(call("/coupon/couponTypeList", query)));
    }

    /**
     * The names go into a sorted TreeSet so the assertions do not depend on the order the list
     * comes back in.
     */
    private String names(JSONObject answer) {
        JSONArray list = answer.getJSONObject("data").getJSONArray("list");
        TreeSet<String> names = new TreeSet<>();
        for (int i = 0; i < list.size(); i++) {
            names.add(list.getJSONObject(i).getString("name"));
        }
        return JSON.toJSONString(names);
    }

    @Test
    public void pointsOffersAreAddedWithTheirValidityViewedEditedListedAndDeleted() throws Exception {
        String admin = user("R4000");
        // verify_way '2' with verify_day 30 makes the offer's validity start today.
        JSONObject offer = json("{'name':'100 points','coupon_type_id':'T1','point':'100','corp_code':'C1','verify_way':'2','verify_day':30}");
        offer.put("user_id", admin);
        String id = call("/coupon/addCouponPoint", offer).getJSONObject("data").getString("message");

        JSONObject view = call("/coupon/couponPoint", json("{'id':'" + id + "'}")).getJSONObject("data").getJSONObject("message");
        // Begin is today and end is today plus 30. Sending a coupon type with verify_day 10 ends
        // on today plus 9 instead.
        assertEquals(LocalDate.now().toString(), view.getString("begin_date"));
        assertEquals(LocalDate.now().plusDays(30).toString(), view.getString("end_date"));

        // verify_way '1' stores the begin and end dates as given.
        offer = json("{'name':'fixed','point':'50','corp_code':'C1','verify_way':'1','begin_date':'2030-01-01','end_date':'2030-12-31'}");
        offer.put("user_id", admin);
        String fixed = call("/coupon/addCouponPoint", offer).getJSONObject("data").getString("message");
        DBObject stored = db("def_coupon_point").findOne(new BasicDBObject("name", "fixed"));
        assertEquals("2030-01-01", stored.get("begin_date"));
        assertEquals("2030-12-31", stored.get("end_date"));

        // The edit also sends corp_code, creator_id and created_date. The C1 list below still
        // returns the offer with the admin as creator_id, so those stay as stored while point
        // becomes '200'.
        JSONObject edit = json("{'id':'" + id + "','point':'200','corp_code':'C2','creator_id':'X','created_date':'2000-01-01','user_id':'" + admin + "'}");
        assertEquals("修改成功", call("/coupon/editCouponPoint", edit).getJSONObject("data").getString("message"));
        // Deleting the second offer leaves one offer in the C1 list, so deleted offers are not
        // listed.
        assertEquals("删除成功", call("/coupon/delCouponPoint", json("{'id':'" + fixed + "','user_id':'" + admin + "'}"))
                .getJSONObject("data").getString("message"));

        JSONArray list = call("/coupon/couponPointList", json("{'corp_code':'C1'}")).getJSONObject("data").getJSONArray("message");
        assertEquals(1, list.size());
        assertEquals("200", list.getJSONObject(0).getString("point"));
        // The remaining offer is still active after the other one is deleted.
        assertEquals("Y", list.getJSONObject(0).getString("is_active"));
        assertEquals(admin, list.getJSONObject(0).getString("creator_id"));
    }

    @Test
    public void startUpReadsTheStoredCorps() throws Exception {
        // A corp is stored first so the startup runner has a def_corp document to read.
        store("def_corp", "{\"corp_code\":\"C1\",\"corp_name\":\"Corp one\"}");
        application.run(); // the CommandLineRunner that reads def_corp when the service starts; throws if it cannot
    }
}
