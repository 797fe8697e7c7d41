/*
 * Looks up a product record as a map, first from a Redis key built from the product id, then on a
 * miss from the MongoDB def_product collection, writing the found document back to Redis. Cached
 * JSON and fresh Mongo results share one shape, with the _id field replaced by a string id.
 */
package kr.soltadex.coupon.service.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.Map;

import kr.soltadex.common.util.StringUtils;
import kr.soltadex.starter.util.redis.RedisClient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

@Component
public class ProductRedisUtils {
    private static final Logger log = LogManager.getLogger(ProductRedisUtils.class);

    @Autowired
    RedisClient redisClient;

    @Autowired
    MongoTemplate mongoTemplate;

    public Map<String, Object> getProductByRedis(String product_id) {
        Map<String, Object> map = null;

        // When StringUtils.isNull flags the id, null is returned without touching Redis or
        // MongoDB.
        if (StringUtils.isNull(product_id)) {
            return map;
        }

        // For example, id 42 becomes the key product_id_42.
        String redis_product_id = "product_id_" + product_id;
        if (redisClient.exists(redis_product_id)) {
            JSONObject product_o = JSONObject.parseObject(redisClient.getValueOps().getValueString(redis_product_id));
            map = JSONObject.toJavaObject(product_o, Map.class);
        } else {
            // cache miss: load from MongoDB and cache the product for one hour
            try {
                BasicDBObject query = new BasicDBObject("product_id", product_id);
                DBObject db_object = mongoTemplate.getCollection("def_product").findOne(query);
                if (db_object != null) {
                    map = db_object.toMap();
                    // The _id value's toString is stored as id before caching.
                    map.put("id", map.get("_id").toString());
                    map.remove("_id");

                    String product_s = JSON.toJSONString(map);
                    redisClient.getValueOps().setValueStringWithExpire(redis_product_id, product_s, 3600L);
                }
            } catch (Exception e) {
                // Failures are logged, not rethrown, so the caller gets null or the partly built
                // map.
                log.error("get product by query:" + product_id + " error:" + e.getLocalizedMessage(), e);
            }
        }
        return map;
    }

}
