/*
 * Fetches a user's record as JSON from the user agent's "/user/info" endpoint, unwraps its "user"
 * object and copies "_id" to "id"; a blank id or a failed call yields an empty object.
 */
package kr.soltadex.coupon.service.common;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.business.common.agent.UserAgent;
import kr.soltadex.common.util.StringUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

/**
 * @Title: UserUtils
 * @描 述 : 用户信息查询
 * 
 */
@Component
public class UserUtils {
	private static final Logger log = LogManager.getLogger(UserUtils.class);

	@Autowired
	MongoTemplate mongoTemplate;

	@Autowired
	UserAgent user_agent;

	/**
	 * 描 述 : 查询用户信息
	 * @param user_id 用户id
	 * @return  用户信息数据
     */
	public JSONObject getUser(String user_id) {
		JSONObject user_jo = new JSONObject();
		// Blank ids return before any remote call is made.
		if (StringUtils.isNull(user_id)) {
			return user_jo;
		}
		JSONObject user_param = new JSONObject();
		user_param.put("user_id",user_id);
		try {
			 user_jo = user_agent.getData(user_param,"/user/info");
		} catch (Exception ex) {
			log.error("get user error:" + ex.getLocalizedMessage(), ex);
			return user_jo;
		}
		if (user_jo != null && !user_jo.isEmpty()) {
			// A response without a "user" key gives null here, and the method returns that null.
			user_jo = user_jo.getJSONObject("user");
		}
		if (user_jo != null) {
			// A missing "_id" stores null under "id".
			user_jo.put("id", user_jo.getString("_id"));
		}

		return user_jo;
	}
}
