/*
 * Turns a batch of coupon send requests into coupon documents stored in MongoDB, and keeps a send
 * log and error records alongside them. The public sendCoupon(JSONArray) saves a log record, then
 * passes each request to the private sendCoupon(JSONObject, String). That method splits the
 * members into batches, runs one task per coupon type and batch on a thread pool, and gathers the
 * coupons the tasks return. The overriding sendCoupon(JSONObject, JSONObject) builds the coupons
 * for one type and one member list, and works out validity dates from the type settings. For
 * cross-sales types, getVipPhone first looks up member phones so each entry carries "id§phone";
 * failures at every level become LogErrSendCoupon records through init, and the final counts are
 * written back onto the send log.
 */
package kr.soltadex.coupon.service.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kr.soltadex.business.entity.coupon.Coupon;
import kr.soltadex.business.entity.coupon.CouponType;
import kr.soltadex.business.entity.coupon.LogErrSendCoupon;
import kr.soltadex.business.entity.coupon.LogSendCoupon;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.starter.model.DataRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

/**
 * Spring bean that also implements SendCoupon. The batch path does not call the coupon-building
 * method on itself: it hands the injected sc bean to each asynchronous task.
 */
@Component
public final class SendCouponUtils implements SendCoupon {
    private static final Logger log = LogManager.getLogger(SendCouponUtils.class);
    /**
     * Injected SendCoupon bean passed to every AsynchronousSendCoupon task created by the private
     * sendCoupon.
     */
    @Autowired
    SendCoupon sc;
    /**
     * Template behind every read and write here: the send log, error records, coupon inserts,
     * coupon type lookups, and the raw def_vip and log_sendcoupon collection calls.
     */
    @Autowired
    MongoTemplate mongo_template;

