package kr.soltadex.coupon;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import org.bson.types.ObjectId;

/** Stored data the 001 job tests share: users, coupon types, coupons and orders of corp C1. */
public abstract class CouponJobs extends ServiceTest {

    /**
     * Fastjson reads the single-quoted text with unquoted keys that these tests write.
     */
    protected static JSONObject json(String json) {
        return JSON.parseObject(json);
    }

    /** A def_user of corp C1 with the role; gives its user_id. */
    protected String user(String role) {
        return store("def_user", "{role_type:'" + role + "',user_name:'Kim',corp_code:'C1'}").toString();
    }

    /** An online coupon type of C1, valid 2026-2099 for any payment, with the given fields; gives its id. */
    protected String type(String fields) {
        JSONObject type = json("{corp_code:'C1',verify_way:'1',begin_date:'2026-01-01',end_date:'2099-12-31',pay_type:'1',"
                + "use_type:'online',is_exclude_product:'N',product_array:[]}");
        // Given fields replace defaults of the same name, so a test can change any default, such
        // as the dates or the products.
        type.putAll(json(fields));
        return insert("def_coupon_type", type, "coupon_type_id");
    }

    /** A free or used coupon of a type for a member; gives its id. */
    protected String coupon(String typeId, String vipId, String status) {
        return store("def_coupon", "{coupon_type_id:'" + typeId + "',vip_id:'" + vipId + "',status:'" + status
                + "',is_active:'Y',begin_date:'2026-01-01',end_date:'2099-12-31',corp_code:'C1'}").toString();
    }

    /**
     * An order of member V1 in store S1 on 2026-03-01, paid online: P1 2 x 100 and P2 1 x 100, 300 in all.
     * Its order_id is its _id, as the services look it up both ways.
     */
    protected String order(String payStatus) {
        JSONObject order = json("{order_vip:{vip_id:'V1'},creator_id:'U1',order_time:'2026-03-01 10:00:00',trade_type:'online',"
                + "order_amount_pay:300,order_num:3,order_freight:0,order_store:'S1',productList:["
                + "{corp_code:'C1',product_id:'P1',team_id:'T1',product_num:2,product_price:100,product_amount:200},"
                + "{corp_code:'C1',product_id:'P2',team_id:'T1',product_num:1,product_price:100,product_amount:100}]}");
        order.put("pay_status", payStatus);
        return insert("def_order", order, "order_id");
    }

    /**
     * The same id goes into _id as an ObjectId and into idField as its 24-digit hex text, so
     * lookups by either field find the document.
     */
    private String insert(String collection, JSONObject document, String idField) {
        ObjectId id = new ObjectId();
        BasicDBObject dbo = new BasicDBObject(document);
        dbo.put("_id", id);
        dbo.put(idField, id.toHexString());
        db(collection).insert(dbo);
        return id.toHexString();
    }

    protected DBObject find(String collection, String id) {
        // id must be 24 hex digits, or the ObjectId constructor throws; a missing document gives
        // null, which tests assert after a delete.
        return db(collection).findOne(new BasicDBObject("_id", new ObjectId(id)));
    }

    protected long count(String collection, String query) {
        // The query uses the same lenient text as json, and every field must match exactly,
        // strings included.
        return db(collection).count(new BasicDBObject(json(query)));
    }
}
