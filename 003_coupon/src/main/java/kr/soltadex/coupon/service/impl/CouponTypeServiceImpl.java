/*
 * Manages coupon type definitions stored in MongoDB, with a Redis string cache keyed "couponType_"
 * plus the type id. Create writes the document and seeds the cache. Edit and delete change MongoDB
 * and then evict the key, so the next getCouponType call reloads the row from the database. Reads
 * go through getCouponType, which fills the cache on a miss. Deletion is soft and sets is_active
 * to "N". Successful responses use code "0" and put their result in a "message" field of the data
 * object.
 */
package kr.soltadex.coupon.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kr.soltadex.business.entity.coupon.CouponType;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.coupon.service.common.ProductRedisUtils;
import kr.soltadex.coupon.service.common.UserUtils;
import kr.soltadex.coupon.service.define.CouponTypeService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.redis.RedisClient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

@Service
public class CouponTypeServiceImpl implements CouponTypeService {

    private static final Logger log = LogManager.getLogger(CouponTypeServiceImpl.class);

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    RedisClient redisClient;

    @Autowired
    UserUtils userUtils;

    @Autowired
    ProductRedisUtils productRedisUtils;

    /**
     * Builds the type from every field in the request data, so unknown keys are kept only as far
     * as CouponType can map them. The cache entry is written right after the insert, so the first
     * read is served from Redis.
     */
    @Override
    public DataResponse addCouponType(DataRequest dataRequest) {

        JSONObject data = dataRequest.getData();

        log.info("addCouponType:  " + data.toString());
        String user_id = data.getString("user_id");

        // One generated id serves as both the Mongo _id and coupon_type_id, which every other
        // method looks up by.
        ObjectId _id = new ObjectId();

        CouponType couponType = JSON.parseObject(data.toJSONString(), CouponType.class);
        // Always starts as "N", whatever the caller sent.
        couponType.setIs_exclude_product("N");
        couponType.setCreated_date(TimeUtils.getCurrentTimeInString());
        couponType.setModified_date(TimeUtils.getCurrentTimeInString());
        couponType.setCreator_id(user_id);
        couponType.setModifier_id(user_id);
        couponType.set_id(_id);
        couponType.setCoupon_type_id(_id.toString());

        mongoTemplate.insert(couponType);

        redisClient.getValueOps().setValueString("couponType_" + _id.toString(), JSON.toJSONString(couponType));

        JSONObject data1 = new JSONObject();
        // The new type id is returned to the caller as the message text.
        data1.put("message",_id.toString());

        return new DataResponse().setData(data1).setStatus(Status.SUCCESS).setCode("0");
    }

    /**
     * Returns a failure when no document has this coupon_type_id. The lookup ignores is_active, so
     * a soft-deleted type can still be edited.
     */
    @Override
    public DataResponse editCouponType(DataRequest dataRequest) {

        JSONObject data = dataRequest.getData();

        String user_id = data.getString("user_id");

        String id = data.getString("id");
        Query query = new Query();
        query.addCriteria(Criteria.where("coupon_type_id").is(id));
        CouponType couponType = mongoTemplate.findOne(query, CouponType.class);
        if (couponType == null) {
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("券定义不存在");
        }

        Update update = new Update();
        update.set("modified_date", TimeUtils.getCurrentTimeInString());
        update.set("modifier_id", user_id);

        // Keys the caller may not overwrite: identity, activation and audit fields. Audit fields
        // are set above from the server clock and user_id. Any other key in data is written as-is.
        // For example, {"id":"X","name":"A","is_active":"Y"} only changes name.
        List<String> fixedKeys = Arrays.asList("id", "user_id", "_id", "coupon_type_id", "corp_code", "is_active",
                "creator_id", "created_date", "modifier_id", "modified_date");
        for (String key : data.keySet()) {
            if (!fixedKeys.contains(key)) {
                update.set(key, data.get(key));
            }
        }

        // The existence check above means this upsert updates the matched document rather than
        // inserting.
        mongoTemplate.upsert(query, update, CouponType.class);

        // Evicting instead of rewriting the cache keeps Redis from holding a partial copy.
        // getCouponType rebuilds the entry from the updated document.
        redisClient.getValueOps().remove("couponType_" + id);

        JSONObject data1 = new JSONObject();
        data1.put("message","修改成功");


        return new DataResponse().setData(data1).setStatus(Status.SUCCESS).setCode("0");
    }

