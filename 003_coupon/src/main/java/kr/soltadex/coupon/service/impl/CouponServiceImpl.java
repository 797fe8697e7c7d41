/*
 * Issues coupons and prices orders with coupons, using the MongoDB collections def_coupon_type,
 * def_coupon, def_order, def_activity_order and def_vip, plus Redis and a remote UI agent. The
 * issuing methods create coupons in three ways: straight from one coupon type, as a caller-built
 * batch, or after payment by matching active order activities and scaling their coupon counts. The
 * query methods list the money cards, vouchers, coupons and tier discounts that an unpaid order
 * can use. They all start from getOrderInfo, which marks the products that may be discounted. The
 * calculation methods apply vouchers, a coupon and a discount to the order JSON through
 * CalculationOrderUtils and cache the result in Redis under orderDiscountInfo_ plus the order id.
 * checkOrderCoupons and saveOrderDiscountV2 later read that cached plan back to validate it and
 * then consume the benefits.
 */
package kr.soltadex.coupon.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.soltadex.business.common.agent.UiAgent;
import kr.soltadex.business.entity.coupon.Coupon;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.JSONArraySortUtil;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.coupon.service.common.CalculationOrderUtils;
import kr.soltadex.coupon.service.common.ProductRedisUtils;
import kr.soltadex.coupon.service.common.SendCouponResult;
import kr.soltadex.coupon.service.common.SendCouponUtils;
import kr.soltadex.coupon.service.common.UserUtils;
import kr.soltadex.coupon.service.define.CouponService;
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

/**
 * Spring service implementing CouponService. Apart from the static logger, every field is an
 * injected collaborator, so each method works only on its arguments and those shared stores and
 * agents.
 */
@Service
public class CouponServiceImpl implements CouponService {

    private static final Logger log = LogManager.getLogger(CouponServiceImpl.class);

    /**
     * Only getCouponTypeArray uses this service, to load one coupon type definition by id. The
     * definition comes back as a JSON string under the message key of the response data.
     */
    @Autowired
    CouponTypeService couponTypeService;

    @Autowired
    MongoTemplate mongoTemplate;

    /**
     * Two overloads are used. One builds Coupon entities from request data and a coupon type, and
     * sendCoupon inserts them itself. The other takes an array of send parameters and returns a
     * result JSON whose success_count decides the outcome.
     */
    @Autowired
    SendCouponUtils sendCouponUtils;

    /**
     * Does the money arithmetic for money cards, vouchers, coupons and discounts on the order
     * JSON, and persists the final plan in saveOrderDiscountV2. This class only decides which
     * benefits reach it and in what order.
     */
    @Autowired
    CalculationOrderUtils calculationOrderUtils;

    /**
     * Returns a cached product as a map. getOrderInfo and queryCouponByOrderIdV1 read its
     * can_mini_show, fix_price and seckill_price flags to exclude products from discounts.
     */
    @Autowired
    ProductRedisUtils productRedisUtils;

    /**
     * Remote gateway for the member-facing data: money card lists and payments, member coupon
     * lists, tier discounts and the CRM redemption endpoint.
     */
    @Autowired
    UiAgent uiAgent;

    /**
     * Holds the priced order JSON under orderDiscountInfo_ plus the order id, written by
     * calculationOrder and calculationBestOrderDis and read by checkOrderCoupons and
     * saveOrderDiscountV2.
     */
    @Autowired
    RedisClient redisClient;

    /**
     * Used only by queryMoneyCardByOrderId, to read the store_id of the user recorded on the
     * order.
     */
    @Autowired
    UserUtils userUtils;

    /**
     * Issues coupons of a single coupon type from a request. It validates user_id, coupon_type_id
     * and a positive count, loads the type from def_coupon_type by ObjectId and converts it to a
     * fastjson object. SendCouponUtils then builds the Coupon entities, which are inserted with
     * one insertAll call. Every validation or lookup failure returns FAILED with code -1 before
     * anything is written.
     */
    @Override
    public DataResponse sendCoupon(DataRequest dataRequest) {
        DataResponse response = new DataResponse();
        JSONObject data = dataRequest.getData();
        if (data == null || data.isEmpty()) {
            log.error("para is null");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("参数不能为空");
        }

        // user_id is only checked for presence here. The whole data object is passed on to
        // SendCouponUtils below, so its other keys reach the coupon builder unchanged.
        String user_id = data.getString("user_id");
        if (StringUtils.isNull(user_id)) {
            log.error("user id mast not be null");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("请先登陆");
        }

        String coupon_type_id = data.getString("coupon_type_id");
        if (StringUtils.isNull(coupon_type_id)) {
            log.error("coupon type id mast not be null");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择发送的券");
        }

        // getIntValue yields 0 for a missing or null count, so an absent count is rejected the
        // same way as an explicit 0 or a negative value.
        int count = data.getIntValue("count");
        if (count <= 0) {
            log.error("count mast more then 0");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("请维护发券数量");
        }

        String remarks = data.getString("remarks");

        BasicDBObject coupon_type_query = new BasicDBObject();
        try {
            // The ObjectId constructor throws for a string that is not a valid 24-digit hex id.
            // That is caught and reported as a bad coupon definition rather than passed on to the
            // query.
            coupon_type_query.put("_id", new ObjectId(coupon_type_id));
        } catch (Exception e) {
            log.error("string to objectid error:" + e.getLocalizedMessage(), e);
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("券定义有误");
        }
        DBObject db_object = null;
        try {
            db_object = mongoTemplate
                    .getCollection("def_coupon_type").findOne(coupon_type_query);
        } catch (Exception e) {
            log.error("get coupon type by:" + coupon_type_query + " error:" + e.getLocalizedMessage(), e);
            // A query exception and a missing document produce the same message. Only the log line
            // tells them apart.
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("未找到券定");
        }
        if (db_object == null) {
            log.error("not find coupon type by:" + coupon_type_query);
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("未找到券定");
        }

        Object _id = db_object.get("_id");
        Map map = db_object.toMap();
        map.put("_id", _id.toString());
        map.remove("_id");
        JSONObject coupon_type_info = null;
        try {
            // The Mongo document is turned into a JSON string and parsed again, so SendCouponUtils
            // receives a fastjson JSONObject instead of a driver DBObject.
            coupon_type_info = JSONObject.parseObject(JSON.toJSONString(map));
        } catch (Exception e) {
            log.error("dbobject to jsonobject error:" + e.getLocalizedMessage(), e);
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("券定义有误");
        }

        List<Coupon> coupon_array = sendCouponUtils.sendCoupon(data, coupon_type_info);

        // An empty list is treated like a failed build, so insertAll is never reached with nothing
        // to insert.
        if (coupon_array == null || coupon_array.size() <= 0) {
            log.error("coupon list mast not be empty");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("发券失败");
        }
        try {
            mongoTemplate.insertAll(coupon_array);
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("发券失败");
        }

        return response.setStatus(Status.SUCCESS).setCode("0");
    }


