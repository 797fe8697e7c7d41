/*
 * Looks up a user record as a fastjson object, first from a Redis entry keyed by the user id and,
 * on a cache miss, blank value or unparsable value, from the user service's "/user/info" endpoint.
 * A blank id or a failed remote call yields an empty object instead of an exception.
 */
package kr.soltadex.coupon.service.common;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.business.common.agent.UserAgent;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.starter.util.redis.RedisClient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

@Component
public class UserUtils {

    private static final Logger log = LogManager.getLogger(UserUtils.class);

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    RedisClient redisClient;

    @Autowired
    UserAgent userAgent;

    public JSONObject getUser(String user_id) {

         JSONObject user_jo = new JSONObject();

        if(StringUtils.isNull(user_id)){
            return user_jo;
        }

        String user_str = null;

        // The cache key is the id prefixed with "user_", so id 42 reads key "user_42".
        String redis_user = "user_" + user_id;

        if (redisClient.exists(redis_user)) {
            user_str = redisClient.getValueOps().getValueString(redis_user);
            if (StringUtils.isNotNull(user_str)) {
                try {
                    user_jo = JSONObject.parseObject(user_str);
                } catch (Exception e) {
                    // A parse failure leaves user_jo empty, so the remote lookup below still runs.
                    log.error("redis user string to jsonobject error:" + e.getLocalizedMessage(), e);
                }
            }
        }

        // Both a cache miss and a cached empty object lead here.
        if (user_jo.isEmpty()) {

            JSONObject user_param = new JSONObject();
            user_param.put("user_id", user_id);

            try {
                user_jo = userAgent.getData(user_param, "/user/info");
            } catch (Exception e) {
                log.error("get user error:" + e.getLocalizedMessage(), e);
                return user_jo;
            }
            // A null service response is returned as is.
            if (user_jo != null && !user_jo.isEmpty()) {
                // The service nests the record under "user", and only that inner object is
                // returned, or null when the key is absent.
                user_jo = user_jo.getJSONObject("user");
            }
        }

        return user_jo;
    }
}
