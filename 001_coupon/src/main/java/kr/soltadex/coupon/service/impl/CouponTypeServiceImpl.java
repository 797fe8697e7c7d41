/*
 * Maintains coupon type definitions in MongoDB and mirrors them in Redis under the key couponType_
 * plus the type id. Add, edit and delete require a user whose role_type is R4000; each writes
 * MongoDB first and then writes or removes the cache entry. A type's id is a generated ObjectId
 * stored both as _id and as coupon_type_id, and every later lookup by id uses coupon_type_id. When
 * table_id is supplied, product_array is built from the product_id of each CouponProduct that
 * shares that table_id. The single read enriches a type with product and store details, and the
 * list read filters def_coupon_type by team, use type and end date, with paging.
 */
package kr.soltadex.coupon.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.Arrays;
import java.util.List;

import kr.soltadex.business.entity.Store;
import kr.soltadex.business.entity.coupon.CouponProduct;
import kr.soltadex.business.entity.coupon.CouponType;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.coupon.service.common.UserUtils;
import kr.soltadex.coupon.service.define.CouponTypeService;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import kr.soltadex.starter.util.redis.RedisClient;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

@Service
public class CouponTypeServiceImpl implements CouponTypeService {

	private static final Logger log = LoggerFactory.getLogger(CouponTypeServiceImpl.class);
	@Autowired
    MongoTemplate mongoTemplate;
    @Autowired
    RedisClient redisClient;
    @Autowired
    UserUtils userUtils;
	