    /**
     * Runs after an order is paid. It refuses with code -2 if def_coupon already holds active
     * coupons for this order, then loads the paid order with only the fields it needs. It finds
     * every active retailSendCoupon activity whose product rule and time window match, works out
     * how many times each activity's coupon set may be sent, and sends all of them in one batch.
     * Unless a send exception returns early, it then stamps is_need_send_coupon on the order: 1
     * when something was sent, 2 when the batch reported no success, 0 when no activity applied.
     */
    @Override
    public DataResponse orderPaySuccessSendCoupon(DataRequest dataRequest) {
        DataResponse response = new DataResponse();
        JSONObject data = dataRequest.getData();
        if (data == null || data.isEmpty()) {
            log.error("para is null");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("参数不能为空");
        }

        String order_id = data.getString("order_id");
        if (StringUtils.isNull(order_id)) {
            log.error("order id mast not be null");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单信息有误");
        }

        // 查看发券
        BasicDBObject coupon_query = new BasicDBObject("order_id", order_id);
        // Only live coupons (is_active Y) linked to this order count. A second call after a
        // successful send stops here with code -2, so the same order is not rewarded twice.
        coupon_query.put("is_active", "Y");
        long coupon_count = 0;
        try {
            coupon_count = mongoTemplate.getCollection("def_coupon").count(coupon_query);
        } catch (Exception e) {
            log.error("get coupon count by:" + coupon_query + " error:" + e.getLocalizedMessage(), e);
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("查询券发送数据失败");
        }
        if (coupon_count > 0) {
            log.error("order:" + order_id + " already send coupon");
            return response.setStatus(Status.FAILED).setCode("-2").setMsg("不能重复发券");
        }

        BasicDBObject order_query = new BasicDBObject();
        try {
            order_query.put("_id", new ObjectId(order_id));
        } catch (Exception e) {
            log.error("string to objectid error:" + e.getLocalizedMessage(), e);
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单信息有误");
        }
        // The order must be paid (pay_status 1) to match. An unpaid or unknown order, or a
        // malformed id, produces the same 订单信息有误 failure.
        order_query.put("pay_status", "1");

        // The projection limits the returned order to these top-level fields and these product
        // subfields. Everything read later from order_info comes from this list or from _id.
        BasicDBObject show_key = new BasicDBObject();
        show_key.put("creator_id", "1");
        show_key.put("order_vip", "1");
        show_key.put("order_time", "1");
        show_key.put("order_freight", "1");
        show_key.put("trade_type", "1");
        show_key.put("order_amount_pay", "1");
        show_key.put("order_num", "1");
        show_key.put("productList.corp_code", "1");
        show_key.put("productList.product_id", "1");
        show_key.put("productList.product_num", "1");
        show_key.put("productList.product_amount", "1");
        DBObject db_object = null;
        try {
            db_object = mongoTemplate.getCollection("def_order").findOne(order_query, show_key);
        } catch (Exception e) {
            // A query exception is only logged. The null check below turns it into the same
            // failure as a missing order.
            log.error("get order by:" + order_query + " error:" + e.getLocalizedMessage(), e);
        }
        if (db_object == null) {
            log.error("not find order by:" + order_query);
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单信息有误");
        }

        Map map = db_object.toMap();
        Object _id = db_object.get("_id");
        // The ObjectId is replaced by its hex string under id before the map is turned into JSON,
        // so the rest of the method sees plain strings.
        map.put("id", _id.toString());
        map.remove("_id");

        JSONObject order_info = null;
        try {
            order_info = JSONObject.parseObject(JSON.toJSONString(map));
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }

        // A conversion error is only logged, and the null-or-empty check handles it. An order that
        // projects to an empty document fails the same way.
        if (order_info == null || order_info.isEmpty()) {
            log.error("order is null");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单信息有误");
        }

        // 获取信息
        JSONObject vip_info = order_info.getJSONObject("order_vip");
        // The VIP is required because each coupon is sent to that single member and the per-member
        // max_count cap is counted against vip_id.
        if (vip_info == null || vip_info.isEmpty()) {
            log.error("order:" + order_id + " not find vip info");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单会员信息有误");
        }
        String vip_id = vip_info.getString("vip_id");
        if (StringUtils.isNull(vip_id)) {
            log.error("order:" + order_id + " vip id is null");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单会员信息有误");
        }


        // 获取商品信息
        String corp_code = null;
        JSONArray product_array = order_info.getJSONArray("productList");
        if (product_array == null || product_array.isEmpty()) {
            log.error("order product is null");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单信息有误");
        }
        List<String> product_id_array = new ArrayList<String>();
        int product_count = product_array.size();
        JSONObject product_info = null;
        String product_id = null;
        String temp_corp_code = null;
        // Collects the product ids of the order, skipping lines without one, and takes corp_code
        // from the first such line that has one. For example, lines A (no corp), B (corp X) and C
        // (corp Y) give ids [A, B, C] and corp_code X.
        for (int i = 0; i < product_count; i++) {
            product_info = product_array.getJSONObject(i);

            product_id = product_info.getString("product_id");
            if (StringUtils.isNull(product_id)) {
                log.error("product id is null");
                continue;
            }
            product_id_array.add(product_id);

            temp_corp_code = product_info.getString("corp_code");
            if (StringUtils.isNull(corp_code) && StringUtils.isNotNull(temp_corp_code)) {
                corp_code = temp_corp_code;
            }
        }
        // The driver takes $in and $nin operands as arrays, so the id list is copied into an
        // Object array once and reused by both product clauses.
        Object[] product_id_object_array = product_id_array.toArray(new Object[product_id_array.size()]);

        JSONObject result_data = null;
        // 查询活动
        BasicDBList and_activity_query_list = new BasicDBList();
        and_activity_query_list.add(new BasicDBObject("activity_type", "retailSendCoupon"));
        and_activity_query_list.add(new BasicDBObject("activity_status", "1"));
        BasicDBObject send_type_query = new BasicDBObject();
        and_activity_query_list.add(send_type_query);
        BasicDBList or_product_activity_list = new BasicDBList();
        // $eq with an empty array matches documents whose product_array is exactly []. Together
        // with $exists false, this admits activities that name no products at all.
        or_product_activity_list.add(new BasicDBObject("product_array", new BasicDBObject("$eq", new Object[]{})));
        or_product_activity_list
                .add(new BasicDBObject("product_array", new BasicDBObject("$exists", false)));
        or_product_activity_list.add(new BasicDBObject("product_array",
                new BasicDBObject("$in", product_id_object_array)));
        BasicDBList include_product_list = new BasicDBList();
        BasicDBObject type_product_activity_query = new BasicDBObject("send_type", "2");
        type_product_activity_query.put("is_exclude_product", "N");
        include_product_list.add(type_product_activity_query);
        include_product_list.add(new BasicDBObject("$or", or_product_activity_list));
        BasicDBObject include_product_query = new BasicDBObject("$and", include_product_list);

        BasicDBObject exclude_product_query = new BasicDBObject();
        exclude_product_query.put("send_type", "2");
        exclude_product_query.put("is_exclude_product", "Y");
        exclude_product_query.put("product_array", new BasicDBObject("$nin", product_id_object_array));
        BasicDBList or_activity_product_list = new BasicDBList();
        or_activity_product_list.add(include_product_query);
        or_activity_product_list.add(exclude_product_query);

        // The amount-based branch carries no product condition, so such activities are filtered
        // only by the amount check inside the loop.
        BasicDBObject order_amount_activity_query = new BasicDBObject("send_type", "1");

        BasicDBList or_list = new BasicDBList();
        or_list.add(new BasicDBObject("$or", or_activity_product_list));
        or_list.add(order_amount_activity_query);
        send_type_query.put("$or", or_list);

        BasicDBObject order_pay_type_query = new BasicDBObject();
        and_activity_query_list.add(order_pay_type_query);

        BasicDBObject activity_date_query = new BasicDBObject();
        and_activity_query_list.add(activity_date_query);
        // start_time, end_time and order_time are compared as strings. The window, inclusive at
        // both ends, orders correctly only when all three use the same fixed-width date-time
        // format.
        String order_datetime = order_info.getString("order_time");
        activity_date_query.put("start_time", new BasicDBObject("$lte", order_datetime));
        activity_date_query.put("end_time", new BasicDBObject("$gte", order_datetime));

        BasicDBObject activity_query = new BasicDBObject("$and", and_activity_query_list);
        // The order projection object is cleared and reused for the activity projection. Any key
        // added above would otherwise leak into this query.
        show_key.clear();
        show_key.put("max_count", "1");
        show_key.put("send_type", "1");
        show_key.put("order_amount", "1");
        show_key.put("product_count", "1");
        show_key.put("max_coupon_count", "1");
        show_key.put("is_superposition", "1");
        show_key.put("coupon_type_array", "1");
        show_key.put("product_array", "1");
        DBCursor db_cursor = null;
        try {
            db_cursor = mongoTemplate.getCollection("def_activity_order").find(activity_query, show_key);
        } catch (Exception e) {
            log.error("get activity by:" + activity_query + " error:" + e.getLocalizedMessage(), e);
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("查询活动失败");
        }
        int max_count = 0;
        String send_type = null;
        String is_superposition = null;
        JSONArray coupon_type_array = null;
        JSONObject activity_info = null;
        String activity_id = null;
        long can_send_coupon_count = 0;

        double activity_amount = 0.00;
        int send_coupon_radices_count = 0;
        int coupon_type_count = 0;
        JSONObject coupon_type_info = null;
        // Whole-order values, used when an activity names no products: the rounded paid amount and
        // order_num as the item count. creator_id becomes the user_id recorded on the sent
        // coupons.
        double order_amount = NumberUtil.round(order_info.getDoubleValue("order_amount_pay"));
        int order_product_count = order_info.getIntValue("order_num");
        String user_id = order_info.getString("creator_id");
        JSONArray activity_product_array = null;
        JSONArray send_coupon_param_array = new JSONArray();

        SendCouponResult scr = null;
        int single_coupon_count = 0;
        int coupon_type_length = 0;
        // Each activity is evaluated in turn. Per-activity values are reassigned at the top of
        // every pass, so nothing from a skipped activity carries over to the next one.
        while (db_cursor.hasNext()) {
            db_object = db_cursor.next();
            _id = db_object.get("_id");

            activity_info = JSONObject.parseObject(JSON.toJSONString(db_object.toMap()));
            activity_info.remove("_id");
            activity_info.put("id", _id.toString());

            // The activity id string is used both to count this member's earlier coupons from the
            // activity and as activity_id in the send parameter, which links the two together.
            activity_id = _id.toString();

            max_count = activity_info.getIntValue("max_count");
            send_type = activity_info.getString("send_type");

            is_superposition = activity_info.getString("is_superposition");

            coupon_type_array = activity_info.getJSONArray("coupon_type_array");

            // 如果订单包含数量大于活动设定数量,跳过该活动
            product_count = activity_info.getIntValue("product_count");

            activity_amount = NumberUtil.round(activity_info.getDoubleValue("order_amount"));

            // An activity without coupon types cannot send anything, so it is skipped without
            // affecting the others.
            if (coupon_type_array == null || coupon_type_array.isEmpty()) {
                log.error("not set coupon type");
                continue;
            }

            // single_coupon_count is the number of coupons one send of this activity issues. For
            // example, types with counts 2 and 1 give 3. The max_count cap uses it to turn issued
            // coupons back into sends.
            single_coupon_count = 0;
            coupon_type_length = coupon_type_array.size();
            for (int i = 0; i < coupon_type_length; i++) {
                coupon_type_info = coupon_type_array.getJSONObject(i);
                single_coupon_count += coupon_type_info.getIntValue("count");
            }

            // 累计选中商品的数量和总额
            int can_order_product_count = 0;
            double can_order_product_amount = 0.00;
            // When the activity names products, retainAll narrows its list to those in the order,
            // and the amount and count are summed over the matching order lines. For example,
            // activity [A, B, Z] and lines A (amount 30, num 2), C (50, 1), B (20, 1) give [A, B],
            // amount 50 and count 3. Otherwise the whole order's amount and count are used.
            activity_product_array = activity_info.getJSONArray("product_array");
            if (activity_product_array != null && !activity_product_array.isEmpty()) {
                activity_product_array.retainAll(product_id_array);
                int temp_product_count = product_array.size();
                for (int i = 0; i < temp_product_count; i++) {
                    product_info = product_array.getJSONObject(i);

                    if (!activity_product_array.contains(product_info.getString("product_id"))) {
                        continue;
                    }

                    can_order_product_amount = NumberUtil
                            .round(can_order_product_amount + NumberUtil.round(product_info.getDoubleValue("product_amount")));

                    can_order_product_count += product_info.getIntValue("product_num");
                }
            } else {
                can_order_product_count = order_product_count;
                can_order_product_amount = order_amount;
            }

            // Threshold check: send_type 1 needs the eligible amount to reach the activity's
            // order_amount. Any other send_type needs the eligible count to reach product_count.
            // For example, a threshold of 100 against an eligible 50 skips the activity.
            if ("1".equals(send_type)) {
                if (activity_amount > can_order_product_amount) {
                    log.error("activity:" + activity_info + " amount more then order:" + order_info);
                    continue;
                }
            } else {
                if (product_count > can_order_product_count) {
                    log.error("activity:" + activity_info + " count more then order product:"
                            + can_order_product_count);
                    continue;
                }
            }

            // With stacking (Y) the activity fires once per full threshold: an eligible 250
            // against 100 gives 2, and 7 items against 3 gives 2. A zero amount threshold is
            // replaced by the eligible amount, giving 1, and a zero count threshold by 1. Without
            // stacking it fires once.
            if ("Y".equalsIgnoreCase(is_superposition)) {
                if ("1".equals(send_type)) {
                    if (activity_amount <= 0) {
                        activity_amount = can_order_product_amount;
                    }
                    send_coupon_radices_count = (int) (can_order_product_amount / activity_amount);

                } else {

                    if (product_count <= 0) {
                        product_count = 1;
                    }
                    send_coupon_radices_count = can_order_product_count / product_count;
                }
            } else {
                send_coupon_radices_count = 1;
            }


            // A positive max_count caps sends per member. Active coupons this VIP already holds
            // from the activity are divided by single_coupon_count to get past sends. For example,
            // max 3 with 4 coupons at 2 per send gives 2 sends so far, 1 remaining, min(1, 2) = 1.
            // max_count of 0 or less means no cap.
            if (max_count > 0) {
                // 查询活动券已经发放数量
                BasicDBObject match_query = new BasicDBObject();
                match_query.clear();
                match_query.put("activity_id", activity_id);
                match_query.put("vip_id", vip_id);
                match_query.put("is_active", "Y");
                try {
                    coupon_count = mongoTemplate.getCollection("def_coupon").count(match_query);
                } catch (Exception e) {
                    log.error("get coupon by:" + coupon_query + " error:" + e.getLocalizedMessage(), e);
                    db_cursor.close();
                    return response.setStatus(Status.FAILED).setCode("-1").setMsg("查询券发送数据失败");
                }
                // 按单次发券数量折算已发放次数
                if (coupon_count > 0) {
                    coupon_count = coupon_count / single_coupon_count;
                }
                if (coupon_count >= max_count) {
                    log.error("current coupon count:" + coupon_count + " more then verify count:" + max_count);
                    continue;
                }

                can_send_coupon_count = max_count - coupon_count;
                can_send_coupon_count = Integer.min((int) can_send_coupon_count, send_coupon_radices_count);
            } else {
                can_send_coupon_count = send_coupon_radices_count;
            }

            // One send parameter is built per qualifying activity: a single-member vip_array, the
            // first product's corp_code, the order creator as user_id, and a fixed paysuccess
            // channel with a fixed remark.
            JSONArray vip_array = new JSONArray();
            vip_array.add(vip_id);
            JSONObject send_coupon_param = new JSONObject();
            JSONArray temp_coupon_type_array = null;
            send_coupon_param.clear();
            send_coupon_param.put("corp_code", corp_code);
            send_coupon_param.put("user_id", user_id);
            send_coupon_param.put("order_id", order_id);
            send_coupon_param.put("vip_array", vip_array);
            send_coupon_param.put("activity_id", activity_id);
            send_coupon_param.put("channel_code", "paysuccess");
            send_coupon_param.put("remarks", "支付成功自动发券");

            // Each type's count is multiplied by the number of sends, and offline types are
            // dropped. If any type cannot be resolved, the exception leaves the array null, and
            // the null check below aborts the whole method after closing the cursor, not just this
            // activity.
            try {
                temp_coupon_type_array = getCouponTypeArray(coupon_type_array, (int) can_send_coupon_count);
            } catch (CommonException e) {
                log.error(" error:" + e.getLocalizedMessage(), e);
            } catch (Exception e) {
                log.error(" error:" + e.getLocalizedMessage(), e);
            }

            // 只有线下券的活动,跳过该活动
            if (temp_coupon_type_array != null && temp_coupon_type_array.isEmpty()) {
                continue;
            }
            if (temp_coupon_type_array == null) {
                log.error("coupon type data is null");
                response.setStatus(Status.FAILED).setCode("-1").setMsg("查询券类型失败");
                db_cursor.close();
                return response;
            }
            send_coupon_param.put("coupon_type_array", temp_coupon_type_array);

            send_coupon_param_array.add(send_coupon_param);
        }
        // The cursor is closed here after the loop. The early returns inside the loop close it
        // themselves.
        db_cursor.close();

        // 发送
        String send_coupon_status = "0";
        // All qualifying activities go out in one batch call. If that call throws, the method
        // returns before the order update, so is_need_send_coupon keeps its previous value.
        if (send_coupon_param_array.size() > 0) {
            result_data = null;
            int success_count = 0;
            try {
                result_data = sendCouponUtils.sendCoupon(send_coupon_param_array);
            } catch (Exception e) {
                log.error("send coupon error:" + e.getLocalizedMessage(), e);
                return response.setStatus(Status.FAILED).setCode("-1").setMsg("发送失败");
            }
            // A null or empty result leaves success_count at 0, so it is reported as a failed send
            // and the order is flagged 2.
            if (result_data != null && !result_data.isEmpty()) {
                success_count = result_data.getIntValue("success_count");
                response.setData(result_data);
            }
            if (success_count <= 0) {
                send_coupon_status = "2";
                response.setStatus(Status.FAILED).setCode("-1").setMsg("发送失败");
            } else {
                send_coupon_status = "1";
                response.setStatus(Status.SUCCESS).setCode("0").setMsg("发送成功");
            }
        } else {
            // Finding no activity is not an error: the response is SUCCESS and the order is
            // flagged 0.
            log.error("not activity can use ");
            response.setStatus(Status.SUCCESS).setCode("0").setMsg("没有适合的发券活动");
        }

        // 更新订单发券状态
        BasicDBObject update_query = new BasicDBObject();
        update_query.put("order_id", order_id);
        BasicDBObject update_data = new BasicDBObject("$set", new BasicDBObject("is_need_send_coupon", send_coupon_status));
        try {
            mongoTemplate.getCollection("def_order").update(update_query, update_data);
        } catch (Exception e) {
            log.error("update order by:" + update_query + " update data:" + update_data + " error:"
                    + e.getLocalizedMessage(), e);
        }

        return response;
    }

