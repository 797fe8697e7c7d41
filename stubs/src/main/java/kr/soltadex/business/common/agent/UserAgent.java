package kr.soltadex.business.common.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the user service behind the in-house library's UserAgent (not here).
 * "/user/info" answers {user: the def_user document whose _id is user_id}, or {} for an unknown user.
 */
@Component
public class UserAgent {
    @Autowired
    MongoTemplate mongoTemplate;

    public JSONObject getData(JSONObject param, String path) {
        if (!"/user/info".equals(path)) {
            throw new IllegalArgumentException("no such path: " + path);
        }
        String userId = param.getString("user_id");
        JSONObject result = new JSONObject();
        if (userId == null || !ObjectId.isValid(userId)) {
            return result;
        }
        DBObject user = mongoTemplate.getCollection("def_user").findOne(new BasicDBObject("_id", new ObjectId(userId)));
        if (user != null) {
            user.put("_id", user.get("_id").toString());
            result.put("user", JSON.toJSON(user.toMap()));
        }
        return result;
    }
}