    /**
     * Soft delete that returns success even when nothing matched.
     */
    @Override
    public DataResponse delCouponType(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();

        String user_id = data.getString("user_id");

        String id = data.getString("id");

        // Matches only active rows, so repeating the call changes nothing.
        BasicDBObject query_coupon = new BasicDBObject("coupon_type_id", id);
        query_coupon.put("is_active", "Y");

        BasicDBObject update_item_coupon = new BasicDBObject("is_active", "N");
        BasicDBObject update_coupon = new BasicDBObject("$set", update_item_coupon);

        // Deactivates every active row in def_coupon with this type id (upsert off, multi on),
        // then the type itself in def_coupon_type.
        mongoTemplate.getCollection("def_coupon").update(query_coupon, update_coupon, false, true);
        mongoTemplate.getCollection("def_coupon_type").update(query_coupon, update_coupon, false, true);

        redisClient.remove("couponType_" + id);

        JSONObject data1 = new JSONObject();
        data1.put("message","删除成功");

        return new DataResponse().setData(data1).setStatus(Status.SUCCESS).setCode("0");
    }


    @Override
    public DataResponse couponType(DataRequest dataRequest) {

        JSONObject data = dataRequest.getData();

        String id = data.getString("id");

        JSONObject couponTypeObj = this.getCouponType(id);

        // getCouponType signals "not found" with an empty object, not null.
        if (couponTypeObj.isEmpty()) {
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("券不存在");
        }

        JSONArray newProducts = new JSONArray();

        if (StringUtils.isNotNull(couponTypeObj.get("product_array"))) {

            JSONArray products = couponTypeObj.getJSONArray("product_array");


            for (int i = 0; i < products.size(); i++) {
                // Entries without a product in the product cache are dropped silently.
                Map<String, Object> map = productRedisUtils.getProductByRedis(products.getString(i));

                if (map != null) {
                    newProducts.add(map);
                }
            }
        }

        // Always set, as an empty array when the type has no product_array.
        couponTypeObj.put("products", newProducts);


        JSONObject data1 = new JSONObject();
        // The whole type, with products, is returned as one JSON string inside message.
        data1.put("message",couponTypeObj.toString());

        return new DataResponse().setData(data1).setStatus(Status.SUCCESS).setCode("0");
    }

    /**
     * Cache-aside read keyed by coupon type id.
     */
    @Override
    public JSONObject getCouponType(String couponTypeId) {
        String couponStr;
        String key = "couponType_" + couponTypeId;
        // On a miss only an active type is loaded. On a hit the cached copy is returned as stored.
        if (!redisClient.exists(key)) {
            Query query = new Query();
            query.addCriteria(Criteria.where("coupon_type_id").is(couponTypeId).and("is_active").is("Y"));
            CouponType couponType = mongoTemplate.findOne(query, CouponType.class);
            if (couponType == null) {
                // Misses are not cached, so each lookup of an unknown id queries MongoDB again.
                return new JSONObject();
            }
            couponStr = JSON.toJSONString(couponType);
            // Written without an expiry here, so the entry stays until edit or delete removes it.
            redisClient.getValueOps().setValueString(key, couponStr);
        } else {
            couponStr = redisClient.getValueOps().getValueString(key);
        }
        JSONObject couponTypeObj = JSONObject.parseObject(couponStr);
        return couponTypeObj;
    }
}
