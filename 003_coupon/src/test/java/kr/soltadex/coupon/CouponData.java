package kr.soltadex.coupon;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import org.bson.types.ObjectId;

/** Stored data shared by 003's job tests. */
public abstract class CouponData extends ServiceTest {

    /** Stores a coupon type whose coupon_type_id is its _id, and gives back that id. */
    protected String type(String json) {
        // The id is made before the insert so coupon_type_id can hold the same value as _id.
        ObjectId id = new ObjectId();
        BasicDBObject type = new BasicDBObject(JSON.parseObject(json));
        type.put("_id", id);
        type.put("coupon_type_id", id.toString());
        // Set after the parse, so the type is active whatever the JSON says.
        type.put("is_active", "Y");
        db("def_coupon_type").insert(type);
        return id.toString();
    }

    /** Stores a free coupon of the type, valid today, for the member, and gives back its id. */
    protected String coupon(String typeId, String vipId) {
        // status '0' is the state the tests treat as unused; dates from 2020 to 2099 keep it valid
        // today.
        return store("def_coupon", "{vip_id:'" + vipId + "',coupon_type_id:'" + typeId
                + "',status:'0',is_active:'Y',begin_date:'2020-01-01',end_date:'2099-12-31'}").toString();
    }

    protected DBObject find(String collection, String key, Object value) {
        return db(collection).findOne(new BasicDBObject(key, value));
    }

    protected DBObject byId(String collection, String id) {
        // id must be 24 hex characters, or new ObjectId throws IllegalArgumentException.
        return find(collection, "_id", new ObjectId(id));
    }

    protected static JSONObject json(String json) {
        return JSON.parseObject(json);
    }
}