	/**
	 * 添加优惠券定义
	 */
	@Override
	public DataResponse addCouponType(DataRequest dataRequest) {
		JSONObject data = dataRequest.getData();
        log.info("addCouponType:  " + data.toString());
        String user_id = data.getString("user_id");
        String table_id = data.getString("table_id");
        JSONObject user = userUtils.getUser(user_id);
    	if (user == null || !"R4000".equals(user.getString("role_type"))) {
    		return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("当前登陆账号没有权限访问");
    	}
    	// The id is generated here rather than by the insert, so the same value can be set as both
    	// _id and coupon_type_id and reused as the cache key and the returned message.
    	ObjectId _id = new ObjectId();
    	CouponType couponType = JSON.parseObject(data.toJSONString(), CouponType.class);
    	couponType.setCreated_date(TimeUtils.getCurrentTimeInString());
    	couponType.setModified_date(TimeUtils.getCurrentTimeInString());
    	couponType.setCreator_id(user_id);
    	couponType.setModifier_id(user_id);
    	couponType.set_id(_id);
    	couponType.setCoupon_type_id(_id.toString());
    	// With a table_id, product_array is derived from that table's CouponProduct rows and
    	// replaces any product_array sent in the body. For example, two rows with product ids P1
    	// and P2 give [P1, P2]. Without a table_id, whatever the body carried is kept.
    	if(StringUtils.isNotNull(table_id)) {
    		List<CouponProduct> couponProductList= mongoTemplate.find(Query.query(Criteria.where("table_id").is(table_id)), CouponProduct.class);
    		JSONArray product_array = new JSONArray();
    		couponProductList.stream().forEach(couponProduct -> {
    			product_array.add(couponProduct.getProduct_id());
    		});
    		couponType.setProduct_array(product_array);
    	}
		mongoTemplate.insert(couponType);
    	// The cache holds the plain serialized entity here; the single read later overwrites it
    	// with the enriched form.
    	redisClient.getValueOps().setValueString("couponType_" + _id.toString(), JSON.toJSONString(couponType));
    	JSONObject data1 = new JSONObject();
       	data1.put("message", _id.toString());
		return new DataResponse().setData(data1).setStatus(Status.SUCCESS).setCode("0");
	}
	@Override
	public DataResponse editCouponType(DataRequest dataRequest) {
		JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String id = data.getString("id");
        String table_id = data.getString("table_id");
    	JSONObject user = userUtils.getUser(user_id);
    	if (user == null || !"R4000".equals(user.getString("role_type"))) {
    		return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("当前登陆账号没有权限访问");
    	}
    	Query query = new Query();
		// Edits, deletes and reads address a type by coupon_type_id, which equals the _id string
		// set at creation.
		query.addCriteria(Criteria.where("coupon_type_id").is(id));
		
		CouponType couponType = mongoTemplate.findOne(query, CouponType.class);
		if (couponType == null) {
			return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("券定义不存在");
		}
		Update update = new Update();
		update.set("modified_date", TimeUtils.getCurrentTimeInString());
		update.set("modifier_id", user_id);
		// Identity, ownership, flag and audit keys are excluded from the copy. table_id is not
		// excluded, so it is stored as sent.
		List<String> fixedKeys = Arrays.asList("id", "user_id", "_id", "coupon_type_id", "corp_code", "is_active",
				"creator_id", "created_date", "modifier_id", "modified_date");
		for (String key : data.keySet()) {
			if(fixedKeys.contains(key)) {
				
			} else {
				update.set(key, data.get(key));
			}
		}
		// This is set after the copy loop, so a derived product_array replaces any product_array
		// the body sent under the same key.
		if(StringUtils.isNotNull(table_id)) {
    		List<CouponProduct> couponProductList= mongoTemplate.find(Query.query(Criteria.where("table_id").is(table_id)), CouponProduct.class);
    		JSONArray product_array = new JSONArray();
    		couponProductList.stream().forEach(couponProduct -> {
    			product_array.add(couponProduct.getProduct_id());
    		});
    		update.set("product_array", product_array);
    	}
		// The findOne check above means this upsert updates an existing document rather than
		// inserting one.
		mongoTemplate.upsert(query, update, CouponType.class);
		// The document is read again after the update, so the cache receives the stored result,
		// including fields the request did not touch.
		couponType = mongoTemplate.findOne(query, CouponType.class);
    	redisClient.getValueOps().setValueString("couponType_" + id, JSON.toJSONString(couponType));
    	JSONObject data1 = new JSONObject();
       	data1.put("message", "修改成功");
		return new DataResponse().setData(data1).setStatus(Status.SUCCESS).setCode("0");
	}
	@Override
	public DataResponse delCouponType(DataRequest dataRequest) {
		JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String id = data.getString("id");
        JSONObject user = userUtils.getUser(user_id);
    	if (user == null || !"R4000".equals(user.getString("role_type"))) {
    		return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("当前登陆账号没有权限访问");
    	}
    	// A type may not be deleted while any active coupon in def_coupon still refers to it by
    	// coupon_type_id.
    	BasicDBObject query_c = new BasicDBObject("coupon_type_id", id);
		query_c.put("is_active", "Y");
		DBCursor cursor_c = mongoTemplate.getCollection("def_coupon").find(query_c);
		if (cursor_c.count() > 0) {
			return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("该券已经发出，不可删除");
		}
    	Query query = new Query();
		query.addCriteria(Criteria.where("coupon_type_id").is(id));
		// Unlike coupon points, this is a hard delete. The cache entry is dropped right after it
		// so a later read cannot serve the removed type.
		mongoTemplate.remove(query, CouponType.class);
		redisClient.remove("couponType_" + id);
    	JSONObject data1 = new JSONObject();
       	data1.put("message", "删除成功");
		return new DataResponse().setData(data1).setStatus(Status.SUCCESS).setCode("0");
	}
	@Override
	public DataResponse couponType(DataRequest dataRequest) {
		JSONObject data = dataRequest.getData();
		String id = data.getString("id");
		JSONObject data1 = new JSONObject();
		String coupon_str = null;
       	if (StringUtils.isNull(coupon_str)) {
       		Query query = new Query();
       		query.addCriteria(Criteria.where("coupon_type_id").is(id));
       		CouponType couponType = mongoTemplate.findOne(query,  CouponType.class);
       		if (couponType == null) {
       			return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("券不存在");
       		}
			coupon_str = JSON.toJSONString(couponType);
			JSONObject couponObj = JSONObject.parseObject(coupon_str);
			JSONArray productArray = couponObj.getJSONArray("product_array");
			JSONArray proArray = new JSONArray();
			for (int i = 0; i < productArray.size(); i ++) {
				// Each product id is looked up in def_product one at a time. Ids with no matching
				// document are skipped, so products can be shorter than product_array.
				DBObject productObj = mongoTemplate.getCollection("def_product").findOne(new BasicDBObject("product_id", productArray.get(i)));
				log.info("查询优惠券商品id："+productArray.get(i));
				if (productObj == null) {
					continue;
				}
				proArray.add(productObj.toMap());
			}
			couponObj.put("products", proArray);
			/**
			 * 判断驿站id,要是不为空，要把驿站信息放到优惠券定义信息中
			 */
			JSONArray store_ids = couponType.getStore_ids();
			List<Store> storeList = null;
			// For the stores listed in store_ids, only store_id and store_name are loaded; they
			// are attached as store_list.
			if (StringUtils.isNotNull(store_ids)) {
					Query store_query = Query.query(Criteria.where("store_id").in(store_ids));
					store_query.fields().include("store_id");
					store_query.fields().include("store_name");
				 storeList = mongoTemplate.find(store_query, Store.class );
				couponObj.put("store_list", storeList);
			}
			coupon_str = couponObj.toJSONString();
       		// The message is a JSON string of the enriched type, not a nested object. The same
       		// string replaces the cache entry.
       		data1.put("message", coupon_str);
       		redisClient.getValueOps().setValueString("couponType_" + id, coupon_str);
		} else {
       		data1.put("message", coupon_str);
		}
		return new DataResponse().setData(data1).setStatus(Status.SUCCESS).setCode("0");
	}
	@Override
	public DataResponse queryList(DataRequest dataRequest) {
		DataResponse dataResponse = new DataResponse();
    	
    	DBCollection collection_ct = mongoTemplate.getCollection("def_coupon_type");
    	
    	JSONObject data = dataRequest.getData();
        int page_num = data.getInteger("page_num");
        int page_size = data.getInteger("page_size");
        String team_id = data.getString("team_id");
        String use_type = data.getString("use_type");
        String query_type = data.getString("query_type");//notOutdated只查未过有效期的
		String type = data.getString("type");//app小程序用于返回列表
		//查询所有优惠券定义 分页
    	BasicDBObject query = new BasicDBObject();
    	BasicDBList or_team_query_list = new BasicDBList();
    	BasicDBObject notchild_team_query = new BasicDBObject();
		// The two elemMatch clauses match a team_array element carrying this team_id whose
		// is_contains_child is N or Y respectively. Together they match the team under either flag
		// value.
		notchild_team_query.put("team_id", new BasicDBObject("$in", new String[] {team_id}));
		notchild_team_query.put("is_contains_child", "N");
		or_team_query_list.add(new BasicDBObject("team_array", new BasicDBObject("$elemMatch", notchild_team_query)));

		BasicDBObject child_team_query = new BasicDBObject();
		child_team_query.put("team_id", new BasicDBObject("$in", new String[] {team_id}));
		child_team_query.put("is_contains_child", "Y");
		or_team_query_list.add(new BasicDBObject("team_array", new BasicDBObject("$elemMatch", child_team_query)));
		if (StringUtils.isNotNull(use_type)) {
			query.put("use_type", use_type);
		}
		// For the app, the team $or is never added. Offline types are excluded, and only types
		// with end_date at or after today are kept; this use_type condition replaces any use_type
		// filter put above.
		if ("app".equals(type)) {
			query.remove("user_type");
			query.put("use_type", new BasicDBObject("$ne", "offline"));
			query.put("end_date", new BasicDBObject("$gte", TimeUtils.getTime(System.currentTimeMillis(), TimeUtils.DATE_FORMAT_DATE)));
		} else {
			// Outside the app, types with an empty team_array are also matched, so they appear for
			// every team_id.
			or_team_query_list.add(new BasicDBObject("team_array", new BasicDBList()));
			query.put("$or", or_team_query_list);
		}
		
		//只查询未过有效期的优惠券
		if ("notOutdated".equals(query_type)) {
			// end_date is compared with today's date formatted by TimeUtils with DATE_FORMAT_DATE.
			// In the app branch this just sets the same condition again.
			query.put("end_date", new BasicDBObject("$gte", TimeUtils.getTime(System.currentTimeMillis(), TimeUtils.DATE_FORMAT_DATE)));
		}

		log.info("couponTypeList:" + query.toString());
    	// page_num is zero-based: page_num 2 with page_size 10 skips 20 documents. Results are
    	// sorted newest first by created_date.
    	DBCursor cursor = collection_ct.find(query).sort(new BasicDBObject("created_date", -1)).skip(page_num * page_size).limit(page_size);
    	// DBCursor.count() ignores skip and limit, so this is the total number of matches, not the
    	// number of rows on this page.
    	int count = cursor.count();
    	int pages = 0;
		// The page count rounds up: 25 matches at page_size 10 give 25/10 = 2 plus 1, so pages is
		// 3. page_size must be nonzero, and page_num and page_size must both be present, because
		// they are unboxed into int.
		if (count % page_size == 0) {
			pages = count / page_size;
		} else {
			pages = count / page_size + 1;
		}
		JSONArray array = new JSONArray();
    	while (cursor.hasNext()) {
    		DBObject object = cursor.next();
    		// The ObjectId _id is replaced by a string field named id in each returned row.
    		String id = object.get("_id").toString();
    		object.removeField("_id");
    		object.put("id", id);
    		String obj_creator_name = "";
    		if (StringUtils.isNotNull(object.get("creator_id"))) {
    			// One user lookup per row supplies creator_name. A missing creator_id or an
    			// unknown user yields an empty string.
    			JSONObject creator = userUtils.getUser(object.get("creator_id").toString());
        		obj_creator_name = creator == null ? "" : creator.getString("user_name");
    		}
    		object.put("creator_name", obj_creator_name);
    		array.add(object);
    	}
    	JSONObject jsonObject = new JSONObject();
        jsonObject.put("list", array);
        // The paging values and the count are returned as strings, not numbers.
        jsonObject.put("page_num", page_num + "");
        jsonObject.put("page_size", page_size + "");
        jsonObject.put("pages", pages + "");
        jsonObject.put("count", count + "");
		return dataResponse.setCode("0").setStatus(Status.SUCCESS).setData(jsonObject);
	}
}
