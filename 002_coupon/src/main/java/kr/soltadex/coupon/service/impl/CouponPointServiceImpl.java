/*
 * Manages point-exchange coupon records in MongoDB: create, edit, soft delete, fetch by id, and
 * list the active ones of a corp_code. Create, edit and delete first resolve user_id through
 * UserUtils and refuse unless that user's role_type equals "R4000". Fetch and list do no such
 * check. Records are matched on their id field. A deleted record stays stored with is_active set
 * to N, which the list query filters out.
 */
package kr.soltadex.coupon.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kr.soltadex.business.entity.coupon.CouponPoint;
import kr.soltadex.business.entity.coupon.CouponType;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.coupon.service.common.UserUtils;
import kr.soltadex.coupon.service.define.CouponPointService;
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
public class CouponPointServiceImpl implements CouponPointService {

    private static final Logger log = LogManager.getLogger(CouponPointServiceImpl.class);
    @Autowired
    MongoTemplate mongoTemplate;
    @Autowired
    RedisClient redisClient;
    @Autowired
    UserUtils userUtils;
    /**
     * 创建积分换券
     */
    @Override
    public DataResponse addCouponPoint(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        log.info("addCouponType:  " + data.toString());
        String user_id = data.getString("user_id");
        String corp_code = data.getString("corp_code");

        JSONObject user = userUtils.getUser(user_id);

        // Fails with code -1 both when user_id resolves to no user and when the user's role_type
        // is anything other than "R4000".
        if (user == null || !"R4000".equals(user.getString("role_type"))) {
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("当前登陆账号没有权限访问");
        }
        // The whole request body is mapped onto CouponPoint, so every request key that matches an
        // entity field is stored as sent.
        CouponPoint couponPoint = JSON.parseObject(data.toJSONString(), CouponPoint.class);
        ObjectId _id = new ObjectId();
        // The same body is parsed a second time as CouponType, only to read verify_way and
        // verify_day.
        CouponType couponType = JSON.parseObject(data.toJSONString(), CouponType.class);
        // With verify_way "2", validity is relative to creation: begin_date is today and end_date
        // is verify_day days later. For example, verify_day 30 gives an end_date 30 calendar days
        // after today. Other values keep whatever dates the request carried.
        if ("2".equals(couponType.getVerify_way())) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH, couponType.getVerify_day());
            Date end_day = calendar.getTime();
            String end_date = TimeUtils.formatDateByPattern(end_day, TimeUtils.DATE_FORMAT_DATE);
            String begin_date = TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE);
            couponPoint.setEnd_date(end_date);
            couponPoint.setBegin_date(begin_date);
        }
        // Audit fields, corp_code and is_active are set after parsing, so request values for them
        // are overwritten.
        couponPoint.setCreated_date(TimeUtils.getCurrentTimeInString());
        couponPoint.setModified_date(TimeUtils.getCurrentTimeInString());
        couponPoint.setCreator_id(user_id);
        couponPoint.setModifier_id(user_id);
        couponPoint.setCorp_code(corp_code);
        couponPoint.setIs_active("Y");
        mongoTemplate.insert(couponPoint);

        JSONObject data1 = new JSONObject();
        // MongoTemplate.insert fills the entity's id property, so the generated id is returned to
        // the caller.
        data1.put("message", couponPoint.getId());
        return new DataResponse().setData(data1).setStatus(Status.SUCCESS).setCode("0");
    }

    /**
     * 修改积分换券
     */
    @Override
    public DataResponse editCouponPoint(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String id = data.getString("id");
        JSONObject user = userUtils.getUser(user_id);

        if (user == null || !"R4000".equals(user.getString("role_type"))) {
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("当前登陆账号没有权限访问");
        }
        Query query = new Query();
        // Records are matched on the id field from the request.
        query.addCriteria(Criteria.where("id").is(id));
        CouponPoint couponPoint = mongoTemplate.findOne(query, CouponPoint.class);
        if (couponPoint == null) {
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("积分换券不存在");
        }
        Update update = new Update();
        update.set("modified_date", TimeUtils.getCurrentTimeInString());
        update.set("modifier_id", user_id);
        // These keys are never copied from the request, so identity, ownership, corp and activity
        // state cannot be changed here. The two audit fields were already set just above.
        List<String> fixedKeys = Arrays.asList("id", "user_id", "_id", "corp_code", "is_active",
                "creator_id", "created_date", "modifier_id", "modified_date");
        // Every other request key is written as-is with $set, including keys that are not entity
        // fields.
        for (String key : data.keySet()) {
            if (!fixedKeys.contains(key)) {
                update.set(key, data.get(key));
            }
        }
        // Existence was checked above, so this upsert normally acts as a plain update of the
        // matched record.
        mongoTemplate.upsert(query, update, CouponPoint.class);

        JSONObject data1 = new JSONObject();
        data1.put("message", "修改成功");
        return new DataResponse().setData(data1).setStatus(Status.SUCCESS).setCode("0");
    }

    /**
     * 删除积分换券
     */
    @Override
    public DataResponse delCouponPoint(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String user_id = data.getString("user_id");
        String id = data.getString("id");
        JSONObject user = userUtils.getUser(user_id);

        if (user == null || !"R4000".equals(user.getString("role_type"))) {
            return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("当前登陆账号没有权限访问");
        }
        Query query = new Query();
        query.addCriteria(Criteria.where("id").is(id));
        // Soft delete: only is_active changes to N, so the record no longer appears in
        // couponPointList. couponPoint can still fetch it by id.
        mongoTemplate.updateFirst(query, new Update().set("is_active", "N"), CouponPoint.class);
        JSONObject data1 = new JSONObject();
        data1.put("message", "删除成功");
        return new DataResponse().setData(data1).setStatus(Status.SUCCESS).setCode("0");
    }

    /**
     * 获取积分换券
     */
    @Override
    public DataResponse couponPoint(DataRequest dataRequest) {
        JSONObject data = dataRequest.getData();
        String id = data.getString("id");
        JSONObject data1 = new JSONObject();
        Query query = new Query();
        query.addCriteria(Criteria.where("id").is(id));
        CouponPoint couponPoint = mongoTemplate.findOne(query, CouponPoint.class);
        // Round-tripping through a JSON string turns the entity into a plain JSONObject of its
        // fields for the response.
        String coupon_str = JSON.toJSONString(couponPoint);
        data1.put("message", JSONObject.parseObject(coupon_str));
        return new DataResponse().setData(data1).setStatus(Status.SUCCESS).setCode("0");
    }


    /**
     * 查询积分换券列表
     */
    @Override
    public DataResponse couponPointList(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject object = dataRequest.getData();
        String user_id = object.getString("user_id");
        String corp_code = object.getString("corp_code");
        //按企业查询有效的积分换券
        Query query = new Query();
        // Only records of the requested corp_code that are still active are listed, in the order
        // MongoDB returns them.
        query.addCriteria(Criteria.where("corp_code").is(corp_code).and("is_active").is("Y"));
        List<CouponPoint> couponPointList = mongoTemplate.find(query, CouponPoint.class);
        JSONObject object1 = new JSONObject();
        object1.put("message", couponPointList);
        dataResponse.setData(object1).setCode("0").setStatus(Status.SUCCESS);
        return dataResponse;
    }
}