    /**
     * Sends coupons described by a caller-built send_info with the given coupon types. Each type
     * is resolved through getCouponTypeArray with multiplier 1, so the requested counts are kept
     * and offline types are dropped. If none remain, or any lookup fails, the request fails.
     * Otherwise the result JSON from SendCouponUtils becomes the response data, even when it
     * reports partial success.
     */
    @Override
    public DataResponse batchSendCoupon(DataRequest dataRequest) {
        DataResponse response = new DataResponse();
        JSONObject data = dataRequest.getData();
        log.error("data:" + data);
        if (data == null || data.isEmpty()) {
            log.error("para is null");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("参数不能为空");
        }
        JSONObject send_info = data.getJSONObject("send_info");
        if (send_info == null || send_info.isEmpty()) {
            log.error("send info mast not be null");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("发券信息不能为空");
        }
        JSONArray coupon_type_array = data.getJSONArray("coupon_type_array");
        if (coupon_type_array == null || coupon_type_array.isEmpty()) {
            log.error("send info mast not be null");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("券类型不能为空");
        }
        JSONArray temp_coupon_type_array = null;
        try {
            // With multiplier 1 each count stays as given. A CommonException from an unresolvable
            // type leaves the array null, which the following check reports as a failure.
            temp_coupon_type_array = getCouponTypeArray(coupon_type_array, 1);
        } catch (CommonException e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        if (temp_coupon_type_array == null || temp_coupon_type_array.isEmpty()) {
            log.error("coupon type data is null");
            response.setStatus(Status.FAILED).setCode("-1").setMsg("查询券类型失败");
            return response;
        }

        // send_info itself is changed to carry the resolved types and is sent as a one-element
        // batch, the same shape orderPaySuccessSendCoupon builds for each activity.
        send_info.put("coupon_type_array", temp_coupon_type_array);
        JSONArray send_coupon_param_array = new JSONArray();
        send_coupon_param_array.add(send_info);
        JSONObject result_data = null;
        try {
            result_data = sendCouponUtils.sendCoupon(send_coupon_param_array);
            response.setStatus(Status.SUCCESS).setCode("0").setData(result_data);
        } catch (Exception e) {
            log.error("send coupon error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("发券失败");
        }
        return response;
    }

    /**
     * Lists the member's money cards for an unpaid order, largest LEFT_AMOUNT first. The list is
     * empty when no product is discountable or the order's user belongs to a store whose id starts
     * with S or T. The method fails when the paid amount rounds to 0 or below. Cards come from the
     * vipMoneyCards endpoint with use_type order, using the order_vip object as parameters.
     */
    @Override
    public DataResponse queryMoneyCardByOrderId(DataRequest dataRequest) {

        DataResponse response = new DataResponse();
        JSONObject data = dataRequest.getData();
        if (data == null || data.isEmpty()) {
            log.error("para is null");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("参数不能为空");
        }
        String orderId = data.getString("order_id");
        if (StringUtils.isNull(orderId)) {
            log.error("order id mast not be null");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单信息有误");
        }
        JSONObject resultData = new JSONObject();
        JSONObject orderInfo = null;
        JSONArray moneyCards = new JSONArray();
        try {
            // getOrderInfo throws CommonException when the order is missing, has no VIP id or has
            // no products. Its message is returned as the response msg.
            orderInfo = getOrderInfo(orderId);
            if (!"0".equals(orderInfo.getString("pay_status"))) {
                resultData.put("list", moneyCards);
                return response.setStatus(Status.SUCCESS).setCode("0").setData(resultData);
            }
        } catch (Exception e) {
            return response.setStatus(Status.FAILED).setCode("-1").setMsg(e.getMessage());

        }
        JSONArray canDisProductList = orderInfo.getJSONArray("canDisProductList");
        if (canDisProductList.size() == 0) {
            resultData.put("list", moneyCards);
            return response.setStatus(Status.SUCCESS).setCode("0").setData(resultData);
        }
        if (StringUtils.isNotNull(orderInfo.getString("user_id"))) {
            String userId = orderInfo.getString("user_id");

            // Users whose store id begins with S or T get no card list. A user without a store id,
            // or an order without user_id, goes on to the amount check.
            String storeId = userUtils.getUser(userId).getString("store_id");
            if (StringUtils.isNotNull(storeId) && (storeId.startsWith("S") || storeId.startsWith("T"))) {
                resultData.put("list", moneyCards);
                return response.setStatus(Status.SUCCESS).setCode("0").setData(resultData);
            }
        }
        double orderAmountPay = NumberUtil.round(orderInfo.getDoubleValue("order_amount_pay"));
        if (orderAmountPay <= 0) {
            log.error("order amount is 0 can't use coupon");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单金额为0，不需要使用优惠券");
        }

        // The order_vip object from the order JSON is changed in place to add use_type before
        // being sent as request parameters.
        JSONObject param = orderInfo.getJSONObject("order_vip");
        param.put("use_type", "order");
        moneyCards = uiAgent.getData(param, "/mini/moneyCard/vipMoneyCards").getJSONArray("data");
        // The list is ordered by LEFT_AMOUNT compared as doubles, descending, so the card with the
        // most balance comes first.
        moneyCards = JSONArraySortUtil.sortDesc(moneyCards, "LEFT_AMOUNT", "double");
        resultData.put("list", moneyCards);
        response.setStatus(Status.SUCCESS).setCode("0").setData(resultData);
        return response;
    }

    //查询优惠券中的消费券
    @Override
    public DataResponse queryVoucherByOrderId(DataRequest dataRequest) {

        // Builds the voucher list for an unpaid order. It fetches the member's offline coupons and
        // keeps coupon_type 4 entries whose voucher_type is 积分兑券 or 消费券. Each kept entry is
        // flagged can_use by whether the discountable amount left after the caller's
        // already-chosen vouchers still reaches its min_amount. The list is returned sorted by
        // coupon_value, descending. Any discountable product with a brand other than leysen makes
        // the list empty.
        DataResponse response = new DataResponse();
        JSONObject data = dataRequest.getData();
        if (data == null || data.isEmpty()) {
            log.error("para is null");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("参数不能为空");
        }
        String orderId = data.getString("order_id");

        if (StringUtils.isNull(orderId)) {
            log.error("order id mast not be null");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单信息有误");
        }
        String vip_id = data.getString("vip_id");


        JSONObject resultData = new JSONObject();
        JSONObject orderInfo = null;
        JSONArray couponList = new JSONArray();
        try {
            orderInfo = getOrderInfo(orderId);
            if (!"0".equals(orderInfo.getString("pay_status"))) {
                resultData.put("list", couponList);
                return response.setStatus(Status.SUCCESS).setCode("0").setData(resultData);
            }
        } catch (Exception e) {
            return response.setStatus(Status.FAILED).setCode("-1").setMsg(e.getMessage());
        }
        double orderAmountPay = NumberUtil.round(orderInfo.getDoubleValue("order_amount_pay"));
        if (orderAmountPay <= 0) {
            log.error("order amount is 0 can't use coupon");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单金额为0，不需要使用优惠券");
        }
        JSONArray canDisProductList = orderInfo.getJSONArray("canDisProductList");
        if (canDisProductList.size() == 0) {
            resultData.put("list", couponList);
            return response.setStatus(Status.SUCCESS).setCode("0").setData(resultData);
        }
        double canDisAmount = 0;
        JSONObject productInfo = null;
        // flag turns on when any discountable product's name starts with 会员月甄选. Only then are 消费券
        // entries offered. 积分兑券 entries are offered either way.
        Boolean flag = false;
        for (int i = 0; i < canDisProductList.size(); i++) {
            productInfo = canDisProductList.getJSONObject(i);
            if (productInfo.getString("product_name").startsWith("会员月甄选")) {
                flag = true;
            }
            canDisAmount += productInfo.getDouble("product_amount");
            // The first product with a non-empty brand other than leysen ends the method with an
            // empty list. Products without a brand pass.
            if (StringUtils.isNotNull(productInfo.getString("brand")) && !"leysen".equals(productInfo.getString("brand"))) {
                resultData.put("list", couponList);
                return response.setStatus(Status.SUCCESS).setCode("0").setData(resultData);
            }
        }
        double disAmount = 0.0;

        List<String> voucherNos = new ArrayList<>();
        // Vouchers already chosen by the caller reduce the remaining discountable amount, and
        // their coupon_no values stay usable even when that amount no longer covers them. For
        // example, 100 discountable with 60 and 30 chosen leaves 10: an unchosen voucher with
        // min_amount 20 becomes unusable, while the two chosen ones keep can_use true.
        if (StringUtils.isNotNull(data.get("vouchers"))) {
            JSONArray vouchers = data.getJSONArray("vouchers");
            for (int i = 0; i < vouchers.size(); i++) {
                voucherNos.add(vouchers.getJSONObject(i).getString("coupon_no"));
                disAmount += NumberUtil.round(vouchers.getJSONObject(i).getDouble("coupon_value"));
            }
        }
        canDisAmount -= disAmount;
        JSONObject param = orderInfo.getJSONObject("order_vip");
        param.put("use_type", "offline");
        JSONArray coupons = uiAgent.getData(param, "/mini/vip/getCouponList").getJSONArray("message");
        JSONObject couponInfo = null;

        for (int i = 0; i < coupons.size(); i++) {
            couponInfo = coupons.getJSONObject(i);
            if (("积分兑券".equals(couponInfo.getString("voucher_type"))
                    || "消费券".equals(couponInfo.getString("voucher_type")))
                    && "4".equals(couponInfo.getString("coupon_type"))) {
                String couponNo = couponInfo.getString("coupon_no");
                double minAmount = couponInfo.getDouble("min_amount");
                couponInfo.put("can_use", true);
                // A voucher is unusable when nothing discountable remains or the remainder is
                // below its min_amount, unless it is one of the caller's chosen vouchers.
                if (canDisAmount <= 0 || canDisAmount < minAmount) {
                    if (!voucherNos.contains(couponNo)) {
                        couponInfo.put("can_use", false);
                    }
                }
                if ("消费券".equals(couponInfo.getString("voucher_type"))) {
                    if (flag) {
                        couponList.add(couponInfo);
                    }
                } else {
                    couponList.add(couponInfo);
                }

            }
        }
        couponList = JSONArraySortUtil.sortDesc(couponList, "coupon_value", "double");

        resultData.put("list", couponList);
        response.setStatus(Status.SUCCESS).setCode("0").setData(resultData);
        return response;
    }

    //查询订单可以使用的优惠券

    public DataResponse queryCouponByOrderIdV1(DataRequest dataRequest) {
        // Order-coupon lookup that queries Mongo directly. It finds coupon types of the order's
        // corp_code that are currently valid and whose product rule fits the order's visible
        // products, and keeps those whose amount or count threshold the order meets. It then lists
        // the member's active, in-date coupons of those types. Normally only unused coupons
        // (status 0) are listed. When the order already holds coupons in coupon_id_array, those
        // are listed too with status 1.
        DataResponse response = new DataResponse();
        JSONObject data = dataRequest.getData();
        if (data == null || data.isEmpty()) {
            log.error("para is null");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("参数不能为空");
        }

        String order_id = data.getString("order_id");
        if (StringUtils.isNull(order_id)) {
            log.error("order id mast not be null");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单信息有误");
        }
        String vip_id = data.getString("vip_id");

        // 获取信息
        JSONObject order_info = null;
        try {
            order_info = getOrderInfo(order_id);
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
            return response.setStatus(Status.FAILED).setCode("-1").setMsg(e.getMessage());
        }

        // The request's vip_id is replaced by the order's own member. The coupons are always
        // looked up for the VIP recorded on the order.
        vip_id = order_info.getJSONObject("order_vip").getString("vip_id");

        JSONArray coupon_id_array = order_info.getJSONArray("coupon_id_array");
        boolean is_already_use_order = (coupon_id_array != null && !coupon_id_array.isEmpty());

        double order_amount = NumberUtil.round(order_info.getDoubleValue("order_amount_pay"));
        // An order that already holds coupons may have a paid amount of 0 and still continue, so
        // the coupons already applied to it can still be listed.
        if (order_amount <= 0 && !is_already_use_order) {
            log.error("order amount is 0 can't use coupon");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单金额为0，不需要使用优惠券");
        }

        String vip_phone = null;
        // The member's phone is looked up so that coupons registered by phone also match. If the
        // lookup fails or finds nothing, matching falls back to vip_id alone.
        BasicDBObject vip_phone_query = new BasicDBObject("vip_id", vip_id);
        BasicDBObject show_key = new BasicDBObject();
        show_key.put("vip_phone", "1");
        try {
            DBObject dbObject = mongoTemplate.getCollection("def_vip").findOne(vip_phone_query, show_key);
            if (dbObject != null) {
                vip_phone = StringUtils.valueOf(dbObject.get("vip_phone"));
            }
        } catch (Exception e) {
            log.error("get vip phone by:" + vip_phone_query + " error:" + e.getLocalizedMessage(), e);
        }

        // 获取商品信息
        String corp_code = null;
        JSONObject order_product_map = new JSONObject();
        JSONArray order_product_array = order_info.getJSONArray("productList");
        if (order_product_array == null || order_product_array.isEmpty()) {
            log.error("order product is null");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单信息有误");
        }
        List<String> product_id_array = new ArrayList<String>();
        int product_count = order_product_array.size();
        JSONObject product_info = null;
        String product_id = null;
        String temp_corp_code = null;
        for (int i = 0; i < product_count; i++) {
            product_info = order_product_array.getJSONObject(i);

            product_id = product_info.getString("product_id");
            if (StringUtils.isNull(product_id)) {
                log.error("product id is null");
                continue;
            }

            // Products with can_mini_show N take no part in coupon matching. If every product is
            // excluded, the method returns an empty list as success.
            Map<String, Object> product = productRedisUtils.getProductByRedis(product_id);
            if (StringUtils.isNotNull(product.get("can_mini_show"))) {
                if ("N".equals(product.get("can_mini_show").toString())) {
                    continue;
                }
            }

            product_id_array.add(product_id);

            // order_product_map maps each visible product id to its order line, for the price
            // lookups of include-type coupons. If two lines share an id, the later line is kept.
            order_product_map.put(product_id, product_info);

            temp_corp_code = product_info.getString("corp_code");
            if (StringUtils.isNull(corp_code) && StringUtils.isNotNull(temp_corp_code)) {
                corp_code = temp_corp_code;
            }
        }
        JSONArray coupon_list = new JSONArray();
        if (product_id_array.size() == 0) {
            JSONObject result_data = new JSONObject();
            result_data.put("list", coupon_list);
            return response.setStatus(Status.SUCCESS).setCode("0").setData(result_data);
        }
        Object[] product_id_object_array = product_id_array.toArray(new Object[product_id_array.size()]);

        JSONObject result_data = null;
        // 查询券定义
        BasicDBList and_coupon_type_list = new BasicDBList();
        // The type filter requires the first product's corp_code. Types with verify_way 1 must
        // cover the order date, compared as yyyy-MM-dd strings. Types with verify_way 2 have no
        // date check here. The product clause is the activity rule without send_type: no product
        // list or a shared product when including, and no shared product when excluding.
        and_coupon_type_list.add(new BasicDBObject("corp_code", corp_code));
        BasicDBObject coupon_type_date_query = new BasicDBObject();
        and_coupon_type_list.add(coupon_type_date_query);
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        String order_datetime = order_info.getString("order_time");
        // order_time must parse as yyyy-MM-dd HH:mm:ss. Otherwise a DateTimeParseException leaves
        // the method uncaught.
        LocalDate ld_order_date =
                LocalDateTime.parse(order_datetime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                        .toLocalDate();

        BasicDBObject fixed_datetime_query = new BasicDBObject("verify_way", "1");
        fixed_datetime_query.put("begin_date", new BasicDBObject("$lte", ld_order_date.format(df)));
        fixed_datetime_query.put("end_date", new BasicDBObject("$gte", ld_order_date.format(df)));
        BasicDBObject not_fixed_datetime_query = new BasicDBObject("verify_way", "2");
        BasicDBList datetime_list = new BasicDBList();
        datetime_list.add(fixed_datetime_query);
        datetime_list.add(not_fixed_datetime_query);
        coupon_type_date_query.put("$or", datetime_list);

        BasicDBObject order_pay_type_query = new BasicDBObject();
        and_coupon_type_list.add(order_pay_type_query);

        BasicDBObject coupon_type_query = new BasicDBObject();
        and_coupon_type_list.add(coupon_type_query);
        BasicDBList or_list = new BasicDBList();
        or_list.add(new BasicDBObject("product_array", new BasicDBObject("$eq", new Object[]{})));
        or_list.add(new BasicDBObject("product_array", new BasicDBObject("$exists", false)));
        or_list.add(new BasicDBObject("product_array", new BasicDBObject("$in", product_id_object_array)));
        BasicDBList include_product_list = new BasicDBList();
        include_product_list.add(new BasicDBObject("is_exclude_product", "N"));
        include_product_list.add(new BasicDBObject("$or", or_list));
        BasicDBObject exclude_product_query = new BasicDBObject();
        exclude_product_query.put("is_exclude_product", "Y");
        exclude_product_query.put("product_array", new BasicDBObject("$nin", product_id_object_array));

        or_list = new BasicDBList();
        or_list.add(new BasicDBObject("$and", include_product_list));
        or_list.add(exclude_product_query);
        coupon_type_query.put("$or", or_list);

        BasicDBObject coupon_type_and_query = new BasicDBObject("$and", and_coupon_type_list);
        show_key.clear();
        show_key.put("name", "1");
        show_key.put("coupon_type", "1");
        show_key.put("min_amount", "1");
        show_key.put("coupon_value", "1");
        show_key.put("is_usemore", "1");
        show_key.put("product_count", "1");
        show_key.put("coupon_type_id", "1");
        show_key.put("product_array", "1");
        show_key.put("is_exclude_product", "1");
        show_key.put("description", "1");
        show_key.put("remark", "1");
        DBCursor db_cursor = null;
        try {
            db_cursor = mongoTemplate.getCollection("def_coupon_type").find(coupon_type_and_query, show_key);
        } catch (Exception e) {
            log.error("get activity by:" + coupon_type_and_query + " error:" + e.getLocalizedMessage(), e);
        }

        DBObject db_object = null;
        JSONObject coupon_type_info = null;
        Object _id = null;
        JSONArray coupon_type_product_array = null;
        List<String> coupon_type_id_list = new ArrayList<String>();
        JSONObject temp_coupon_type_jo = new JSONObject();
        int order_product_count = order_info.getIntValue("order_num");
        double temp_order_product_amount = 0.00;
        int temp_order_product_count = 0;
        double product_price = 0.00;
        int temp_count = 0;
        double min_amount = 0.00;
        int min_product_count = 0;
        int order_product_length = 0;
        JSONObject order_product_info = null;
        String coupon_type = null;
        JSONArray apply_order_product_array = null;
        // Each candidate type is tested against the order's thresholds. Survivors are stored in
        // temp_coupon_type_jo under their id, together with the product ids they apply to, for the
        // coupon query that follows.
        while (db_cursor.hasNext()) {
            db_object = db_cursor.next();
            _id = db_object.get("_id");
            Map map = db_object.toMap();
            map.put("id", _id.toString());
            map.remove("_id");
            coupon_type_info = JSONObject.parseObject(JSON.toJSONString(map));
            String is_exclude = coupon_type_info.getString("is_exclude_product");
            log.debug(_id.toString());
            if (coupon_type_info == null || coupon_type_info.isEmpty()) {
                log.error("coupon type is null");
                continue;
            }

            coupon_type = coupon_type_info.getString("coupon_type");
            // 判断券的使用条件
            // 如果没有指定商品，单品券和组合券和满减券都需要和整单的条件进行判断
            // 如果是特定商品，对商品金额和数量判断
            // 取出当前指定的商品
            min_amount = NumberUtil.round(coupon_type_info.getDoubleValue("min_amount"));
            min_product_count = coupon_type_info.getIntValue("product_count");
            coupon_type_product_array = coupon_type_info.getJSONArray("product_array");
            // 计算可用户的商品数量和金额
            temp_order_product_amount = 0.00;
            temp_order_product_count = 0;
            // A type without products is measured against the whole order. Type 1 compares
            // min_amount with the paid amount minus freight, and type 2 compares product_count
            // with order_num. For example, 120 paid with 10 freight gives 110, so min 100 passes.
            // Other coupon types pass without a check.
            if (coupon_type_product_array == null || coupon_type_product_array.isEmpty()) {
                double can_discount_amount = NumberUtil
                        .round(order_amount - NumberUtil.round(order_info.getDoubleValue("order_freight")));
                if (("1".equals(coupon_type) && min_amount > can_discount_amount)
                        || ("2".equals(coupon_type) && min_product_count > order_product_count)) {
                    log.error("coupon amount(" + min_amount + ") more then order amount(" + can_discount_amount
                            + ") or coupon product count(" + min_product_count
                            + ") more then order product count(" + order_product_count + ")");
                    continue;
                }
                // The JSON round trip gives each unrestricted type its own copy of the order's
                // product id list.
                apply_order_product_array = JSONArray.parseArray(JSON.toJSONString(product_id_array));

            } else {
                // Include types are measured on their products that appear in the order, valued at
                // price times quantity. For example, type [A, B, X] with A at 10 × 3 and B at 5 ×
                // 2 narrows to [A, B], amount 40 and count 5. Every retained id is a key of
                // order_product_map, so the lookup finds a line.
                if (is_exclude.equals("N")) {
                    coupon_type_product_array.retainAll(product_id_array);
                    order_product_length = coupon_type_product_array.size();
                    for (int i = 0; i < order_product_length; i++) {
                        order_product_info = order_product_map.getJSONObject(coupon_type_product_array.getString(i));
                        temp_count = order_product_info.getIntValue("product_num");
                        product_price = NumberUtil.round(order_product_info.getDoubleValue("product_price"));
                        temp_order_product_amount = NumberUtil
                                .round(temp_order_product_amount + NumberUtil.round(product_price * temp_count));
                        temp_order_product_count += temp_count;
                    }
                } else if (is_exclude.equals("Y")) {
                    // Exclude types are measured on all order lines that are not in the type's
                    // list, again valued at price times quantity.
                    for (int i = 0; i < order_product_array.size(); i++) {
                        order_product_info = order_product_array.getJSONObject(i);
                        // 获取购买的金额
                        if (!coupon_type_product_array.contains(order_product_info.getString("product_id"))) {
                            temp_count = order_product_info.getIntValue("product_num");
                            product_price = NumberUtil.round(order_product_info.getDoubleValue("product_price"));
                            temp_order_product_amount = NumberUtil
                                    .round(temp_order_product_amount + NumberUtil.round(product_price * temp_count));
                            temp_order_product_count += temp_count;

                        }
                    }
                }

                if (("1".equals(coupon_type) && min_amount > temp_order_product_amount)
                        || ("2".equals(coupon_type) && min_product_count > temp_order_product_count)) {
                    log.error("coupon amount(" + min_amount + ") more then order amount(" + temp_order_product_amount
                            + ") or coupon product count(" + min_product_count
                            + ") more then order product count(" + temp_order_product_count + ")");
                    continue;
                }

                // A restricted type applies to its product_array as it stands after the step
                // above: narrowed to order products for include types, and unchanged for exclude
                // types.
                apply_order_product_array = coupon_type_product_array;
            }
            coupon_type_info.put("product_id_array", apply_order_product_array);
            temp_coupon_type_jo.put(_id.toString(), coupon_type_info);
            coupon_type_id_list.add(coupon_type_info.getString("id"));
        }

        // When no type passes, there is nothing to look up and an empty list is returned as
        // success.
        if (coupon_type_id_list.size() <= 0) {
            log.error("not verify coupon:" + coupon_type_and_query);
            result_data = new JSONObject();
            result_data.put("list", new JSONArray());
            return response.setStatus(Status.SUCCESS).setCode("0").setData(result_data);
        }

        // 获取用户已有的券
        BasicDBList coupon_query_list = new BasicDBList();
        BasicDBObject base_query = new BasicDBObject();
        base_query.put("is_active", "Y");
        base_query.put("begin_date", new BasicDBObject("$lte", ld_order_date.format(df)));
        base_query.put("end_date", new BasicDBObject("$gte", ld_order_date.format(df)));
        base_query.put("coupon_type_id",
                new BasicDBObject("$in", coupon_type_id_list.toArray(new Object[coupon_type_id_list.size()])));
        if (StringUtils.isNotNull(vip_phone)) {
            BasicDBList vip_query_list = new BasicDBList();
            vip_query_list.add(new BasicDBObject("vip_id", vip_id));
            vip_query_list.add(new BasicDBObject("phone", vip_phone));
            coupon_query_list.add(new BasicDBObject("$or", vip_query_list));
        } else {
            base_query.put("vip_id", vip_id);
        }

        if (is_already_use_order) {
            List<ObjectId> object_id_list = new ArrayList<ObjectId>();
            String coupon_id = null;
            int cc = coupon_id_array.size();
            for (int i = 0; i < cc; i++) {
                coupon_id = coupon_id_array.getString(i);
                try {
                    object_id_list.add(new ObjectId(coupon_id));
                } catch (Exception e) {
                    log.error("string to objectid error:" + e.getLocalizedMessage(), e);
                    continue;
                }
            }
            BasicDBObject status_query = new BasicDBObject();
            status_query.put("status", "1");
            status_query.put("_id",
                    new BasicDBObject("$in", object_id_list.toArray(new Object[object_id_list.size()])));
            BasicDBList status_query_list = new BasicDBList();
            status_query_list.add(new BasicDBObject("status", "0"));
            status_query_list.add(status_query);
            coupon_query_list.add(new BasicDBObject("$or", status_query_list));
        } else {
            base_query.put("status", "0");
        }

        BasicDBObject coupon_query = null;
        // Extra clauses force an $and with base_query appended last. Without them, base_query
        // alone is the filter.
        if (coupon_query_list.size() > 0) {
            coupon_query_list.add(base_query);
            coupon_query = new BasicDBObject("$and", coupon_query_list);
        } else {
            coupon_query = base_query;
        }
        show_key.clear();
        show_key.put("coupon_type_id", "1");
        show_key.put("begin_date", "1");
        show_key.put("end_date", "1");

        log.debug("def_coupon---------->>>>>>" + coupon_query.toString());
        try {
            db_cursor = mongoTemplate.getCollection("def_coupon").find(coupon_query, show_key);
        } catch (Exception e) {
            log.error("get coupon by:" + coupon_query + " error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("获取券失败");
            return response;
        }
        String coupon_type_id = null;
        JSONObject coupon_info = null;
        // Each coupon copies its type's fields, minus product_array, and adds its own id and
        // validity dates. Several coupons of one type share the same stored type entry.
        while (db_cursor.hasNext()) {
            db_object = db_cursor.next();
            _id = db_object.get("_id");
            coupon_type_id = StringUtils.valueOf(db_object.get("coupon_type_id"));
            coupon_type_info = temp_coupon_type_jo.getJSONObject(coupon_type_id);
            coupon_type_info.remove("product_array");
            coupon_info = new JSONObject();
            coupon_info.putAll(coupon_type_info);
            coupon_info.put("id", _id.toString());
            coupon_info.put("begin_date", StringUtils.valueOf(db_object.get("begin_date")));
            coupon_info.put("end_date", StringUtils.valueOf(db_object.get("end_date")));
            coupon_list.add(coupon_info);
        }

        result_data = new JSONObject();
        result_data.put("list", coupon_list);
        response.setStatus(Status.SUCCESS).setCode("0").setData(result_data);
        return response;
    }

    /**
     * Lists the member's coupon_type 1 coupons for an unpaid order after applying any vouchers the
     * caller has chosen. Offline and online coupons are both fetched from the UI agent. A coupon
     * is usable when its product rule fits the discountable products and its min_amount is at most
     * the rounded discountable amount. Usable coupons are sorted by coupon_value, descending, and
     * followed by the ones that passed the product rule but not the amount. Coupons failing the
     * product rule are left out.
     */
    @Override
    public DataResponse queryCouponByOrderId(DataRequest dataRequest) {
        DataResponse response = new DataResponse();
        JSONObject data = dataRequest.getData();
        if (data == null || data.isEmpty()) {
            log.error("para is null");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("参数不能为空");
        }

        String orderId = data.getString("order_id");
        if (StringUtils.isNull(orderId)) {
            log.error("order id mast not be null");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单信息有误");
        }
        String vipId = data.getString("vip_id");

        JSONObject resultData = new JSONObject();
        JSONObject orderInfo = null;
        JSONArray canUseCouponList = new JSONArray();
        JSONArray noUseCouponList = new JSONArray();

        try {
            orderInfo = getOrderInfo(orderId);
            if (!"0".equals(orderInfo.getString("pay_status"))) {
                resultData.put("list", canUseCouponList);
                resultData.put("canDisProductAmount", 0);
                return response.setStatus(Status.SUCCESS).setCode("0").setData(resultData);
            }
            if (StringUtils.isNotNull(data.get("vouchers"))) {
                JSONArray vouchers = data.getJSONArray("vouchers");
                // Chosen vouchers are applied first, so the paid amount and product list read
                // below are those returned after the voucher step.
                orderInfo = calculationDiscountOrder(orderInfo, vouchers, null, false);
            }
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
            return response.setStatus(Status.FAILED).setCode("-1").setMsg(e.getMessage());
        }

        // As in the other queries, the VIP on the order overrides any vip_id sent in the request.
        vipId = orderInfo.getJSONObject("order_vip").getString("vip_id");
        String orderTime = orderInfo.getString("order_time");
        double orderAmountPay = NumberUtil.round(orderInfo.getDoubleValue("order_amount_pay"));
        if (orderAmountPay <= 0) {
            log.error("order amount is 0 can't use coupon");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单金额为0，不需要使用优惠券");
        }

        JSONArray canDisProductList = orderInfo.getJSONArray("canDisProductList");
        if (canDisProductList.size() == 0) {
            resultData.put("list", noUseCouponList);
            resultData.put("canDisProductAmount", 0.0);
            return response.setStatus(Status.SUCCESS).setCode("0").setData(resultData);
        }
        List<String> productIdArray = new ArrayList<String>();
        JSONObject productInfo = null;
        double canDisProductAmount = 0.0D;
        for (int i = 0; i < canDisProductList.size(); i++) {
            productInfo = canDisProductList.getJSONObject(i);
            productIdArray.add(productInfo.getString("product_id"));
            canDisProductAmount += productInfo.getDouble("product_amount");
            // Same brand rule as the voucher list: any discountable product with a brand other
            // than leysen empties the result and reports canDisProductAmount 0.0.
            if (StringUtils.isNotNull(productInfo.getString("brand")) && !"leysen".equals(productInfo.getString("brand"))) {
                resultData.put("list", noUseCouponList);
                resultData.put("canDisProductAmount", 0.0);
                return response.setStatus(Status.SUCCESS).setCode("0").setData(resultData);
            }
        }
        canDisProductAmount = NumberUtil.round(canDisProductAmount);
        log.debug("=======query coupon by orderid== candisProductAmount:" + canDisProductAmount);

        try {
            JSONObject param = orderInfo.getJSONObject("order_vip");
            param.put("use_type", "offline");
            // The offline and online lists are merged into one array. order_vip is changed in
            // place between the two calls to switch use_type.
            JSONArray coupons = uiAgent.getData(param, "/mini/vip/getCouponList").getJSONArray("message");
            param.put("use_type", "online");
            coupons.addAll(uiAgent.getData(param, "/mini/vip/getCouponList").getJSONArray("message"));

            JSONObject couponInfo = null;

            for (int i = 0; i < coupons.size(); i++) {
                couponInfo = coupons.getJSONObject(i);
                if ("1".equals(couponInfo.getString("coupon_type"))) {
                    if (StringUtils.isNotNull(couponInfo.get("product_array")) && couponInfo.getJSONArray("product_array").size() > 0) {

                        // When is_exclude_product is set and not N, the coupon is usable only if
                        // no discountable product is in product_array. Otherwise it needs every
                        // discountable product listed. For example, a list [A, B] fits order [A,
                        // B] but not [A, C], and an exclude list [C] fits order [A, B].
                        if (!StringUtils.isNull(couponInfo.get("is_exclude_product")) && !"N".equals(couponInfo.getString("is_exclude_product"))) {

                            couponInfo.put("can_use", true);
                            for(int k=0;k<productIdArray.size();k++){
                                if (couponInfo.getJSONArray("product_array").contains(productIdArray.get(k))){
                                    couponInfo.put("can_use", false);
                                    break;
                                }
                            }
                        } else {
                            couponInfo.put("can_use", false);
                            if (couponInfo.getJSONArray("product_array").containsAll(productIdArray)) {
                                couponInfo.put("can_use", true);
                            }
                        }
                    } else {
                        couponInfo.put("can_use", true);
                    }
                    // can_use is always set by the product rule above, so getBoolean never sees a
                    // missing key here.
                    if (couponInfo.getBoolean("can_use")) {
                        double minAmount = NumberUtil.round(couponInfo.getDoubleValue("min_amount"));
                        log.debug("=======query coupon by orderid== minAmount:" + minAmount);
                        if (minAmount <= canDisProductAmount) {
                            couponInfo.put("can_use", true);
                            canUseCouponList.add(couponInfo);
                        } else {
                            couponInfo.put("can_use", false);
                            noUseCouponList.add(couponInfo);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("get coupon error:" + e.getLocalizedMessage(), e);
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("获取券失败");
        }

        // Only usable coupons are sorted, and unusable ones are appended after them. getBestCoupon
        // relies on this order to pick the highest-valued usable coupon first.
        canUseCouponList = JSONArraySortUtil.sortDesc(canUseCouponList, "coupon_value", "double");
        canUseCouponList.addAll(noUseCouponList);

        resultData.put("list", canUseCouponList);
        resultData.put("canDisProductAmount", canDisProductAmount);
        response.setStatus(Status.SUCCESS).setCode("0").setData(resultData);
        return response;
    }

    /**
     * Lists discount benefits for an unpaid order after applying the caller's vouchers and coupon.
     * It first adds a synthetic 会员等级折扣 entry from the member's tier discount, then, for orders
     * without another brand, coupon_type 2 coupons, which are always usable. coupon_type 3 coupons
     * follow, checked like queryCouponByOrderId. getBestDiscount takes the first entry, so the
     * tier discount, when present, wins.
     */
    @Override
    public DataResponse queryDiscountByOrderId(DataRequest dataRequest) {
        DataResponse response = new DataResponse();
        JSONObject data = dataRequest.getData();
        if (data == null || data.isEmpty()) {
            log.error("para is null");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("参数不能为空");
        }

        String orderId = data.getString("order_id");
        if (StringUtils.isNull(orderId)) {
            log.error("order id mast not be null");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单信息有误");
        }
        JSONObject resultData = new JSONObject();

        JSONObject orderInfo = null;
        JSONArray couponList = new JSONArray();
        JSONArray noUseCouponList = new JSONArray();
        try {
            orderInfo = getOrderInfo(orderId);
            if (!"0".equals(orderInfo.getString("pay_status"))) {
                resultData.put("list", noUseCouponList);
                return response.setStatus(Status.SUCCESS).setCode("0").setData(resultData);
            }
            if (StringUtils.isNotNull(data.get("vouchers"))) {
                JSONArray vouchers = data.getJSONArray("vouchers");
                orderInfo = calculationDiscountOrder(orderInfo, vouchers, null, false);
            }
            if (StringUtils.isNotNull(data.get("coupon"))) {
                JSONObject coupon = data.getJSONObject("coupon");
                orderInfo = calculationOrder(orderInfo, coupon.getString("coupon_id"), coupon, false);
            }
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
            return response.setStatus(Status.FAILED).setCode("-1").setMsg(e.getMessage());
        }

        double orderAmountPay = NumberUtil.round(orderInfo.getDoubleValue("order_amount_pay"));
        if (orderAmountPay <= 0) {
            log.error("order amount is 0 can't use coupon");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单金额为0，不需要使用优惠券");
        }
        JSONArray canDisProductList = orderInfo.getJSONArray("canDisProductList");
        if (canDisProductList.size() == 0) {
            resultData.put("list", noUseCouponList);
            return response.setStatus(Status.SUCCESS).setCode("0").setData(resultData);
        }
        List<String> productIdArray = new ArrayList<String>();
        JSONObject productInfo = null;
        double canDisProductAmount = 0.0D;
        String brand = null;
        for (int i = 0; i < canDisProductList.size(); i++) {
            productInfo = canDisProductList.getJSONObject(i);
            productIdArray.add(productInfo.getString("product_id"));
            canDisProductAmount += productInfo.getDouble("product_amount");
            // brand ends as the first non-empty brand other than leysen, or as the last product's
            // brand when there is none. For example, brands [leysen, none, X, leysen] go leysen,
            // then null, then X, and X stays.
            if (StringUtils.isNull(brand) || "leysen".equals(brand)) {
                brand = productInfo.getString("brand");
            }
        }
        canDisProductAmount = NumberUtil.round(canDisProductAmount);

        JSONObject orderVip = orderInfo.getJSONObject("order_vip");
        String vipId = orderVip.getString("vip_id");
        JSONObject vipInfo = new JSONObject();
        vipInfo.put("vip_id", vipId);
        vipInfo.put("order_amount_pay", orderAmountPay);
        JSONObject discountResult = uiAgent.getData(vipInfo, "/mini/getVipTierDiscount");
        String discount = discountResult.getString("discount");

        log.debug("===vipId:" + vipId + "====discount:" + discount);
        if (StringUtils.isNotNull(orderInfo.getString("share_vip_id"))) {
            vipInfo.put("vip_id", orderInfo.getString("share_vip_id"));
            JSONObject shareDiscountResult = uiAgent.getData(vipInfo, "/mini/getVipTierDiscount");
            log.debug("===share_vip_id:" + orderInfo.getString("share_vip_id") + "====discount:" + shareDiscountResult.getString("discount"));
            // The share member's discount wins when the member's own is missing or greater as a
            // string. For example, "0.9".compareTo("0.85") is positive because 9 sorts after 8, so
            // 0.85 is kept.
            if (StringUtils.isNull(discount) || (StringUtils.isNotNull(shareDiscountResult.getString("discount"))
                    && discount.compareTo(shareDiscountResult.getString("discount")) > 0)) {
                discount = shareDiscountResult.getString("discount");
            }
        }
        // A discount of exactly "1" adds no entry. Double.parseDouble throws on a non-numeric
        // value, and nothing in this method catches that.
        if (StringUtils.isNotNull(discount) && !"1".equals(discount)) {
            double dis = Double.parseDouble(discount);

            JSONObject couponInfo = new JSONObject();
            couponInfo.put("name", "会员等级折扣");
            couponInfo.put("coupon_id", "vipGradeDiscount");
            couponInfo.put("coupon_no", "vipGradeDiscount");
            // The synthetic entry uses coupon_type 2 and id vipGradeDiscount. calculationOrder and
            // calculationBestOrderDis route coupon_type 2 entries to calculationDiscountOrder, not
            // to coupon pricing.
            couponInfo.put("coupon_type", "2");
            couponInfo.put("coupon_value", dis);
            couponInfo.put("description", "");
            couponInfo.put("can_use", true);
            couponList.add(couponInfo);
        }

        //其他品牌的商品不可使用优惠券
        if (StringUtils.isNull(brand) || "leysen".equals(brand)) {
            // Coupons are fetched only when no other brand was found. Otherwise the list holds at
            // most the tier discount entry.
            JSONObject param = orderInfo.getJSONObject("order_vip");
            param.put("use_type", "offline");
            JSONArray coupons = uiAgent.getData(param, "/mini/vip/getCouponList").getJSONArray("message");
            param.put("use_type", "online");
            coupons.addAll(uiAgent.getData(param, "/mini/vip/getCouponList").getJSONArray("message"));

            JSONObject couponInfo = null;
            for (int i = 0; i < coupons.size(); i++) {
                couponInfo = coupons.getJSONObject(i);
                if ("2".equals(couponInfo.getString("coupon_type"))) {
                    couponInfo.put("can_use", true);
                    couponList.add(couponInfo);
                } else if ("3".equals(couponInfo.getString("coupon_type"))) {
                    double minAmount = NumberUtil.round(couponInfo.getDoubleValue("min_amount"));
                    log.debug("=======query coupon by orderid== minAmount:" + minAmount);
                    if (StringUtils.isNotNull(couponInfo.get("product_array")) && couponInfo.getJSONArray("product_array").size() > 0) {

                        if (!StringUtils.isNull(couponInfo.get("is_exclude_product")) && !"N".equals(couponInfo.getString("is_exclude_product"))) {
                            couponInfo.put("can_use", true);
                            for (int k = 0; k < productIdArray.size(); k++) {
                                if (couponInfo.getJSONArray("product_array").contains(productIdArray.get(k))) {
                                    couponInfo.put("can_use", false);
                                    break;
                                }
                            }
                        } else {
                            couponInfo.put("can_use", false);
                            if (couponInfo.getJSONArray("product_array").containsAll(productIdArray)) {
                                couponInfo.put("can_use", true);
                            }
                        }
                    } else {
                        couponInfo.put("can_use", true);
                    }
                    if (couponInfo.getBoolean("can_use")) {
                        minAmount = NumberUtil.round(couponInfo.getDoubleValue("min_amount"));
                        log.debug("=======query coupon by orderid== minAmount:" + minAmount);
                        if (minAmount <= canDisProductAmount) {
                            couponInfo.put("can_use", true);
                            couponList.add(couponInfo);
                        } else {
                            couponInfo.put("can_use", false);
                            noUseCouponList.add(couponInfo);
                        }
                    }
                }
            }
            // Type 3 coupons that pass the product rule but miss the amount go after all usable
            // entries. Type 3 coupons that fail the product rule are left out.
            couponList.addAll(noUseCouponList);
        }
        resultData.put("list", couponList);
        response.setStatus(Status.SUCCESS).setCode("0").setData(resultData);
        return response;
    }

    /**
     * Recomputes an unpaid order's price for the chosen benefits. With a type value it applies
     * money cards, vouchers, the coupon and the discount in that order. It then caches the order
     * JSON in Redis for 5*60*60 = 18000 seconds, where checkOrderCoupons and saveOrderDiscountV2
     * read it. Without type it applies only the coupon_id match from queryCouponByOrderId's list,
     * and nothing is cached.
     */
    @Override
    public DataResponse calculationOrder(DataRequest dataRequest) {
        DataResponse response = new DataResponse();
        JSONObject data = dataRequest.getData();
        if (data == null || data.isEmpty()) {
            log.error("para is null");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("参数不能为空");
        }
        String orderId = data.getString("order_id");
        if (StringUtils.isNull(orderId)) {
            log.error("order id mast not be null");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单信息有误");
        }
        String couponId = data.getString("coupon_id");
        String type = data.getString("type");

        String vipId = data.getString("vip_id");
        try {

            JSONObject orderInfo = getOrderInfo(orderId);
            log.info("---orderInfo---" + orderInfo);

            if (StringUtils.isNotNull(type)) {
                // Money cards go first, so every later step works on the amounts
                // CalculationOrderUtils leaves after the card deductions.
                if (StringUtils.isNotNull(data.getString("mcards"))) {
                    JSONArray mcards = data.getJSONArray("mcards");
                    orderInfo = calculationOrderUtils.calculationOrderMoneyCards(orderInfo, mcards);
                }
                log.info("---mcards----" + orderInfo);
                JSONArray vouchers = null;
                if (StringUtils.isNotNull("voucher")) {
                    // Without a vouchers key this is null. calculationDiscountOrder then has
                    // neither vouchers nor discount and returns the order untouched.
                    vouchers = data.getJSONArray("vouchers");
                    orderInfo = calculationDiscountOrder(orderInfo, vouchers, null, false);
                }
                log.info("---voucher----" + orderInfo);
                if (StringUtils.isNotNull(data.get("coupon"))) {
                    // If applying the chosen coupon throws, the first usable coupon from
                    // getBestCoupon, evaluated with the same vouchers, is applied instead. An
                    // empty result applies nothing.
                    try {
                        JSONObject coupon = data.getJSONObject("coupon");
                        orderInfo = calculationOrder(orderInfo, coupon.getString("coupon_id"), coupon, false);
                    } catch (Exception e) {
                        JSONObject coupon = getBestCoupon(orderId, vouchers);
                        if (!coupon.isEmpty()) {
                            orderInfo = calculationOrder(orderInfo, coupon.getString("coupon_id"), coupon, false);
                        }
                    }
                }
                log.info("---coupon----" + orderInfo);
                if (StringUtils.isNotNull(data.get("discount"))) {
                    JSONObject discount = data.getJSONObject("discount");
                    // A discount entry of coupon_type 3 is priced like a coupon, with its
                    // threshold and product rule. Type 2, including the tier discount, goes
                    // through the discount path. Other types are ignored.
                    if ("3".equals(discount.getString("coupon_type"))) {
                        orderInfo = calculationOrder(orderInfo, discount.getString("coupon_id"), discount, false);
                    } else if ("2".equals(discount.getString("coupon_type"))) {
                        orderInfo = calculationDiscountOrder(orderInfo, null, discount, false);
                    }
                }
                log.info("---discount----" + orderInfo);
                // The cache key must match the one checkOrderCoupons and saveOrderDiscountV2 read,
                // and each recalculation overwrites the previous plan for the order.
                redisClient.getValueOps().setValueObjectWithExpire("orderDiscountInfo_" + orderId, orderInfo, 5 * 60 * 60);
                return response.setStatus(Status.SUCCESS).setCode("0").setData(orderInfo);
            }
            JSONObject coupon = new JSONObject();
            // The incoming request is passed on as is, so its vouchers are applied when the list
            // is built. The last entry whose coupon_id matches is used. With no match, coupon
            // stays empty and the order is returned unpriced.
            JSONObject couponData = queryCouponByOrderId(dataRequest).getData();
            JSONArray coupons = couponData == null ? new JSONArray() : couponData.getJSONArray("list");
            for (int i = 0; i < coupons.size(); i++) {
                if (coupons.getJSONObject(i).getString("coupon_id").equals(couponId)) {
                    coupon = coupons.getJSONObject(i);
                }
            }
            orderInfo = calculationOrder(orderInfo, couponId, coupon, false);
            response.setStatus(Status.SUCCESS).setCode("0").setData(orderInfo);
        } catch (CommonException e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg(e.getMessage());
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("订单计算失败");
        }

        return response;
    }

    /**
     * Commits the cached discount plan. It reads orderDiscountInfo_ plus the order id from Redis,
     * lets CalculationOrderUtils.saveOrder persist the order with its discount_details, then
     * redeems the vouchers, coupon and discount listed there in one useCoupons call. A missing key
     * or missing details returns a response carrying only a message. An empty cached value throws
     * CommonException.
     */
    @Override
    public DataResponse saveOrderDiscountV2(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String orderId = data.getString("order_id");
        String redisKey = "orderDiscountInfo_" + orderId;
        if (!redisClient.exists(redisKey)) {
            return dataResponse.setMsg("订单未使用优惠");
        }
        JSONObject orderInfo = (JSONObject) redisClient.getValueOps().getValueObject(redisKey);
        if (orderInfo == null || orderInfo.isEmpty()) {
            log.error("order data can not be null");
            throw new CommonException("订单数据有误");
        }
        JSONObject discountDetails = orderInfo.getJSONObject("discount_details");
        if (StringUtils.isNull(discountDetails)) {
            return dataResponse.setMsg("订单未使用优惠");
        }
        calculationOrderUtils.saveOrder(orderInfo, discountDetails);
        /**
         * 核销优惠权益
         */
        JSONArray coupons = new JSONArray();
        System.out.println("saveOrderDiscountV2:" + discountDetails.toJSONString());
        if (StringUtils.isNotNull(discountDetails.get("vouchers"))) {
            JSONArray vouchers = discountDetails.getJSONArray("vouchers");
            coupons.addAll(vouchers);
        }
        // Vouchers are added one by one from their array. The coupon and discount are added only
        // when they are non-empty objects, so a cleared choice is not redeemed.
        if (StringUtils.isNotNull(discountDetails.get("coupon")) && !discountDetails.getJSONObject("coupon").isEmpty()) {
            JSONObject coupon = discountDetails.getJSONObject("coupon");
            coupons.add(coupon);
        }
        if (StringUtils.isNotNull(discountDetails.get("discount")) && !discountDetails.getJSONObject("discount").isEmpty()) {
            JSONObject discount = discountDetails.getJSONObject("discount");
            coupons.add(discount);
        }
        if (coupons.size() > 0) {
            JSONObject param = new JSONObject();
            param.put("coupons", coupons);
            param.put("order_no", orderInfo.getString("order_no"));
            param.put("vip_id", orderInfo.getJSONObject("order_vip").getString("vip_id"));
            dataResponse = useCoupons(param);
        }
        return dataResponse;
    }

    /**
     * Reverses the redemption of one coupon. It refuses when any def_order document lists the
     * coupon id in coupon_id_array; otherwise it sets the def_coupon document's status back to 0
     * and clears use_datetime. It returns true on success, and every failure throws, including the
     * ObjectId constructor's exception for a malformed id.
     */
    @Override
    public boolean cancellation(JSONObject param) {
        if (param == null || param.isEmpty()) {
            log.error("para is null");
            throw new CommonException("参数不能为空");
        }
        String coupon_id = param.getString("coupon_id");

        if (StringUtils.isNull(coupon_id)) {
            log.error("order id mast not be null");
            throw new CommonException("优惠券不能为空");
        }

        // 查看是否有订单使用了该优惠券
        BasicDBObject order_query = new BasicDBObject("coupon_id_array", coupon_id);
        long order_count = 0;
        try {
            order_count = mongoTemplate.getCollection("def_order").getCount(order_query);
        } catch (Exception e) {
            log.error("get order count by:" + order_query + " error:" + e.getLocalizedMessage(), e);
            throw new CommonException("反核销失败");
        }

        if (order_count > 0) {
            log.error("coupon:" + coupon_id + " use by order");
            throw new CommonException("优惠券已被订单使用，不能反销售");
        }

        // 更新状态为0
        BasicDBObject update_query = new BasicDBObject("_id", new ObjectId(coupon_id));
        BasicDBObject update_item = new BasicDBObject("status", "0");
        // use_datetime is explicitly set to null, not removed, so the field stays on the document
        // with a null value.
        update_item.put("use_datetime", null);
        BasicDBObject update_data = new BasicDBObject("$set", update_item);
        try {
            mongoTemplate.getCollection("def_coupon").update(update_query, update_data);
        } catch (Exception e) {
            log.error("update coupon error:" + e.getLocalizedMessage(), e);
            throw new CommonException("反核销失败");
        }

        return true;
    }

    /**
     * Resolves each entry of a coupon type list into a full definition via CouponTypeService, with
     * its count multiplied: count 2 with multiple 3 gives 6. The id comes from id, or from ct_id
     * when id is empty. Offline definitions are skipped, so the result may be empty. Any entry
     * that cannot be resolved throws CommonException and discards the whole list.
     */
    private JSONArray getCouponTypeArray(JSONArray coupon_type_array, int multiple) {
        if (coupon_type_array == null || coupon_type_array.isEmpty()) {
            log.error("coupon type array can not be null");
            throw new CommonException("券类型数据有误");
        }

        JSONArray temp_coupon_type_array = new JSONArray();
        JSONObject coupon_type_info = null;
        int coupon_type_count = coupon_type_array.size();
        String coupon_type_str = null;
        int send_coupon_count = 0;
        String coupon_type_id = null;
        // One request and one parameter object are reused for every entry, with the id overwritten
        // on each pass before the call.
        DataRequest data_request = new DataRequest();
        JSONObject coupon_type_param = new JSONObject();
        DataResponse data_response = null;
        for (int i = 0; i < coupon_type_count; i++) {
            coupon_type_info = coupon_type_array.getJSONObject(i);
            send_coupon_count = coupon_type_info.getIntValue("count");
            coupon_type_id = coupon_type_info.getString("id");
            if (StringUtils.isNull(coupon_type_id)) {
                coupon_type_id = coupon_type_info.getString("ct_id");
            }
            if (StringUtils.isNull(coupon_type_id)) {
                log.error("coupon type id mast not be null");
                throw new CommonException("券类型数据有误");
            }

            coupon_type_param.put("id", coupon_type_id);
            data_request.setData(coupon_type_param);

            data_response = null;
            try {
                data_response = couponTypeService.couponType(data_request);
            } catch (Exception e) {
                log.error("get coupon type error:" + e.getLocalizedMessage(), e);
            }
            if (data_response == null || !Status.SUCCESS.equals(data_response.getStatus())) {
                log.error("find coupon type error");
                throw new CommonException("查询券类型数据失败");
            }

            coupon_type_info = data_response.getData();
            if (coupon_type_info == null || coupon_type_info.isEmpty()) {
                log.error("find coupon type error");
                throw new CommonException("查询券类型数据失败");
            }

            // The definition arrives as a JSON string in the message field of the response data
            // and is parsed here. A blank or unparseable string is treated as a failed lookup.
            coupon_type_str = coupon_type_info.getString("message");
            if (StringUtils.isNull(coupon_type_str)) {
                log.error("find coupon type data is null");
                throw new CommonException("查询券类型数据失败");
            }
            try {
                coupon_type_info = JSONObject.parseObject(coupon_type_str);
            } catch (Exception e) {
                log.error(" error:" + e.getLocalizedMessage(), e);
                throw new CommonException("查询券类型数据失败");
            }

            // 过滤线下券
            if (StringUtils.isNotNull(coupon_type_info.getString("use_type")) && "offline".equals(coupon_type_info.getString("use_type"))) {
                continue;
            }

            // The returned definition carries the requested id, not the stored _id, and no
            // product_array, so senders receive only the type fields and the scaled count.
            coupon_type_info.put("count", send_coupon_count * multiple);
            coupon_type_info.put("id", coupon_type_id);
            coupon_type_info.remove("_id");
            coupon_type_info.remove("product_array");
            temp_coupon_type_array.add(coupon_type_info);
        }

        return temp_coupon_type_array;
    }

    /**
     * Checks a stored coupon against the order before pricing it with calculationOrderCouponV1. It
     * confirms the def_coupon document belongs to the member (by vip_id or phone), is active and
     * in date. It then loads its def_coupon_type with the same corp, date and product filters as
     * queryCouponByOrderIdV1 and rechecks the amount or count threshold. Failures throw
     * CommonException. An empty coupon or no discountable products returns the order unchanged.
     */
    private JSONObject calculationOrderV1(JSONObject orderInfo, String coupon_id, JSONObject coupon, boolean is_save) {

        boolean useCoupon = StringUtils.isNotNull(coupon_id);
        double order_amount = NumberUtil.round(orderInfo.getDoubleValue("order_amount_pay"));
        if (order_amount <= 0 && !useCoupon) {
            log.error("order amount is 0 can't use coupon");
            return orderInfo;
        }
        if (coupon.isEmpty()) {
            return orderInfo;
        }

        // 商品列表
        JSONArray canDisProductList = orderInfo.getJSONArray("canDisProductList");
        if (canDisProductList.size() == 0) {
            return orderInfo;
        }

        // 获取信息
        JSONObject vip_info = orderInfo.getJSONObject("order_vip");
        String vip_id = vip_info.getString("vip_id");

        BasicDBObject vip_phone_query = new BasicDBObject("vip_id", vip_id);
        BasicDBObject show_key = new BasicDBObject();
        show_key.put("vip_phone", "1");
        DBObject db_object = null;
        try {
            db_object = mongoTemplate.getCollection("def_vip").findOne(vip_phone_query, show_key);
        } catch (Exception e) {
            log.error("get vip phone by:" + vip_phone_query + " error:" + e.getLocalizedMessage(), e);
        }
        String vip_phone = null;
        if (db_object != null) {
            vip_phone = StringUtils.valueOf(db_object.get("vip_phone"));
        }

        // 获取商品信息
        JSONArray product_array = orderInfo.getJSONArray("productList");
        List<String> product_id_array = new ArrayList<String>();
        JSONObject product_info = null;
        String product_id = null;
        String temp_corp_code = null;
        String corp_code = null;
        for (int i = 0; i < canDisProductList.size(); i++) {
            product_info = canDisProductList.getJSONObject(i);

            product_id = product_info.getString("product_id");
            product_id_array.add(product_id);

            temp_corp_code = product_info.getString("corp_code");
            if (StringUtils.isNull(corp_code) && StringUtils.isNotNull(temp_corp_code)) {
                corp_code = temp_corp_code;
            }
        }

        Object[] product_id_object_array = product_id_array.toArray(new Object[product_id_array.size()]);

        // 获取订单信息
        String order_datetime = orderInfo.getString("order_time");
        LocalDate ld_order_date =
                LocalDateTime.parse(order_datetime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                        .toLocalDate();
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");

        String coupon_type_id = null;
        Object coupon_object_id = null;
        BasicDBObject coupon_query = null;
        if (useCoupon) {

            BasicDBList coupon_query_list = new BasicDBList();
            BasicDBObject base_coupon_query = new BasicDBObject("_id", new ObjectId(coupon_id));
            base_coupon_query.put("is_active", "Y");
            base_coupon_query.put("begin_date", new BasicDBObject("$lte", ld_order_date.format(df)));
            base_coupon_query.put("end_date", new BasicDBObject("$gte", ld_order_date.format(df)));

            // When a phone is known, base and member clauses are combined with $and. Otherwise
            // vip_id goes straight into the base query, as in queryCouponByOrderIdV1.
            if (StringUtils.isNotNull(vip_phone)) {
                BasicDBList vip_query_list = new BasicDBList();
                vip_query_list.add(new BasicDBObject("vip_id", vip_id));
                vip_query_list.add(new BasicDBObject("phone", vip_phone));
                coupon_query_list.add(base_coupon_query);
                coupon_query_list.add(new BasicDBObject("$or", vip_query_list));
            } else {
                base_coupon_query.put("vip_id", vip_id);
            }

            if (coupon_query_list.size() > 0) {
                coupon_query = new BasicDBObject("$and", coupon_query_list);
            } else {
                coupon_query = base_coupon_query;
            }

            // 查询用户的券
            show_key.clear();
            show_key.put("coupon_type_id", "1");
            show_key.put("status", "1");
            try {
                db_object = mongoTemplate.getCollection("def_coupon").findOne(coupon_query, show_key);
            } catch (Exception e) {
                log.error("get coupon by:" + coupon_query + " error:" + e.getLocalizedMessage(), e);
                throw new CommonException("获取券失败");
            }

            if (db_object == null) {
                log.error("未获取到券信息");
                throw new CommonException("获取券失败");
            }
            coupon_object_id = db_object.get("_id");
            coupon_type_id = StringUtils.valueOf(db_object.get("coupon_type_id"));
            String status = StringUtils.valueOf(db_object.get("status"));
        }

        // 查询券定义
        JSONObject coupon_type_info = null;
        if (useCoupon) {
            BasicDBList and_coupon_type_list = new BasicDBList();
            and_coupon_type_list.add(new BasicDBObject("corp_code", corp_code));
            BasicDBObject order_pay_type_query = new BasicDBObject();
            and_coupon_type_list.add(order_pay_type_query);
            BasicDBObject fixed_datetime_query = new BasicDBObject("verify_way", "1");
            fixed_datetime_query.put("begin_date", new BasicDBObject("$lte", ld_order_date.format(df)));
            fixed_datetime_query.put("end_date", new BasicDBObject("$gte", ld_order_date.format(df)));
            BasicDBObject not_fixed_datetime_query = new BasicDBObject("verify_way", "2");
            BasicDBList datetime_list = new BasicDBList();
            datetime_list.add(fixed_datetime_query);
            datetime_list.add(not_fixed_datetime_query);
            and_coupon_type_list.add(new BasicDBObject("$or", datetime_list));

            BasicDBObject coupon_type_product_query = new BasicDBObject();
            and_coupon_type_list.add(coupon_type_product_query);
            BasicDBList or_list = new BasicDBList();
            or_list.add(new BasicDBObject("product_array", new BasicDBObject("$eq", new Object[]{})));
            or_list.add(new BasicDBObject("product_array", new BasicDBObject("$exists", false)));
            or_list.add(new BasicDBObject("product_array", new BasicDBObject("$in", product_id_object_array)));
            BasicDBList include_product_list = new BasicDBList();
            include_product_list.add(new BasicDBObject("is_exclude_product", "N"));
            include_product_list.add(new BasicDBObject("$or", or_list));
            BasicDBObject exclude_product_query = new BasicDBObject();
            exclude_product_query.put("is_exclude_product", "Y");
            exclude_product_query.put("product_array", new BasicDBObject("$nin", product_id_object_array));

            or_list = new BasicDBList();
            or_list.add(new BasicDBObject("$and", include_product_list));
            or_list.add(exclude_product_query);
            coupon_type_product_query.put("$or", or_list);

            // The definition lookup is narrowed to the coupon's own coupon_type_id, so findOne
            // returns that one type only if it also passes the corp, date and product filters.
            and_coupon_type_list.add(new BasicDBObject("coupon_type_id", coupon_type_id));
            BasicDBObject coupon_type_query = new BasicDBObject("$and", and_coupon_type_list);
            show_key.clear();
            show_key.put("name", "1");
            show_key.put("coupon_type", "1");
            show_key.put("min_amount", "1");
            show_key.put("coupon_value", "1");
            show_key.put("is_usemore", "1");
            show_key.put("product_count", "1");
            show_key.put("coupon_type_id", "1");
            show_key.put("product_array", "1");
            show_key.put("is_exclude_product", "1");
            try {
                db_object = mongoTemplate.getCollection("def_coupon_type").findOne(coupon_type_query, show_key);
            } catch (Exception e) {
                log.error("get activity by:" + coupon_type_query + " error:" + e.getLocalizedMessage(), e);
                throw new CommonException("查询券定义失败");
            }

            if (db_object == null) {
                log.error("not find coupon type by:" + coupon_type_query);
                throw new CommonException("查询券定义失败");
            }

            Map map = db_object.toMap();
            // In the resulting JSON, id is the coupon's ObjectId and coupon_type_id is the
            // definition's _id, so the object describes this particular coupon with its type
            // fields.
            map.put("id", coupon_object_id.toString());
            Object _id = db_object.get("_id");
            map.put("coupon_type_id", _id.toString());
            map.remove("_id");
            coupon_type_info = JSONObject.parseObject(JSON.toJSONString(map));

            if (coupon_type_info == null || coupon_type_info.isEmpty()) {
                log.error("coupon type is null");
                throw new CommonException("查询券定义失败");
            }

        }

        if (useCoupon) {
            // 验证
            // 判断券的使用条件
            // 如果没有指定商品，单品券和组合券和满减券都需要和整单的条件进行判断
            // 如果是特定商品，对商品金额和数量判断
            // 取出当前指定的商品
            JSONArray coupon_type_product_array = null;
            int order_product_count = orderInfo.getIntValue("order_num");
            double temp_order_product_amount = 0.00;
            int temp_order_product_count = 0;
            double min_amount = 0.00;
            int min_product_count = 0;
            int order_product_length = 0;
            JSONObject order_product_info = null;
            String coupon_type = coupon_type_info.getString("coupon_type");
            min_amount = NumberUtil.round(coupon_type_info.getDoubleValue("min_amount"));
            min_product_count = coupon_type_info.getIntValue("product_count");
            coupon_type_product_array = coupon_type_info.getJSONArray("product_array");
            String is_exclude = coupon_type_info.getString("is_exclude_product");
            // Same threshold rules as queryCouponByOrderIdV1. An unrestricted coupon is measured
            // on the whole order, less freight for amounts. A restricted one is measured on
            // included or non-excluded lines, valued at price times quantity.
            if (coupon_type_product_array == null || coupon_type_product_array.isEmpty()) {
                double can_discount_amount = NumberUtil
                        .round(order_amount - NumberUtil.round(orderInfo.getDoubleValue("order_freight")));
                if (("1".equals(coupon_type) && min_amount > can_discount_amount)
                        || ("2".equals(coupon_type) && min_product_count > order_product_count)) {
                    log.error("coupon amount(" + min_amount + ") more then order amount(" + can_discount_amount
                            + ") or coupon product count(" + min_product_count
                            + ") more then order product count(" + order_product_count + ")");
                    throw new CommonException("当前券不满足使用条件");
                }
            } else { // 计算可用的商品数量和金额

                double order_product_price = 0.00;
                if (is_exclude.equals("N")) {
                    coupon_type_product_array.retainAll(product_id_array);
                    order_product_length = product_array.size();
                    for (int i = 0; i < order_product_length; i++) {
                        order_product_info = product_array.getJSONObject(i);
                        // 获取购买的金额
                        if (coupon_type_product_array.contains(order_product_info.getString("product_id"))) {
                            int product_count = order_product_info.getIntValue("product_num");
                            order_product_price = NumberUtil.round(order_product_info.getDoubleValue("product_price"));
                            temp_order_product_amount = NumberUtil
                                    .round(temp_order_product_amount + product_count * order_product_price);
                            temp_order_product_count += product_count;

                        }
                    }
                } else if (is_exclude.equals("Y")) {
                    for (int i = 0; i < product_array.size(); i++) {
                        order_product_info = product_array.getJSONObject(i);
                        // 获取购买的金额
                        if (!coupon_type_product_array.contains(order_product_info.getString("product_id"))) {
                            int product_count = order_product_info.getIntValue("product_num");
                            order_product_price = NumberUtil.round(order_product_info.getDoubleValue("product_price"));
                            temp_order_product_amount = NumberUtil
                                    .round(temp_order_product_amount + NumberUtil.round(product_count * order_product_price));
                            temp_order_product_count += product_count;

                        }
                    }
                }


                if (("1".equals(coupon_type) && min_amount > temp_order_product_amount)
                        || ("2".equals(coupon_type) && min_product_count > temp_order_product_count)) {
                    log.error("coupon amount(" + min_amount + ") more then order amount("
                            + temp_order_product_amount + ") or coupon product count(" + min_product_count
                            + ") more then order product count(" + temp_order_product_count + ")");
                    throw new CommonException("当前券不满足使用条件");
                }
            }
        }
        // Existing discount_details are reused, so vouchers or a discount recorded earlier stay
        // next to the coupon written here.
        JSONObject discountDetails = new JSONObject();
        if (StringUtils.isNotNull(orderInfo.getJSONObject("discount_details"))) {
            discountDetails = orderInfo.getJSONObject("discount_details");
        }
        discountDetails.put("coupon", coupon);
        orderInfo.put("discount_details", discountDetails);
        orderInfo = calculationOrderUtils.calculationOrderCouponV1(orderInfo, coupon, is_save);

        log.debug("====calculationOrderCoupon=" + StringUtils.valueOf(orderInfo.get("discount_amount")));
        return orderInfo;
    }

    /**
     * Applies one listed coupon, an entry from the UI agent's coupon list, to the order. The order
     * comes back unchanged when the coupon is empty, nothing is discountable, min_amount exceeds
     * the rounded discountable amount, or the include/exclude product rule of queryCouponByOrderId
     * fails. Only a fitting coupon reaches calculationOrderCoupon. For example, products of 30.5
     * and 19.5 give 50.0, so a min_amount of 60 leaves the order as it was.
     */
    private JSONObject calculationOrder(JSONObject orderInfo, String coupon_id, JSONObject couponInfo, Boolean isSave) {
        boolean useCoupon = !couponInfo.isEmpty();
        double orderAmountPay = NumberUtil.round(orderInfo.getDoubleValue("order_amount_pay"));
        if (orderAmountPay <= 0 && !useCoupon) {
            log.error("order amount is 0 can't use coupon");
            return orderInfo;
        }
        if (couponInfo.isEmpty()) {
            return orderInfo;
        }
        // 商品列表
        JSONArray canDisProductList = orderInfo.getJSONArray("canDisProductList");
        if (canDisProductList.size() == 0) {
            return orderInfo;
        }
        double canDisProductAmount = 0.0D;
        List<String> productIdArray = new ArrayList<String>();
        JSONObject productInfo = null;
        for (int i = 0; i < canDisProductList.size(); i++) {
            productInfo = canDisProductList.getJSONObject(i);
            productIdArray.add(productInfo.getString("product_id"));
            canDisProductAmount += productInfo.getDouble("product_amount");
        }
        canDisProductAmount = NumberUtil.round(canDisProductAmount);

        double minAmount = NumberUtil.round(couponInfo.getDoubleValue("min_amount"));
        if (minAmount > canDisProductAmount) {
            return orderInfo;
        }

        if (StringUtils.isNotNull(couponInfo.get("product_array")) && couponInfo.getJSONArray("product_array").size() > 0) {

            if (!StringUtils.isNull(couponInfo.get("is_exclude_product")) && !"N".equals(couponInfo.getString("is_exclude_product"))) {
                for (int i = 0; i < productIdArray.size(); i++) {
                    if (couponInfo.getJSONArray("product_array").contains(productIdArray.get(i))) {
                        return orderInfo;
                    }
                }
            } else {
                if (!couponInfo.getJSONArray("product_array").containsAll(productIdArray)) {
                    return orderInfo;
                }
            }
        }
        orderInfo = calculationOrderUtils.calculationOrderCoupon(orderInfo, couponInfo, isSave);

        return orderInfo;
    }

    /**
     * Applies vouchers and/or a discount through CalculationOrderUtils, recording each under
     * discount_details before it is priced. Nothing happens when the paid amount rounds to 0 or
     * below, both are null, or nothing is discountable. A non-null but empty choice is still
     * recorded, overwriting what discount_details held, and then returns early. When both are
     * given, an empty vouchers array also returns before the discount is considered.
     */
    private JSONObject calculationDiscountOrder(JSONObject orderInfo, JSONArray vouchers, JSONObject discount,
                                                boolean isSave) {
        double orderAmountPay = NumberUtil.round(orderInfo.getDoubleValue("order_amount_pay"));
        if (orderAmountPay <= 0) {
            return orderInfo;
        }
        JSONObject discountDetails = new JSONObject();
        if (StringUtils.isNotNull(orderInfo.getJSONObject("discount_details"))) {
            discountDetails = orderInfo.getJSONObject("discount_details");
        }
        if (vouchers == null && discount == null) {
            return orderInfo;
        }
        // 商品列表
        JSONArray canDisProductList = orderInfo.getJSONArray("canDisProductList");
        if (canDisProductList.size() == 0) {
            return orderInfo;
        }
        if (vouchers != null) {
            discountDetails.put("vouchers", vouchers);
            orderInfo.put("discount_details", discountDetails);
            if (vouchers.size() <= 0) {
                return orderInfo;
            }
            orderInfo = calculationOrderUtils.calculationOrderVouchers(orderInfo, vouchers, isSave);
        }
        if (discount != null) {
            discountDetails.put("discount", discount);
            orderInfo.put("discount_details", discountDetails);
            if (discount.isEmpty()) {
                return orderInfo;
            }
            orderInfo = calculationOrderUtils.calculationOrderDiscount(orderInfo, discount, isSave);
        }
        return orderInfo;
    }

    /**
     * Loads an unpaid order (order_id equal, pay_status 0) and marks each product line with
     * can_discount. A line qualifies when it has an id and its cached product is not hidden
     * (can_mini_show N), fixed-price (fix_price Y) or seckill-priced (seckill_price Y). Qualifying
     * lines go into canDisProductList and their product_amount into canDisProductAmount,
     * unrounded. A missing order, VIP id or product list throws CommonException.
     */
    private JSONObject getOrderInfo(String orderId) {
        BasicDBObject orderQuery = new BasicDBObject();
        orderQuery.put("order_id", orderId);
        orderQuery.put("pay_status", "0");
        DBObject dbObject = mongoTemplate.getCollection("def_order").findOne(orderQuery);
        if (dbObject == null) {
            log.error("not find order by:" + orderQuery);
            throw new CommonException("订单信息有误");
        }
        Map map = dbObject.toMap();
        map.put("id", dbObject.get("_id").toString());
        map.remove("_id");
        JSONObject orderInfo = JSONObject.parseObject(JSON.toJSONString(map));
        if (orderInfo == null || orderInfo.isEmpty()) {
            log.error("order is null");
            throw new CommonException("订单信息有误");
        }
        // 获取信息
        JSONObject vipInfo = orderInfo.getJSONObject("order_vip");
        String vipId = vipInfo.getString("vip_id");
        if (StringUtils.isNull(vipId)) {
            log.error("order:" + orderId + " vip id is null");
            throw new CommonException("订单会员信息有误");
        }
        // 获取商品信息
        // 获取订单包含的品牌的品类和商品信息 缓存redis
        JSONArray productList = orderInfo.getJSONArray("productList");
        if (productList == null || productList.isEmpty()) {
            log.error("order product is null");
            throw new CommonException("订单商品信息有误");
        }

        double canDisAmount = 0.0D;
        JSONObject productInfo = null;
        JSONArray canDisProductList = new JSONArray();
        for (int i = 0; i < productList.size(); i++) {
            productInfo = productList.getJSONObject(i);
            String productId = productInfo.getString("product_id");
            //不可参与优惠
            productInfo.put("can_discount", false);

            if (StringUtils.isNull(productId)) {
                log.error("product id is null");
                continue;
            }
            Map<String, Object> product = productRedisUtils.getProductByRedis(productId);
            if (StringUtils.isNotNull(product.get("can_mini_show"))) {
                if ("N".equals(product.get("can_mini_show").toString())) {
                    continue;
                }
            }
            if (StringUtils.isNotNull(product.get("fix_price"))) {
                if ("Y".equals(product.get("fix_price").toString())) {
                    continue;
                }
            }
            if (StringUtils.isNotNull(product.get("seckill_price"))) {
                if ("Y".equals(product.get("seckill_price").toString())) {
                    continue;
                }
            }
            //可参与优惠
            productInfo.put("can_discount", true);
            canDisProductList.add(productInfo);
            canDisAmount += productInfo.getDouble("product_amount");
        }

        // productList is replaced by a parsed copy of itself. The objects in canDisProductList are
        // the originals, so later changes to one list do not show in the other.
        orderInfo.put("productList", JSONArray.parseArray(productList.toJSONString()));
        orderInfo.put("canDisProductList", canDisProductList);
        orderInfo.put("canDisProductAmount", canDisAmount);

        return orderInfo;
    }


    /**
     * Rechecks the cached discount plan just before payment. Without a cache entry or
     * discount_details, the order is returned as is. Each money card must still be listed with
     * LEFT_AMOUNT at least its use_amount. Each offline voucher, coupon or discount must still be
     * in the member's offline list by coupon_no, and no online coupon may have status 2. Only when
     * all checks pass, and type is pay, are the cards charged via saveOrderMCards.
     */
    @Override
    public DataResponse checkOrderCoupons(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();

        JSONObject data = dataRequest.getData();
        String orderId = data.getString("order_id");
        String redisKey = "orderDiscountInfo_" + orderId;
        if (!redisClient.exists(redisKey)) {
            //redis 中没有优惠数据，直接返回订单信息
            JSONObject orderInfo = getOrderInfo(orderId);
            return dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("校验成功").setData(orderInfo);
        }
        JSONObject orderInfo = (JSONObject) redisClient.getValueOps().getValueObject(redisKey);
        if (orderInfo == null || orderInfo.isEmpty()) {
            log.error("order data can not be null");
            throw new CommonException("订单数据有误");
        }
        JSONObject discountDetails = orderInfo.getJSONObject("discount_details");
        if (StringUtils.isNull(discountDetails)) {
            //未使用优惠
            return dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("校验成功").setData(orderInfo);
        }
        JSONArray payMcards = null;
        if (StringUtils.isNotNull(discountDetails.get("mcards"))) {
            JSONArray mcards = discountDetails.getJSONArray("mcards");
            if (mcards.size() > 0) {
                JSONObject param = orderInfo.getJSONObject("order_vip");
                param.put("use_type", "order");
                JSONArray moneyCards = uiAgent.getData(param, "/mini/moneyCard/vipMoneyCards").getJSONArray("data");
                // A card fails when it is not in the member's current list or its balance is below
                // the planned use. For example, card C1 planned at 50 with LEFT_AMOUNT 40 fails
                // the balance check. The first failing card ends the check.
                for (int i = 0; i < mcards.size(); i++) {
                    String cardNo = mcards.getJSONObject(i).getString("card_no");
                    double useAmount = mcards.getJSONObject(i).getDouble("use_amount");
                    boolean flag = false;
                    for (int j = 0; j < moneyCards.size(); j++) {
                        if (cardNo.equals(moneyCards.getJSONObject(j).getString("CARD_NO"))) {
                            flag = true;
                            if (moneyCards.getJSONObject(j).getDouble("LEFT_AMOUNT") < useAmount) {
                                return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("储值卡" + cardNo + "余额不足，请重新选择后支付");
                            }
                        }
                    }
                    if (!flag) {
                        return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("储值卡" + cardNo + "已失效，请重新选择后支付");
                    }
                }
                if (StringUtils.isNotNull(data.getString("type")) && "pay".equals(data.getString("type"))) {
                    payMcards = mcards;
                }
            }
        }
        JSONArray onlineCoupons = new JSONArray();
        JSONArray offlineCoupons = new JSONArray();
        if (StringUtils.isNotNull(discountDetails.get("vouchers"))) {
            JSONArray vouchers = discountDetails.getJSONArray("vouchers");
            offlineCoupons.addAll(vouchers);
        }
        JSONObject coupon = null;
        if (StringUtils.isNotNull(discountDetails.get("coupon")) && !discountDetails.getJSONObject("coupon").isEmpty()) {
            coupon = discountDetails.getJSONObject("coupon");
            // The coupon is sorted by use_type into the offline check or the online status check.
            // A discount is checked only when it is offline, and entries with any other use_type
            // are checked by neither path.
            if ("offline".equals(coupon.getString("use_type"))) {
                offlineCoupons.add(coupon);
            } else if ("online".equals(coupon.getString("use_type"))) {
                onlineCoupons.add(coupon);
            }
        }
        JSONObject discount = null;
        if (StringUtils.isNotNull(discountDetails.get("discount")) && !discountDetails.getJSONObject("discount").isEmpty()) {
            discount = discountDetails.getJSONObject("discount");
            if ("offline".equals(discount.getString("use_type"))) {
                offlineCoupons.add(discount);
            }
        }
        if (offlineCoupons.size() > 0) {
            JSONObject param = orderInfo.getJSONObject("order_vip");
            param.put("use_type", "offline");
            JSONArray coupons = uiAgent.getData(param, "/mini/vip/getCouponList").getJSONArray("message");
            List<String> vipCouponNos = new ArrayList<>();
            for (int i = 0; i < coupons.size(); i++) {
                vipCouponNos.add(coupons.getJSONObject(i).getString("coupon_no"));
            }
            for (int i = 0; i < offlineCoupons.size(); i++) {
                String couponNo = offlineCoupons.getJSONObject(i).getString("coupon_no");
                String name = offlineCoupons.getJSONObject(i).getString("name");
                if (!vipCouponNos.contains(couponNo)) {
                    return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("优惠券" + name + "已失效，请重新选择后支付");
                }
            }
        }
        if (onlineCoupons.size() > 0) {
            for (int i = 0; i < onlineCoupons.size(); i++) {
                String couponId = onlineCoupons.getJSONObject(i).getString("coupon_id");
                // Online coupons are read as Coupon entities by ObjectId. Status 2 is the value
                // useCoupons writes when it redeems a coupon.
                Query queryCoupon = new Query(Criteria.where("_id").is(new ObjectId(couponId)));
                Coupon onlineCoupon = mongoTemplate.findOne(queryCoupon, Coupon.class);
                if ("2".equals(onlineCoupon.getStatus())) {
                    return dataResponse.setCode("-1").setStatus(Status.FAILED).setMsg("优惠券" + onlineCoupons.getJSONObject(i).getString("name") + "已被使用，请重新选择后支付");
                }
            }
        }
        //校验成功后再扣储值卡
        if (payMcards != null) {
            saveOrderMCards(orderInfo, payMcards);
        }

        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("校验成功").setData(orderInfo);
    }


    /**
     * Redeems benefits. Entries with use_type online are marked in def_coupon with status 2, the
     * order_no and the current time in one updateMulti. Offline entries are forwarded to the CRM
     * useCoupons endpoint through callRest, and entries with any other use_type are ignored. The
     * online update is not undone when the CRM call then fails, which returns 核销失败.
     */
    private DataResponse useCoupons(JSONObject data) {
        log.info(data.toString());

        String currentTime = TimeUtils.getTime(System.currentTimeMillis());
        JSONArray coupons = data.getJSONArray("coupons");
        String orderNo = data.getString("order_no");


        List<ObjectId> couponIds = new ArrayList<>();
        JSONArray offlineCoupons = new JSONArray();
        for (int i = 0; i < coupons.size(); i++) {
            JSONObject coupon = coupons.getJSONObject(i);
            if ("online".equals(coupons.getJSONObject(i).getString("use_type"))) {
                couponIds.add(new ObjectId(coupons.getJSONObject(i).getString("coupon_id")));
            } else if ("offline".equals(coupons.getJSONObject(i).getString("use_type"))) {
                offlineCoupons.add(coupon);
            }
        }

        if (couponIds.size() > 0) {
            Query queryCoupon = new Query().addCriteria(Criteria.where("_id").in(couponIds));
            Update updateCoupon = new Update();
            updateCoupon.set("status", "2");
            updateCoupon.set("order_no", orderNo);
            updateCoupon.set("use_datetime", currentTime);
            mongoTemplate.updateMulti(queryCoupon, updateCoupon, Coupon.class);
        }
        if (offlineCoupons.size() > 0) {
            // The caller's data object is changed in place so that only offline entries are sent,
            // next to the order_no and vip_id it already holds.
            data.put("coupons", offlineCoupons);
            DataRequest request = new DataRequest();
            request.setData(data);


            log.info("request" + request.toString() + "------:" + request.getData().toString());

            DataResponse dataResponse = uiAgent.callRest(request, "/CRM/useCoupons");
            log.info(dataResponse.getStatus());
            if (!Status.SUCCESS.equals(dataResponse.getStatus())) {
                return new DataResponse().setCode("-1").setStatus(Status.FAILED).setMsg("核销失败");
            }
        }

        return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setMsg("核销成功");
    }

    /**
     * Picks and applies the best combination automatically. getVouchers chooses vouchers from
     * queryVoucherByOrderId's list within the discountable amount. Then the first usable coupon,
     * given those vouchers, is applied, then the first entry of the discount list. The result is
     * cached in Redis under the same key and for the same 18000 seconds as calculationOrder. The
     * incoming request goes to queryVoucherByOrderId, so vouchers already in it count as chosen.
     */
    @Override
    public DataResponse calculationBestOrderDis(DataRequest dataRequest) {
        DataResponse response = new DataResponse();
        JSONObject data = dataRequest.getData();
        if (data == null || data.isEmpty()) {
            log.error("para is null");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("参数不能为空");
        }
        String orderId = data.getString("order_id");
        if (StringUtils.isNull(orderId)) {
            log.error("order id must not be null");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单信息有误");
        }
        try {
            JSONObject orderInfo = getOrderInfo(orderId);

            //获取可用的消费券
            double canDisProductAmount = orderInfo.getDouble("canDisProductAmount");
            JSONArray vouchers = queryVoucherByOrderId(dataRequest).getData().getJSONArray("list");
            JSONObject vo = getVouchers(vouchers, canDisProductAmount);
            JSONArray vous = vo.getJSONArray("vous");
            orderInfo = calculationDiscountOrder(orderInfo, vous, null, false);
            //优惠券
            JSONObject coupon = getBestCoupon(orderId, vous);
            // When no coupon is usable, getBestCoupon returns an empty object and calculationOrder
            // returns the order unchanged.
            orderInfo = calculationOrder(orderInfo, coupon.getString("coupon_id"), coupon, false);
            //折扣
            JSONObject discount = getBestDiscount(orderId);
            if ("3".equals(discount.getString("coupon_type"))) {
                orderInfo = calculationOrder(orderInfo, discount.getString("coupon_id"), discount, false);
            } else if ("2".equals(discount.getString("coupon_type"))) {
                orderInfo = calculationDiscountOrder(orderInfo, null, discount, false);
            }
            redisClient.getValueOps().setValueObjectWithExpire("orderDiscountInfo_" + orderId, orderInfo, 5 * 60 * 60);
            response.setStatus(Status.SUCCESS).setCode("0").setData(orderInfo);
        } catch (CommonException e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg(e.getMessage());
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
            response.setStatus(Status.FAILED).setCode("-1").setMsg("订单计算失败");
        }
        return response;
    }


    /**
     * Returns the first can_use entry of queryCouponByOrderId's list for the order with these
     * vouchers applied, or an empty object when none is usable. Usable coupons come first, sorted
     * by coupon_value, so this is the highest-valued usable one.
     */
    private JSONObject getBestCoupon(String orderId, JSONArray vouchers) {
        DataRequest dataRequest = new DataRequest();
        JSONObject data = new JSONObject();
        data.put("order_id", orderId);
        data.put("vouchers", vouchers);
        dataRequest.setData(data);
        JSONArray coupons = queryCouponByOrderId(dataRequest).getData().getJSONArray("list");
        for (int i = 0; i < coupons.size(); i++) {
            if (coupons.getJSONObject(i).getBoolean("can_use")) {
                return coupons.getJSONObject(i);
            }
        }
        return new JSONObject();
    }

    /**
     * Returns the first entry of queryDiscountByOrderId's list, which is the tier discount when
     * the member has one, or an empty object when the list is empty.
     */
    private JSONObject getBestDiscount(String orderId) {
        DataRequest dataRequest = new DataRequest();
        JSONObject data = new JSONObject();
        data.put("order_id", orderId);
        dataRequest.setData(data);
        JSONArray discounts = queryDiscountByOrderId(dataRequest).getData().getJSONArray("list");
        if (discounts.size() > 0) {
            return discounts.getJSONObject(0);
        } else {
            return new JSONObject();
        }
    }

    /**
     * Greedy pick: walks the vouchers in list order and takes each usable one whose coupon_value
     * fits the remaining budget. For example, budget 100 with values 60, 50 and 30 takes 60 (40
     * left), skips 50 and takes 30 (10 left), giving vous [60, 30] and vou_amount 90.
     */
    private JSONObject getVouchers(JSONArray vouchers, double canVouAmount) {
        double vouAmount = 0;
        JSONArray newArray = new JSONArray();
        for (int i = 0; i < vouchers.size(); i++) {
            double couponValue = vouchers.getJSONObject(i).getDouble("coupon_value");
            if (vouchers.getJSONObject(i).getBoolean("can_use") && !(couponValue > canVouAmount)) {
                newArray.add(vouchers.getJSONObject(i));
                vouAmount += couponValue;
                canVouAmount -= couponValue;
            }
        }
        JSONObject res = new JSONObject();
        res.put("vous", newArray);
        res.put("vou_amount", vouAmount);
        return res;
    }

    /**
     * Charges the chosen money cards through moneyCardPay with sign 1. It then writes them to
     * discount_details.mcards of the def_order document with this order_id; the upsert inserts a
     * new document when none matches. The order JSON is returned unchanged.
     */
    private JSONObject saveOrderMCards(JSONObject orderInfo, JSONArray mcards) {
        String orderNo = orderInfo.getString("order_no");
        String userId = StringUtils.isNotNull(orderInfo.get("user_id")) ? orderInfo.getString("user_id") : "";
        String vipId = orderInfo.getJSONObject("order_vip").getString("vip_id");

        JSONObject param = new JSONObject();
        param.put("order_no", orderNo);
        param.put("user_id", userId);
        param.put("vip_id", vipId);
        param.put("sign", "1");
        param.put("mcards", mcards);
        uiAgent.getData(param, "/mini/moneyCard/moneyCardPay");
        Query query = new Query(Criteria.where("order_id").is(orderInfo.getString("order_id")));
        Update update = new Update();
        update.set("discount_details.mcards", mcards);
        mongoTemplate.upsert(query, update, "def_order");

        return orderInfo;
    }

    /**
     * Counterpart of saveOrderMCards: it sends sign 2 where that method sends 1 and resets
     * discount_details.mcards to an empty array. A missing or empty mcards array returns success
     * without any remote call or update.
     */
    @Override
    public DataResponse refundOrderMCards(DataRequest dataRequest) {
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String orderId = data.getString("order_id");
        JSONArray mcards = data.getJSONArray("mcards");
        if (StringUtils.isNull(data.get("mcards"))) {
            return dataResponse.setCode("0").setStatus(Status.SUCCESS).setMsg("退还成功");
        }
        if (data.getJSONArray("mcards").size() == 0) {
            return dataResponse.setCode("0").setStatus(Status.SUCCESS).setMsg("退还成功");
        }
        // The whole request data, including order_id and the cards, is changed in place and
        // forwarded as the moneyCardPay parameters.
        data.put("sign", "2");
        uiAgent.getData(data, "/mini/moneyCard/moneyCardPay");
        Query query = new Query(Criteria.where("order_id").is(orderId));
        Update update = new Update();
        update.set("discount_details.mcards", new JSONArray());
        mongoTemplate.upsert(query, update, "def_order");
        return dataResponse.setCode("0").setStatus(Status.SUCCESS).setMsg("退还成功");
    }

}