    /**
     * Entry point for a batch. Each element of data is one send request with its own
     * coupon_type_array, vip_array, user_id and channel_code, and the returned object carries
     * error_count and success_count. Only a null or empty array is rejected outright; a bad
     * element is recorded as an error and counted, and processing moves on to the next one.
     */
    public JSONObject sendCoupon(JSONArray data) {
        if ((data == null) || (data.isEmpty())) {
            log.error("send data mast not be null");
            throw new CommonException("发券参数有误");
        }
        // One ObjectId identifies the whole batch. It is the _id of the LogSendCoupon record, its
        // string form is stored on every coupon and error record, and the final count update
        // matches on it.
        Object _id = new ObjectId();
        String current_datetime = TimeUtils.getTime(System.currentTimeMillis());

        LogSendCoupon lsc = new LogSendCoupon();
        lsc.set_id(_id);
        lsc.setCreated_date(current_datetime);
        lsc.setModified_date(current_datetime);
        lsc.setSend_array(data);
        try {
            // A failed save is only logged, so sending goes on without the log record.
            this.mongo_template.save(lsc);
        } catch (Exception e) {
            log.error("set send log error:" + e.getLocalizedMessage(), e);
        }
        int error_count = 0;

        List<Coupon> all_coupon_list = new ArrayList<>();
        List<LogErrSendCoupon> error_list = new ArrayList<>();
        SendCouponResult src = null;
        JSONObject send_info = null;
        int send_coupon_length = data.size();
        // Requests run one after another; any parallel work happens inside the private sendCoupon.
        // An exception from a request becomes one error record holding that request and adds one
        // to error_count. A normal return adds the request's own error_count and queues its
        // coupons for insertion. The private method has already removed coupon_type_array and
        // added log_send_coupon_id before its later checks, so a stored failed request may show
        // those changes.
        for (int i = 0; i < send_coupon_length; i++) {
            send_info = data.getJSONObject(i);
            src = null;
            try {
                src = sendCoupon(send_info, _id.toString());
            } catch (Exception e) {
                log.error(" error:" + e.getLocalizedMessage(), e);
                error_list.add(init(send_info, _id.toString(), e.getLocalizedMessage()));
                error_count++;
                continue;
            }
            if (src != null) {
                error_count += src.getError_count();

                all_coupon_list.addAll(src.getCoupon_list());
            } else {
                error_list.add(init(send_info, _id.toString(), "发券失败"));
                error_count++;
            }
        }
        int success_count = 0;


        if ((all_coupon_list != null) && (all_coupon_list.size() > 0)) {
            int coupon_count = all_coupon_list.size();

            int begin_index = 0;
            int end_index = 0;
            // Coupons are walked in pages of 2000. For example, 4500 coupons give split_count
            // 4500/2000 = 2, plus 1 for the remainder, so the pages are [0,2000), [2000,4000) and
            // [4000,4500). Each page is still inserted one coupon at a time.
            int page_size = 2000;
            int split_count = coupon_count / page_size;
            if (coupon_count % page_size > 0) {
                split_count++;
            }
            List<Coupon> temp_list = null;
            for (int i = 0; i < split_count; i++) {
                begin_index = i * page_size;
                end_index = (i + 1) * page_size;
                if (end_index > coupon_count) {
                    end_index = coupon_count;
                }
                temp_list = all_coupon_list.subList(begin_index, end_index);
                for (int j = 0; j < temp_list.size(); j++) {
                    Coupon coupon = temp_list.get(j);

                    String coupon_type_id = coupon.getCoupon_type_id();
                    // The coupon's type is looked up once for each coupon, and its use_type
                    // decides the outcome. Common and online coupons are inserted and counted as
                    // successes; any other value counts as an error and the coupon is not stored.
                    CouponType couponType = this.mongo_template.findOne(Query.query(Criteria.where("coupon_type_id").is(coupon_type_id)), CouponType.class);

                    if ("common".equals(couponType.getUse_type())) {
                        DataRequest dataRequest = new DataRequest();
                        JSONObject couponInfo = JSONObject.parseObject(coupon.toString());
                        dataRequest.setData(couponInfo);
                        
                        this.mongo_template.insert(coupon);
                        success_count++;
                    } else if ("online".equals(couponType.getUse_type())) {
                        this.mongo_template.insert(coupon);
                        success_count++;
                    } else {
                        error_count++;
                    }
                }
            }
        }
        // Error records from the per-request loop are saved with one insertAll, and a failure
        // there is only logged.
        if (error_list.size() > 0) {
            try {
                this.mongo_template.insertAll(error_list);
            } catch (Exception e) {
                log.error("save error list error:" + e.getLocalizedMessage(), e);
            }
        }
        // Marks the send log finished: $set writes the two counts and status "2" onto the record
        // with this batch's _id, through the raw log_sendcoupon collection.
        BasicDBObject update_query = new BasicDBObject("_id", _id);
        BasicDBObject update_item = new BasicDBObject();
        update_item.put("error_count", error_count);
        update_item.put("succcess_count", success_count);
        update_item.put("status", "2");

        BasicDBObject update_data = new BasicDBObject("$set", update_item);
        try {
            this.mongo_template.getCollection("log_sendcoupon").update(update_query, update_data);
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        // The caller gets the same counts. error_count sums failed requests, the failures each
        // request reported, and coupons whose use_type matched neither branch.
        JSONObject result_data = new JSONObject();
        result_data.put("error_count", error_count);
        result_data.put("success_count", success_count);
        


        return result_data;
    }

    /**
     * Expands one send request into coupons for every entry in its coupon_type_array and returns
     * them, not yet inserted, with an error count. It changes send_info in place:
     * coupon_type_array is removed and log_send_coupon_id (the batch id) is added, so every
     * per-task copy made from it carries the batch id. user_id, a non-empty vip_array and
     * channel_code are required.
     */
    private SendCouponResult sendCoupon(JSONObject send_info, String send_id) {
        if ((send_info == null) || (send_info.isEmpty())) {
            log.error("send coupon info can not be null");
            throw new CommonException("发券信息不能为空");
        }
        JSONArray coupon_type_array = send_info.getJSONArray("coupon_type_array");
        if ((coupon_type_array == null) || (coupon_type_array.isEmpty())) {
            log.error("conpon type arrar can not be null");
            throw new CommonException("发券数组不能为空");
        }
        send_info.remove("coupon_type_array");
        send_info.put("log_send_coupon_id", send_id);
        if ((coupon_type_array == null) || (coupon_type_array.isEmpty())) {
            log.error("coupon type array mast not be null");
            throw new CommonException("券类型数据不能为空");
        }
        JSONObject data = send_info;
        if ((data == null) || (data.isEmpty())) {
            log.error("data mast not be null");
            throw new CommonException("发券信息有误");
        }
        String user_id = data.getString("user_id");
        if (StringUtils.isNull(user_id)) {
            log.error("user id mast not be null");
            throw new CommonException("请先登陆");
        }
        JSONArray vip_array = data.getJSONArray("vip_array");
        if ((vip_array == null) || (vip_array.isEmpty())) {
            log.error("vip array mast not be null");
            throw new CommonException("请选择发券会员");
        }
        String channel_code = data.getString("channel_code");
        if (StringUtils.isNull(channel_code)) {
            log.error("channel code mast not be null");
            throw new CommonException("发券来源不能为空");
        }
        String activity_id = data.getString("activity_id");
        String remarks = data.getString("remarks");

        List<Coupon> all_coupon_list = new ArrayList<>();
        List<LogErrSendCoupon> error_send_coupon_list = new ArrayList<>();


        int vip_array_count = vip_array.size();
        int coupon_type_count = coupon_type_array.size();

        int split_count = 0;
        int begin_index = 0;
        int end_index = 0;

        // split the vip ids into batches of page_size
        JSONArray temp_vip_array = new JSONArray();
        // Plain member ids are grouped into batches of 500, each a separate JSONArray inside
        // temp_vip_array. For example, 1200 ids give 1200/500 = 2, plus 1, so batches of 500, 500
        // and 200. With 500 or fewer ids, the original vip_array is the only batch.
        int page_size = 500;
        if (vip_array_count > page_size) {
            split_count = vip_array_count / page_size;
            if (vip_array_count % page_size > 0) {
                split_count++;
            }
            for (int i = 0; i < split_count; i++) {
                begin_index = i * page_size;
                end_index = (i + 1) * page_size;
                if (end_index > vip_array_count) {
                    end_index = vip_array_count;
                }
                temp_vip_array.add(JSONArray.parseArray(JSON.toJSONString(vip_array.subList(begin_index, end_index))));
            }
        } else {
            temp_vip_array.add(vip_array);
        }
        // A new pool of 50 threads is created for each request. Tasks for all types and batches
        // are submitted before any result is awaited, so they run in parallel up to that limit,
        // and the pool is shut down after every future has been read.
        ExecutorService executorService = Executors.newFixedThreadPool(50);

        List<SendCouponContext> sync_coupon_array = new ArrayList<>();
        Callable<List<Coupon>> callable = null;
        int count = 0;
        SendCouponContext send_coupon_context = null;
        JSONObject coupon_type_info = null;
        JSONArray temp_vip_phone_array = null;
        JSONArray no_has_phone_vip_array = new JSONArray();
        JSONObject error_send_data = null;
        JSONArray error_send_coupon_type_array = null;
        JSONArray sub_vip_array = null;
        String is_cross_sales = null;
        JSONObject send_coupon_param = null;
        // One pass per coupon type, where count is the number of coupons each member gets for that
        // type. A type with is_cross_sales "Y" (in any case) uses the phone-tagged batches instead
        // of the plain id batches.
        for (int j = 0; j < coupon_type_count; j++) {
            coupon_type_info = coupon_type_array.getJSONObject(j);
            count = coupon_type_info.getIntValue("count");
            is_cross_sales = coupon_type_info.getString("is_cross_sales");
            if ("Y".equalsIgnoreCase(is_cross_sales)) {
                // The phone lookup happens once per request and is reused for every cross-sales
                // type, and so is the list of members found without a phone.
                if (temp_vip_phone_array == null) {
                    temp_vip_phone_array = getVipPhone(vip_array, no_has_phone_vip_array);
                }
                // From here vip_array_count holds the number of batches, not the number of
                // members.
                vip_array_count = temp_vip_phone_array.size();
            } else {
                vip_array_count = temp_vip_array.size();
            }
            for (int i = 0; i < vip_array_count; i++) {
                if ("Y".equalsIgnoreCase(is_cross_sales)) {
                    sub_vip_array = temp_vip_phone_array.getJSONArray(i);
                } else {
                    sub_vip_array = temp_vip_array.getJSONArray(i);
                }
                // Each task gets its own copy of the request, made by a JSON round trip. Setting
                // count and vip_array for one task therefore changes neither the shared data
                // object nor the parameters of other tasks.
                send_coupon_param = JSONObject.parseObject(data.toJSONString());
                send_coupon_param.put("count", count);
                send_coupon_param.put("vip_array", sub_vip_array);

                send_coupon_context = new SendCouponContext();
                send_coupon_context.setSend_info(send_coupon_param);
                send_coupon_context.setCoupon_type_info(coupon_type_info);


                // The context keeps the parameters next to the future, so a failed task can be
                // logged with exactly the type and member batch it was given.
                callable = new AsynchronousSendCoupon(send_coupon_param, coupon_type_info, this.sc);
                send_coupon_context.setFuture(executorService.submit(callable));


                sync_coupon_array.add(send_coupon_context);
            }
            // Members without a phone get no coupon of a cross-sales type. Instead, one error
            // record is added for each such type, holding a copy of the request with a one-element
            // coupon_type_array; its vip_array is the request's full member list.
            if ("Y".equalsIgnoreCase(is_cross_sales) && (no_has_phone_vip_array != null) && (no_has_phone_vip_array.size() > 0)) {
                error_send_coupon_type_array = new JSONArray();
                error_send_coupon_type_array.add(JSON.parseObject(coupon_type_info.toJSONString()));
                error_send_data = JSON.parseObject(send_info.toJSONString());
                error_send_data.put("coupon_type_array", error_send_coupon_type_array);
                error_send_coupon_list.add(init(error_send_data, send_id, "跨销售发券会员未维护手机号"));
            }
        }
        // error_count starts at the number of missing-phone records and rises by one for each
        // failed task.
        int error_count = error_send_coupon_list.size();
        // Futures are read in submission order, and get() blocks until each task ends. A failing
        // task adds one error record shaped like the request, with coupon_type_array set to that
        // single type and vip_array set to the batch the task was given. Both catch branches build
        // the same record.
        for (SendCouponContext future_coupon : sync_coupon_array) {
            try {
                all_coupon_list.addAll(future_coupon.getFuture().get());
            } catch (CommonException e) {
                log.error(" error:" + e.getLocalizedMessage(), e);

                error_send_coupon_type_array = new JSONArray();
                error_send_coupon_type_array.add(future_coupon.getCoupon_type_info());
                error_send_data = JSON.parseObject(future_coupon.getSend_info().toJSONString());
                error_send_data.put("coupon_type_array", error_send_coupon_type_array);
                error_send_coupon_list.add(init(error_send_data, send_id, e.getLocalizedMessage()));
                error_count++;
            } catch (Exception e) {
                log.error(" error:" + e.getLocalizedMessage(), e);

                error_send_coupon_type_array = new JSONArray();
                error_send_coupon_type_array.add(future_coupon.getCoupon_type_info());
                error_send_data = JSON.parseObject(future_coupon.getSend_info().toJSONString());
                error_send_data.put("coupon_type_array", error_send_coupon_type_array);
                error_send_coupon_list.add(init(error_send_data, send_id, e.getLocalizedMessage()));
                error_count++;
            }
        }
        executorService.shutdown();
        int success_count = 0;


        // Error records for this request are saved here; the caller saves only the records it
        // builds itself.
        if (error_send_coupon_list.size() > 0) {
            try {
                this.mongo_template.insertAll(error_send_coupon_list);
            } catch (Exception e) {
                log.error("save log error send coupon error:" + e.getLocalizedMessage(), e);
            }
        }
        // Coupons are returned instead of inserted, so the caller decides for each coupon, by its
        // type's use_type, whether to store it.
        SendCouponResult scr = new SendCouponResult();
        scr.setError_count(error_count);

        scr.setCoupon_list(all_coupon_list);

        return scr;
    }

    @Override
    public List<Coupon> sendCoupon(JSONObject data, JSONObject coupon_type_info) {
        List<Coupon> coupon_list = new ArrayList<>();
        String verify_way = coupon_type_info.getString("verify_way");
        // Operator precedence makes this isNull || (not "1" and not "2"), so only "1" and "2"
        // pass.
        if ((StringUtils.isNull(verify_way)) || (!("1".equals(verify_way))) && (!"2".equals(verify_way))) {
            log.error("verify way mast in 1,2");
            throw new CommonException("优惠券使用期限有误");
        }
        String coupon_type_id = coupon_type_info.getString("coupon_type_id");
        if (StringUtils.isNull(coupon_type_id)) {
            log.error("coupon type id mast not be null");
            throw new CommonException("请选择券定义");
        }
        String user_id = data.getString("user_id");
        int count = data.getIntValue("count");
        if (count <= 0) {
            log.error("count mast not be null");
            throw new CommonException("发券数量有误");
        }
        // Member source: if a vip_array key is present, or vip_id is missing, vip_array is used;
        // otherwise the single vip_id becomes a one-element array. For example, data {vip_id: "a"}
        // with no vip_array yields ["a"].
        JSONArray vip_array = data.containsKey("vip_array") || StringUtils.isNull(data.get("vip_id"))
                ? data.getJSONArray("vip_array") : new JSONArray().fluentAdd(data.getString("vip_id"));
        if ((vip_array == null) || (vip_array.isEmpty())) {
            log.error("vip array mast not be null");
            throw new CommonException("请选择发券会员");
        }
        String team_id = data.getString("team_id");
        String order_id = data.getString("order_id");
        String living_id = data.getString("living_id");
        String corp_code = coupon_type_info.getString("corp_code");


        LocalDate now = LocalDate.now();
        LocalDate begin_date = null;
        LocalDate end_date = null;
        DateTimeFormatter dt_format = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        if ("2".equals(verify_way)) {
            int verify_day = coupon_type_info.getIntValue("verify_day");
            if (verify_day <= 0) {
                log.error("verify day mast more then 0");
                throw new CommonException("优惠券有效天数有误");
            }
            String is_today = coupon_type_info.getString("is_today");
            if ("Y".equals(is_today)) {
                begin_date = now;

                // The end date is inclusive. With verify_day 7 and is_today "Y", a coupon made on
                // day D runs from D to D+6; with "N" it runs from D+1 to D+7.
                end_date = now.plus(verify_day, ChronoUnit.DAYS).plusDays(-1);
            } else if ("N".equals(is_today)) {
                begin_date = now.plusDays(1);

                end_date = begin_date.plus(verify_day, ChronoUnit.DAYS).plusDays(-1);
            }
        } else {
            log.info("--coupon_type_info---" + coupon_type_info);
            // For verify_way "1", both dates come from the type and must match yyyy-MM-dd exactly.
            // A parse error is logged and rethrown as CommonException.
            String begin_date_str = coupon_type_info.getString("begin_date");
            String end_date_str = coupon_type_info.getString("end_date");
            if ((StringUtils.isNull(begin_date_str)) || (StringUtils.isNull(end_date_str))) {
                log.error("coupon type begin date or end date mast be not null");
                throw new CommonException("优惠券有效时间段设置有误");
            }
            try {
                begin_date = LocalDate.parse(begin_date_str, dt_format);

                end_date = LocalDate.parse(end_date_str, dt_format);
            } catch (Exception e) {
                log.error(" error:" + e.getLocalizedMessage(), e);
                throw new CommonException("优惠券有效时间段设置有误");
            }
        }
        int vip_count = vip_array.size();
        String vip_data = null;
        Coupon c = null;
        String[] vip_info = null;
        String current_datetime_str = null;
        String is_cross_sales = coupon_type_info.getString("is_cross_sales");
        // The outer loop runs over copies and the inner loop over members, so count 2 with 3
        // members gives 6 coupons, ordered copy by copy. All coupons of one copy share one
        // creation timestamp string, and empty member entries are logged and skipped.
        for (int i = 0; i < count; i++) {
            current_datetime_str = TimeUtils.getTime(System.currentTimeMillis());
            for (int j = 0; j < vip_count; j++) {
                vip_data = vip_array.getString(j);
                if (StringUtils.isNull(vip_data)) {
                    log.error("vip data can not be null");
                } else {
                    c = new Coupon();
                    // Each coupon gets its own ObjectId here, before it leaves this method.
                    c.set_id(new ObjectId());
                    c.setCreator_id(user_id);
                    c.setCreated_date(current_datetime_str);
                    c.setModifier_id(user_id);
                    c.setModified_date(current_datetime_str);
                    c.setCorp_code(corp_code);
                    c.setIs_active("Y");

                    // Cross-sales entries are split on "§" into member id and phone. An entry that
                    // does not split into exactly two parts is logged and skipped without a
                    // coupon.
                    if ("Y".equalsIgnoreCase(is_cross_sales)) {
                        // cross-sales entries are "vip_id§phone"
                        vip_info = vip_data.split("§");
                        if ((vip_info == null) || (vip_info.length != 2)) {
                            log.error("vip data can not be null");
                            continue;
                        }
                        c.setVip_id(vip_info[0]);
                        c.setPhone(vip_info[1]);
                    } else {
                        c.setVip_id(vip_data);
                    }
                    c.setLiving_id(living_id);
                    c.setTeam_id(team_id);
                    c.setBegin_date(begin_date.format(dt_format));
                    c.setEnd_date(end_date.format(dt_format));
                    c.setCoupon_type_id(coupon_type_id);

                    // log_send_coupon_id, channel_code and activity_id come from the per-task
                    // request copy, while remarks comes from the coupon type rather than from the
                    // request.
                    c.setLog_send_coupon_id(data.getString("log_send_coupon_id"));
                    c.setOrder_id(order_id);

                    c.setChannel_code(data.getString("channel_code"));
                    c.setActivity_id(data.getString("activity_id"));

                    c.setRemarks(coupon_type_info.getString("remarks"));

                    coupon_list.add(c);
                }
            }
        }
        log.error("coupon count:" + coupon_list.size());
        return coupon_list;
    }

    /**
     * Returns the members that have a phone as batches of "id§phone" strings, and appends every
     * other id to no_has_phone_vip_array, an array the caller owns. A null or empty input is
     * returned as it is, without batching.
     */
    private JSONArray getVipPhone(JSONArray vip_id_array, JSONArray no_has_phone_vip_array) {
        if ((vip_id_array == null) || (vip_id_array.isEmpty())) {
            return vip_id_array;
        }
        int page_size = 500;
        // Working copy of the ids. Each id found with a phone is removed from it, so the ids left
        // at the end are those without one.
        JSONArray temp_vip_id_array = JSON.parseArray(vip_id_array.toJSONString());

        int vip_id_count = vip_id_array.size();
        int split_count = vip_id_count / page_size;
        if (vip_id_count % page_size > 0) {
            split_count++;
        }
        int begin_index = 0;
        int end_index = 0;
        Object[] vip_phone_param = null;
        List<Object> sub_vip_array = null;

        BasicDBObject vip_phone_query = new BasicDBObject();
        // The query matches def_vip documents whose vip_phone is neither empty nor null. The
        // projection asks only for vip_phone, and MongoDB includes _id by default. The $in clause
        // on vip_id is replaced for each page of 500 ids.
        vip_phone_query.put("vip_phone", new BasicDBObject("$nin", new Object[]{"", null}));

        DBCursor db_cursor = null;
        DBObject db_object = null;
        BasicDBObject show_key = new BasicDBObject("vip_phone", "1");

        Object _id = null;
        String vip_phone = null;

        StringBuilder vip_info_sb = new StringBuilder();
        List<String> vip_phone_list = new ArrayList<>();
        for (int i = 0; i < split_count; i++) {
            begin_index = i * page_size;
            end_index = (i + 1) * page_size;
            if (end_index > vip_id_count) {
                end_index = vip_id_count;
            }
            sub_vip_array = vip_id_array.subList(begin_index, end_index);

            vip_phone_param = sub_vip_array.toArray();

            vip_phone_query.put("vip_id", new BasicDBObject("$in", vip_phone_param));

            try {
                // A failed query skips only that page: its ids stay in the working copy and are
                // reported as having no phone.
                db_cursor = this.mongo_template.getCollection("def_vip").find(vip_phone_query, show_key);
            } catch (Exception e) {
                log.error("get vip phone by:" + vip_phone_query + " error:" + e.getLocalizedMessage(), e);
                continue;
            }

            while (db_cursor.hasNext()) {
                db_object = db_cursor.next();

                // The document _id serves as the member id, both in the output string and when
                // removing from the working copy, so it must match the ids in vip_array in string
                // form.
                _id = db_object.get("_id");
                
                vip_phone = StringUtils.valueOf(db_object.get("vip_phone"));
                if (StringUtils.isNotNull(vip_phone)) {
                    // The builder is cleared and reused for each output string.
                    vip_info_sb.setLength(0);
                    vip_info_sb.append(_id.toString()).append("§").append(vip_phone);
                    vip_phone_list.add(vip_info_sb.toString());

                    temp_vip_id_array.remove(_id.toString());
                }
            }
        }
        no_has_phone_vip_array.addAll(temp_vip_id_array);


        // Regroups the found entries into batches of 500, in the same shape as the plain id
        // batches. With 500 or fewer entries, including none, a single batch is returned, so an
        // empty result is [[]].
        JSONArray temp_vip_phone_array = new JSONArray();
        vip_id_count = vip_phone_list.size();
        if (vip_id_count > page_size) {
            split_count = vip_id_count / page_size;
            if (vip_id_count % page_size > 0) {
                split_count++;
            }
            for (int i = 0; i < split_count; i++) {
                begin_index = i * page_size;
                end_index = (i + 1) * page_size;
                if (end_index > vip_id_count) {
                    end_index = vip_id_count;
                }
                temp_vip_phone_array.add(JSONArray.parseArray(JSON.toJSONString(vip_phone_list.subList(begin_index, end_index))));
            }
        } else {
            temp_vip_phone_array.add(JSONArray.parseArray(JSON.toJSONString(vip_phone_list)));
        }
        return temp_vip_phone_array;
    }

    /**
     * Builds one error record: audit fields from send_info's user_id, the batch id, channel_code,
     * activity_id and remarks copied from the request, the message, and the whole request object.
     * A null send_info leaves the copied fields null.
     */
    private LogErrSendCoupon init(JSONObject send_info, String log_send_coupon_id, String error_mes) {
        LogErrSendCoupon log_err_send_coupon = new LogErrSendCoupon();
        String current_datetime = TimeUtils.getTime(System.currentTimeMillis());

        String user_id = null;
        String channel_code = null;
        String activity_id = null;
        String remarks = null;
        if (send_info != null) {
            user_id = send_info.getString("user_id");
            channel_code = send_info.getString("channel_code");
            activity_id = send_info.getString("activity_id");
            remarks = send_info.getString("remarks");
        }
        log_err_send_coupon.set_id(new ObjectId());
        log_err_send_coupon.setCreator_id(user_id);
        log_err_send_coupon.setCreated_date(current_datetime);
        log_err_send_coupon.setModifier_id(user_id);
        log_err_send_coupon.setModified_date(current_datetime);

        log_err_send_coupon.setLog_sendcoupon_id(log_send_coupon_id);

        log_err_send_coupon.setChannel_code(channel_code);
        log_err_send_coupon.setActivity_id(activity_id);

        log_err_send_coupon.setRemarks(remarks);
        log_err_send_coupon.setErr_message(error_mes);
        log_err_send_coupon.setSend_info(send_info);

        return log_err_send_coupon;
    }

    /**
     * Pairs a submitted task's future with the request copy and coupon type it was given, so the
     * collection loop can report a failure together with its inputs.
     */
    private final class SendCouponContext {
        private JSONObject send_info;
        private JSONObject coupon_type_info;
        private Future<List<Coupon>> future;

        public SendCouponContext() {
        }

        public JSONObject getSend_info() {
            return this.send_info;
        }

        public JSONObject getCoupon_type_info() {
            return this.coupon_type_info;
        }

        public Future<List<Coupon>> getFuture() {
            return this.future;
        }

        public void setSend_info(JSONObject send_info) {
            this.send_info = send_info;
        }

        public void setCoupon_type_info(JSONObject coupon_type_info) {
            this.coupon_type_info = coupon_type_info;
        }

        public void setFuture(Future<List<Coupon>> future) {
            this.future = future;
        }

        /**
         * Equality compares all three fields with null-safe checks. hashCode below mixes the same
         * fields, with 59 as the multiplier and 43 for a null field, which keeps the two methods
         * consistent.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof SendCouponContext)) {
                return false;
            }
            SendCouponContext other = (SendCouponContext) o;

            Object this$send_info = getSend_info();
            Object other$send_info = other.getSend_info();
            if (this$send_info == null ? other$send_info != null : !this$send_info.equals(other$send_info)) {
                return false;
            }
            Object this$coupon_type_info = getCoupon_type_info();
            Object other$coupon_type_info = other.getCoupon_type_info();
            if (this$coupon_type_info == null ? other$coupon_type_info != null : !this$coupon_type_info.equals(other$coupon_type_info)) {
                return false;
            }
            Object this$future = getFuture();
            Object other$future = other.getFuture();
            return !(this$future == null ? other$future != null : !this$future.equals(other$future));
        }


        @Override
        public int hashCode() {
            int PRIME = 59;
            int result = 1;
            Object $send_info = getSend_info();
            result = result * PRIME + ($send_info == null ? 43 : $send_info.hashCode());
            Object $coupon_type_info = getCoupon_type_info();
            result = result * PRIME + ($coupon_type_info == null ? 43 : $coupon_type_info.hashCode());
            Object $future = getFuture();
            result = result * PRIME + ($future == null ? 43 : $future.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "SendCouponUtils.SendCouponContext(send_info=" + getSend_info() + ", coupon_type_info=" + getCoupon_type_info() + ", future=" + getFuture() + ")";
        }
    }
    /**
     * Standalone entry point that runs the same empty check and yyyy-MM-dd parsing as the
     * verify_way "1" branch on two literal strings. The parsed values are discarded, and a parse
     * exception is rethrown as CommonException.
     */
    public static void main(String[] args) {
        String begin_date_str = "2020-01-06 00:00:00";
        String end_date_str = "2020-02-07 00:00:00";
        if ((StringUtils.isNull(begin_date_str)) || (StringUtils.isNull(end_date_str))) {
            log.error("coupon type begin date or end date mast be not null");
            throw new CommonException("优惠券有效时间段设置有误");
        }
        DateTimeFormatter dt_format = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        try {
            LocalDate begin_date = LocalDate.parse(begin_date_str, dt_format);

            LocalDate end_date = LocalDate.parse(end_date_str, dt_format);
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
            throw new CommonException("优惠券有效时间段设置有误");
        }
    }
}
