/*
 * Issues, lists, prices and reverses coupons kept in the MongoDB collections def_coupon_type,
 * def_coupon, def_order, def_activity and def_vip. Issuing goes through SendCouponUtils:
 * sendCoupon covers one type, orderPaySuccessSendCoupon matches live activities to a paid order,
 * and batchSendCoupon and openCardSendCoupon first expand coupon types with getCouponTypeArray.
 * The listing methods filter coupon types against an unpaid order, then fetch the member's unused
 * coupons of the surviving types. Pricing runs through the private calculationOrder, which
 * validates one coupon before CalculationOrderUtils computes the discount. The public
 * calculationOrder caches the priced order in Redis for an hour, and checkOrderCoupons later reads
 * that cache.
 */
package kr.soltadex.coupon.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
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

import javax.servlet.http.HttpServletRequest;

import kr.soltadex.business.common.agent.TeamAgent;
import kr.soltadex.business.common.agent.WingMixAgent;
import kr.soltadex.business.entity.Vip;
import kr.soltadex.business.entity.activity.Activity;
import kr.soltadex.business.entity.coupon.Coupon;
import kr.soltadex.business.entity.coupon.CouponType;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.common.util.StringUtils;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.coupon.service.common.CalculationOrderUtils;
import kr.soltadex.coupon.service.common.SendCouponResult;
import kr.soltadex.coupon.service.common.SendCouponUtils;
import kr.soltadex.coupon.service.define.CouponService;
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
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class CouponServiceImpl implements CouponService {
    private static final Logger log = LoggerFactory.getLogger(CouponServiceImpl.class);
    /**
     * Loads a coupon type definition by id for getCouponTypeArray; the successful response carries
     * the definition as JSON text under the "message" key of its data.
     */
    @Autowired
    CouponTypeService coupon_type_service;
    /**
     * Gives access to every MongoDB collection this class touches, both as raw DBCollection calls
     * with BasicDBObject filters and through entity-mapped Query lookups.
     */
    @Autowired
    MongoTemplate mongo_template;
    /**
     * Builds coupons for sending. The two-argument sendCoupon returns Coupon objects that this
     * class inserts itself. The array form takes a batch of send parameters and returns a result
     * object whose success_count is read here.
     */
    @Autowired
    SendCouponUtils send_coupon_utils;
    @Autowired
    TeamAgent team_agent;
    /**
     * Does the discount arithmetic on an order JSON; both coupon-applying paths, common types and
     * the private validator, end in its calculationOrder.
     */
    @Autowired
    CalculationOrderUtils calculation_order_utils;
    /**
     * Remote client that syncToOffline uses to post each coupon to the /coupon/syncCouponSend
     * endpoint.
     */
    @Autowired
    WingMixAgent wingMixAgent;
    /**
     * Stores priced order snapshots under the key orderCouponInfo_ plus the order id with a
     * 3600-second expiry; calculationOrder writes them and checkOrderCoupons reads them.
     */
    @Autowired
    RedisClient redisClient;
    /**
     * Issues coupons of one type directly. user_id, coupon_type_id and a positive count must all
     * be present, and any gap returns FAILED with code -1 before MongoDB is queried. The type
     * document is loaded from def_coupon_type and converted to JSON, then passed with the whole
     * request data to SendCouponUtils.sendCoupon, which builds the Coupon objects. Those objects
     * are inserted here in one insertAll call, and SUCCESS with code 0 is returned only after the
     * insert completes without an exception.
     */
    @Override
    public DataResponse sendCoupon(DataRequest dataRequest) {
        DataResponse response = new DataResponse();
        JSONObject data = dataRequest.getData();
        log.info("---单子发券--"+data);
        // A null or empty payload goes straight to the final else branch, so every check below
        // runs only on non-empty data.
        if(null != data && !data.isEmpty()){
            String user_id = data.getString("user_id");
            if(StringUtils.isNull(user_id)){
                log.error("user id mast not be null");
                return response.setStatus(Status.FAILED).setCode("-1").setMsg("请先登陆");
            }
            //优惠券类型
            String coupon_type_id = data.getString("coupon_type_id");
            if(StringUtils.isNull(coupon_type_id)){
                log.error("coupon type id mast not be null");
                return response.setStatus(Status.FAILED).setCode("-1").setMsg("请选择发送的券");
            }
            //券数量
            int count = data.getIntValue("count");
            // getIntValue returns 0 for a missing key, so an absent count is rejected the same way
            // as zero or a negative value.
            if(count <= 0){
                log.error("count mast more then 0");
                return response.setStatus(Status.FAILED).setCode("-1").setMsg("请维护发券数量");
            }
            //备注
            String remarks = data.getString("remarks");

            DBObject db_object = null;
            BasicDBObject coupon_type_query = new BasicDBObject();
            // new ObjectId throws when the id is not a valid 24-character hex string; the
            // exception becomes a FAILED response instead of escaping the method.
            try{
                coupon_type_query.put("_id",new ObjectId(coupon_type_id));
            }catch (Exception ex){
                log.error("string to objectid error:"+ ex.getLocalizedMessage(),ex);
                return response.setStatus(Status.FAILED).setCode("-1").setMsg("券定义有误");
            }
            try{
                // findOne returns null when no type has this _id; a query exception and a missing
                // document both end in the same not-found message.
                db_object = mongo_template.getCollection("def_coupon_type").findOne(coupon_type_query);
            }catch (Exception e){
                log.error("get coupon type by:"+coupon_type_query+" error:"+ e.getLocalizedMessage(),e);
                return response.setStatus(Status.FAILED).setCode("-1").setMsg("未找到券定");
            }
            if(null == db_object ){
                log.error("not find coupon type by:"+coupon_type_query);
                return response.setStatus(Status.FAILED).setCode("-1").setMsg("未找到券定");
            }
            Object _id = db_object.get("_id");
            // The type reaches SendCouponUtils without an _id key, because the key is gone from
            // the map before it is serialized.
            Map map = db_object.toMap();
            map.put("_id",_id.toString());
            map.remove("_id");
            JSONObject coupon_type_info = null;
            try{
                // The round trip through a JSON string turns driver values, such as nested
                // DBObjects and lists, into fastjson JSONObject and JSONArray structures that the
                // utility can read.
                coupon_type_info = JSONObject.parseObject(JSON.toJSONString(map));
            }catch (Exception e){
                log.error("dbobject to jsonobject error:"+ e.getLocalizedMessage(),e);
                return response.setStatus(Status.FAILED).setCode("-1").setMsg("券定义有误");
            }
            List<Coupon> coupon_array = send_coupon_utils.sendCoupon(data,coupon_type_info);
            // A null or empty list means nothing was built, so nothing is inserted and the caller
            // gets a send failure.
            if(null == coupon_array || coupon_array.size() <= 0 ){
                log.error("coupon list mast not be empty");
                return response.setStatus(Status.FAILED).setCode("-1").setMsg("发券失败");
            }
            try{
                // All built coupons are written in a single batch; any exception here or in the
                // loop below is reported as a send failure.
                mongo_template.insertAll(coupon_array);
                if("common".equals(coupon_type_info.getString("use_type"))){
                    for (int i=0;i<coupon_array.size();i++){
                        Coupon coupon = coupon_array.get(i);
                        DataRequest dataRequest1 = new DataRequest();
                        JSONObject couponInfo = JSONObject.parseObject(coupon.toString());
                        dataRequest1.setData(couponInfo);
                    }
                }
            }catch (Exception e){
                log.error(" error:"+ e.getLocalizedMessage(),e);
                return response.setStatus(Status.FAILED).setCode("-1").setMsg("发券失败");
            }

        }else {
            log.error("para is null");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("参数不能为空");
        }

        // Reached only after a successful insert; no data payload is attached to the response.
        return response.setStatus(Status.SUCCESS).setCode("0");
    }

    /**
     * 订单支付成功后 自动发券
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse orderPaySuccessSendCoupon(DataRequest dataRequest) {
        // Looks up the order, picks the matching activities and sends all their coupon bundles. It
        // refuses an order that already has active coupons, loads the paid order, collects its
        // product ids and picks a team and company. It then queries def_activity for live
        // retailSendCoupon activities that fit the order's products, store, pay type and time. For
        // each activity it works out how many rounds of the coupon bundle the order earns, caps
        // them by max_count, and sends everything in one SendCouponUtils call. The outcome is
        // recorded on the order.
        DataResponse response = new DataResponse();
        JSONObject data = dataRequest.getData();
        if(null != data && !data.isEmpty()){
            // 订单ID
            String order_id = data.getString("order_id");
            if(StringUtils.isNull(order_id)){
                log.error("order id mast not be null");
                return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单信息有误");
            }
            //验证是否已发券
            BasicDBObject coupon_query = new BasicDBObject("order_id",order_id);
            coupon_query.put("is_active","Y");
            long coupon_count = 0;
            try{
                coupon_count = mongo_template.getCollection("def_coupon").count(coupon_query);
            }catch (Exception e){
                log.error("get coupon count by:"+coupon_query+" error:"+ e.getLocalizedMessage(),e);
                return response.setStatus(Status.FAILED).setCode("-1").setMsg("查询券发送数据失败");
            }
            if(coupon_count > 0){
                log.error("order:"+order_id+" already send coupon");
                return response.setStatus(Status.FAILED).setCode("-2").setMsg("不能重复发券");
            }

            //获取订单
            DBObject db_object = null;
            BasicDBObject order_query = new BasicDBObject();
            try{
                order_query.put("_id",new ObjectId(order_id));
            }catch (Exception ex){
                log.error("string to objectid error:"+ ex.getLocalizedMessage(),ex);
                return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单信息有误");
            }
            // Only orders with pay_status "1" qualify; an unpaid order ends in the not-found
            // branch.
            order_query.put("pay_status", "1");
            // The projection keeps only the fields used for activity matching, so any other order
            // field is absent from order_info below.
            BasicDBObject show_key = new BasicDBObject();
            show_key.put("creator_id","1");
            show_key.put("order_vip","1");
            show_key.put("order_time","1");
            show_key.put("order_freight","1");
            show_key.put("trade_type","1");
            show_key.put("order_amount_pay","1");
            show_key.put("order_num","1");
            show_key.put("productList.corp_code","1");
            show_key.put("productList.product_id","1");
            show_key.put("productList.team_id","1");
            show_key.put("productList.product_num","1");
            show_key.put("productList.product_amount","1");
            try{
                // Query exceptions are only logged; db_object then stays null and the check below
                // returns the not-found failure.
                db_object = mongo_template.getCollection("def_order").findOne(order_query,show_key);
            }catch (Exception e){
                log.error("get order by:"+order_query+" error:"+ e.getLocalizedMessage(),e);
            }
            if(null == db_object ){
                log.error("not find order by:"+order_query);
                return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单信息有误");
            }
            // The ObjectId is copied to "id" as a string and _id is dropped, so the JSON form
            // carries a plain string id.
            Map map = db_object.toMap();
            Object _id = db_object.get("_id");
            map.put("id",_id.toString());
            map.remove("_id");
            JSONObject order_info = null;
            try{
                order_info = JSONObject.parseObject(JSON.toJSONString(map));
            }catch (Exception e){
                log.error(" error:"+ e.getLocalizedMessage(),e);
            }
            if(null == order_info || order_info.isEmpty()){
                log.error("order is null");
                return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单信息有误");
            }
            //获取订单中的会员
            JSONObject vip_info = order_info.getJSONObject("order_vip");
            if(null == vip_info || vip_info.isEmpty()){
                log.error("order:"+order_id+" not find vip info");
                return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单会员信息有误");
            }
            String vip_id = vip_info.getString("vip_id");
            if(StringUtils.isNull(vip_id)){
                log.error("order:"+order_id+" vip id is null");
                return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单会员信息有误");
            }

            // 订单的团队id
            String team_id = null;
            // 公司代码
            String corp_code = null;
            //订单商品
            JSONArray product_array = order_info.getJSONArray("productList");
            if(null == product_array || product_array.isEmpty()){
                log.error("order product is null");
                return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单信息有误");
            }
            // 用于保存商品id
            List<String> product_id_array = new ArrayList<String>();
            // product_count starts as the number of order lines but is reused inside the activity
            // loop for each activity's threshold.
            int product_count = product_array.size();
            JSONObject product_info = null;
            String product_id = null,temp_team_id = null,temp_corp_code = null;
            // Lines without a product_id are skipped entirely and add no id, team or company.
            // team_id and corp_code become the first non-empty values in list order; later lines
            // with other values are ignored.
            for(int i=0;i<product_count;i++){
                // 取单个商品信息
                product_info = product_array.getJSONObject(i);
                // 取商品id，如果为空则跳过
                product_id = product_info.getString("product_id");
                if(StringUtils.isNull(product_id)){
                    log.error("product id is null");
                    continue;
                }
                product_id_array.add(product_id);
                // 获取团队id
                temp_team_id = product_info.getString("team_id");
                // 如果 团队id 未设置，且新取的不为空，则设置为当前团队id
                if(StringUtils.isNull(team_id) && StringUtils.isNotNull(temp_team_id)){
                    team_id = temp_team_id;
                }
                // 获取公司代码
                temp_corp_code = product_info.getString("corp_code");
                //如果公司代码 未设置，且 新取的不为空，则设置为当前公司代码
                if(StringUtils.isNull(corp_code) && StringUtils.isNotNull(temp_corp_code)){
                    corp_code = temp_corp_code;
                }
            }
            // The array form is what the $in and $nin operators below receive.
            Object[] product_id_object_array = product_id_array.toArray(new Object[product_id_array.size()]);
            //查询活动的查询条件
            String store_id = null;
            List<Object> store_id_array = new ArrayList<>();
            // The top-level conditions are ANDed: activity type, status "1", the send-type and
            // product clause, an optional store clause, the pay type and the time window.
            BasicDBList and_activity_query_list = new BasicDBList();
            and_activity_query_list.add(new BasicDBObject("activity_type","retailSendCoupon"));
            // 1上架
            and_activity_query_list.add(new BasicDBObject("activity_status", "1"));
            // 按发送类型查询
            BasicDBObject send_type_query = new BasicDBObject();
            // send_type_query is added while still empty; it is filled further down, and because
            // the list holds the same object, the final query sees that content.
            and_activity_query_list.add(send_type_query);

            //查询均可用的活动商品
            BasicDBList or_product_activity_list = new BasicDBList();
            // A product-bound activity matches when its product_array is empty, is missing, or
            // shares at least one id with the order.
            or_product_activity_list.add(new BasicDBObject("product_array",new BasicDBObject("$eq",new Object[0])));
            or_product_activity_list.add(new BasicDBObject("product_array",new BasicDBObject("$exists",false)));
            or_product_activity_list.add(new BasicDBObject("product_array",new BasicDBObject("$in",product_id_object_array)));

            //查询可用活动
            BasicDBList include_product_list = new BasicDBList();
            // Inclusion branch: send_type "2" activities whose product list names products to
            // include (is_exclude_product "N").
            BasicDBObject type_product_activity_query = new BasicDBObject("send_type", "2") ;
            type_product_activity_query.put("is_exclude_product","N");
            include_product_list.add(type_product_activity_query);
            include_product_list.add(new BasicDBObject("$or",or_product_activity_list));

            //查询排除的活动
            BasicDBObject include_product_query = new BasicDBObject("$and",include_product_list);
            // Exclusion branch: send_type "2" activities with is_exclude_product "Y" match only
            // when none of the order's product ids is in their list, since $nin against an array
            // field fails on any common element.
            BasicDBObject exclude_product_query = new BasicDBObject();
            exclude_product_query.put("send_type","2");
            exclude_product_query.put("is_exclude_product","Y");
            exclude_product_query.put("product_array",new BasicDBObject("$nin",product_id_object_array));

            BasicDBList or_activity_product_list = new BasicDBList();
            or_activity_product_list.add(include_product_query);
            or_activity_product_list.add(exclude_product_query);

            //按照订单金额发券
            BasicDBObject order_amount_activity_query = new BasicDBObject("send_type","1");

            BasicDBList or_list = new BasicDBList();
            or_list.add(new BasicDBObject("$or", or_activity_product_list));
            or_list.add(order_amount_activity_query);
            send_type_query.put("$or",or_list);
            // 根据店铺查询
            Object order_store =  order_info.get("order_store");
            // A store condition is added only when the order carries order_store.
            if (null != order_store) {
                store_id_array.add(order_store);
            }
            if (null != store_id_array && store_id_array.size() > 0) {
                BasicDBObject store_query = new BasicDBObject();
                store_query.put("",new BasicDBObject("$in",store_id_array.toArray()));
                and_activity_query_list.add(store_query);
            }
            //查询适用付款方式的活动
            BasicDBObject order_pay_type_query = new BasicDBObject();
            and_activity_query_list.add(order_pay_type_query);
            // Trade type mapping: "online" becomes "2", "offline" becomes "3" and "bankroll"
            // becomes "4". Any other value, null included, passes through unchanged. For example,
            // "online" gives the filter pay_type in ["1","2"].
            String order_trade_type = order_info.getString("trade_type");
            //1,不限；2,线上支付；3,线下支付
            if("online".equals(order_trade_type)){
                order_trade_type = "2";
            }else if("offline".equals(order_trade_type)){
                order_trade_type = "3";
            }else if("bankroll".equals(order_trade_type)){
                order_trade_type = "4";
            }
            order_pay_type_query.put("pay_type",new BasicDBObject("$in",new Object[]{"1",order_trade_type}));
            //查询满足时间的活动
            BasicDBObject activity_date_query = new BasicDBObject();
            and_activity_query_list.add(activity_date_query);
            // start_time and end_time are compared with the raw order_time string, so the match
            // depends on both being stored as text that sorts in time order.
            String order_datetime = order_info.getString("order_time");
            activity_date_query.put("start_time",new BasicDBObject("$lte",order_datetime));
            activity_date_query.put("end_time",new BasicDBObject("$gte",order_datetime));

            BasicDBObject activity_query = new BasicDBObject("$and",and_activity_query_list);
            // The same projection object is reused for the activity query; clearing it first
            // removes the order fields.
            show_key.clear();
            show_key.put("max_count","1");
            show_key.put("send_type","1");
            show_key.put("order_amount","1");
            show_key.put("product_count","1");
            show_key.put("max_coupon_count","1");
            show_key.put("is_superposition","1");
            show_key.put("coupon_type_array","1");
            show_key.put("product_array","1");

            DBCursor db_cursor = null;
            try{
                // find returns a cursor that the loop below iterates; a failure to create it
                // returns FAILED before any activity is handled.
                db_cursor = mongo_template.getCollection("def_activity").find(activity_query,show_key);
            }catch (Exception e){
                log.error("get activity by:"+activity_query+" error:"+ e.getLocalizedMessage(),e);
                return response.setStatus(Status.FAILED).setCode("-1").setMsg("查询活动失败");
            }
            int max_count = 0,temp_count = 0;
            //发送类型:1金额,2商品数量
            String send_type = null;
            // 是否可以叠加:Y;N
            String is_superposition = null;
            // 当前活动的券类型
            JSONArray coupon_type_array = null;
            // 当前活动信息
            JSONObject activity_info = null;
            // 当前活动id
            String activity_id = null;
            long can_send_coupon_count = 0;
            double activity_amount = 0;
            // 当前活动 可发送的券倍数
            int send_coupon_radices_count = 0;
            // 一个活动 可发送的券类型数量
            int coupon_type_count = 0;
            JSONObject coupon_type_info = null;
            // 订单总额
            double order_amount = NumberUtil.round(order_info.getDoubleValue("order_amount_pay"));
            // 订单中商品数量
            int order_product_count = order_info.getIntValue("order_num");
            // 订单中的可用商品总额
            double can_order_product_amount = 0;
            // 订单中的商品可用数量
            int can_order_product_count = 0;
            // 订单中的 创建人
            String user_id = order_info.getString("creator_id");
            // 当前活动指定的商品
            JSONArray activity_product_array = null;
            //单张券叠加的数量
            int single_coupon_count = 0;
            // 单个活动的券类型数量
            int coupon_type_length = 0;
            //当前所有活动发券信息
            JSONArray send_coupon_param_array = new JSONArray();
            JSONObject send_coupon_param = null;
            SendCouponResult scr = null;
            JSONArray temp_coupon_type_array = new JSONArray();
            // Each activity that passes every check adds one send_coupon_param entry. An activity
            // that fails a check is skipped with continue instead of failing the request.
            while (db_cursor.hasNext()){
                db_object = db_cursor.next();
                _id = db_object.get("_id");
                // The activity's ObjectId is replaced by a string "id" so activity_id and the JSON
                // both carry the same text form.
                activity_info = JSONObject.parseObject(JSON.toJSONString(db_object.toMap()));
                activity_info.remove("_id");
                activity_info.put("id",_id.toString());
                activity_id = _id.toString();
                max_count = activity_info.getIntValue("max_count");
                send_type = activity_info.getString("send_type");
                is_superposition = activity_info.getString("is_superposition");
                coupon_type_array = activity_info.getJSONArray("coupon_type_array");
                product_count = activity_info.getIntValue("product_count");
                activity_amount = NumberUtil.round(activity_info.getDoubleValue("order_amount"));
                // An activity without coupon types has nothing to send and is skipped.
                if(null == coupon_type_array || coupon_type_array.isEmpty()){
                    log.error("not set coupon type");
                    continue;
                }
                //获取单次活动能发送的券数量
                single_coupon_count = 0;
                // single_coupon_count is the number of coupons one round of this activity issues,
                // summed over its types; counts of 2 and 1 give 3.
                coupon_type_length = coupon_type_array.size();
                for(int i=0;i<coupon_type_length;i++){
                    coupon_type_info = coupon_type_array.getJSONObject(i);
                    single_coupon_count += coupon_type_info.getIntValue("count");
                }

                //订单可用商品数
                can_order_product_count = 0;
                can_order_product_amount = 0;
                // 查询订单商品哪些能用当前活动的商品
                activity_product_array = activity_info.getJSONArray("product_array");
                // retainAll trims activity_product_array to the ids that are also in the order.
                // Each order line whose product_id remains then adds its rounded product_amount
                // and its product_num. Example: the activity lists A and B, and the order has A
                // (amount 30, num 2) and C (amount 50, num 1); the eligible amount is 30 and the
                // count is 2.
                if(null != activity_product_array && !activity_product_array.isEmpty()){
                    activity_product_array.retainAll(product_id_array);
                    temp_count = product_array.size();
                    for(int i=0;i<temp_count;i++){
                        product_info = product_array.getJSONObject(i);
                        //当前商品能用当前活动
                        if(activity_product_array.contains(product_info.getString("product_id"))){
                            //订单中的可用商品总额
                            can_order_product_amount = NumberUtil.round(can_order_product_amount+NumberUtil.round(product_info.getDoubleValue("product_amount")));
                            // 订单中的商品可用数量
                            can_order_product_count += product_info.getIntValue("product_num");
                        }
                    }
                }else{
                    //没有设置指定商品 所有商品均可用
                    can_order_product_count = order_product_count;
                    can_order_product_amount = order_amount;
                }

                //计算是否符合活动类型
                if("1".equals(send_type)){
                    if(activity_amount > can_order_product_amount){
                        log.error("activity:"+activity_info +" amount more then order:"+order_info);
                        continue;
                    }
                }else{
                    if(product_count > can_order_product_count){
                        log.error("activity:"+activity_info +" count more then order product:"+can_order_product_count);
                        continue;
                    }
                }
                //计算能发多少券
                if("Y".equalsIgnoreCase(is_superposition)){
                    //是否可以叠加 多重叠加
                    if("1".equals(send_type)){
                        // Stackable amount activities issue one round per full threshold: 250
                        // eligible with a threshold of 100 gives (int)2.5, which is 2 rounds. A
                        // non-positive threshold is replaced by the eligible amount, so the
                        // quotient is 1 round.
                        if(activity_amount <= 0){
                            activity_amount = can_order_product_amount;
                        }
                        send_coupon_radices_count = (int)(can_order_product_amount/activity_amount);
                    }else{
                        // Stackable count activities divide using integers: 7 eligible items with
                        // product_count 3 give 2 rounds. A non-positive product_count becomes 1,
                        // so every item is a round.
                        if(product_count <= 0){
                            product_count = 1;
                        }
                        send_coupon_radices_count = can_order_product_count/product_count;
                    }
                }else {
                    //不可叠加 可发一次
                    send_coupon_radices_count = 1;
                }

                //判断还能发多少券
                if(max_count > 0){
                    // max_count caps rounds per member. The member's active coupons from this
                    // activity are counted and divided by single_coupon_count to get the rounds
                    // already given. Example: max_count 3 and 4 coupons at 2 per round means 2
                    // rounds used, 1 left, and then the smaller of that and the rounds earned.
                    BasicDBObject match_query = new BasicDBObject();
                    match_query.clear();
                    match_query.put("activity_id",activity_id);
                    match_query.put("vip_id",vip_id);
                    match_query.put("is_active","Y");
                    try{
                        coupon_count = mongo_template.getCollection("def_coupon").count(match_query);
                    }catch (Exception e){
                        log.error("get coupon by:"+coupon_query+" error:"+ e.getLocalizedMessage(),e);
                        db_cursor.close();
                        return response.setStatus(Status.FAILED).setCode("-1").setMsg("查询券发送数据失败");
                    }
                    if(coupon_count > 0){
                        coupon_count = coupon_count/single_coupon_count;
                    }
                    // An activity whose limit the member has already reached is skipped.
                    if(coupon_count >= max_count){
                        log.error("current coupon count:"+coupon_count+" more then verify count:"+max_count);
                        continue;
                    }else{
                        //剩下还能发送多少
                        can_send_coupon_count = max_count-coupon_count;
                        can_send_coupon_count = Integer.min((int)can_send_coupon_count,send_coupon_radices_count);
                    }
                }else{
                    // A max_count of 0 or below means no per-member cap, so every earned round is
                    // sent.
                    can_send_coupon_count = send_coupon_radices_count;
                }

                //设置发券参数
                JSONArray vip_array = new JSONArray();
                vip_array.add(vip_id);
                send_coupon_param = new JSONObject();
                send_coupon_param.clear();
                send_coupon_param.put("corp_code",corp_code);
                send_coupon_param.put("user_id",user_id);
                send_coupon_param.put("team_id",team_id);
                send_coupon_param.put("order_id",order_id);
                send_coupon_param.put("vip_array",vip_array);
                send_coupon_param.put("activity_id",activity_id);
                send_coupon_param.put("channel_code","paysuccess");
                send_coupon_param.put("remarks","支付成功自动发券");
                temp_coupon_type_array = new JSONArray();
                try{
                    //修改券的数量，参数
                    temp_coupon_type_array = getCouponTypeArray(coupon_type_array,(int)can_send_coupon_count);
                }catch (CommonException e){
                    log.error(" error:"+ e.getLocalizedMessage(),e);
                }catch (Exception e){
                    log.error(" error:"+ e.getLocalizedMessage(),e);
                }
                if(null == temp_coupon_type_array || temp_coupon_type_array.isEmpty()){
                    log.error("coupon type data is null");
                    db_cursor.close();
                    return response.setStatus(Status.FAILED).setCode("-1").setMsg("查询券类型失败");
                }
                send_coupon_param.put("coupon_type_array",temp_coupon_type_array);
                send_coupon_param_array.add(send_coupon_param);
            }

            // 保存发送 优惠券的结果
            JSONObject result_data = null;
            // 是否需要发送优惠券
            String send_coupon_status = "0";
            // One batched call covers every matched activity. Success is judged by success_count
            // in the returned object, and a null or empty result counts as zero.
            if(send_coupon_param_array.size() > 0){
                result_data = null;
                int success_count = 0;
                try{
                    result_data = send_coupon_utils.sendCoupon(send_coupon_param_array);
                }catch (Exception e){
                    log.error("send coupon error:"+e.getLocalizedMessage(),e);
                    return response.setStatus(Status.FAILED).setCode("-1").setMsg("发送失败");
                }

                if( null != result_data && !result_data.isEmpty()){
                    success_count = result_data.getIntValue("success_count");
                    response.setData(result_data);
                }
                // is_need_send_coupon values: "0" means no activity matched, "1" means at least
                // one coupon was sent, and "2" means sending produced none.
                if(success_count <= 0){
                    send_coupon_status = "2";
                    response.setStatus(Status.FAILED).setCode("-1").setMsg("发送失败");
                }else{
                    send_coupon_status = "1";
                    response.setStatus(Status.SUCCESS).setCode("0").setMsg("发送成功");
                }
            }else{
                //没有适合活动
                log.error("not activity can use ");
                response.setStatus(Status.SUCCESS).setCode("0").setMsg("没有适合的发券活动");
            }
            //更新订单发券状态
            BasicDBObject update_query = new BasicDBObject();
            // The update matches on the order_id field, not _id. An exception is only logged, and
            // the response already built is returned unchanged.
            update_query.put("order_id",order_id);
            BasicDBObject update_data = new BasicDBObject("$set",new BasicDBObject("is_need_send_coupon",send_coupon_status));
            try{
                mongo_template.getCollection("def_order").update(update_query,update_data);
            }catch (Exception e){
                log.error("update order by:"+update_query+" update data:"+update_data+" error:"+e.getLocalizedMessage(),e);
            }
            return response;
        }else {
            log.error("para is null");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("参数不能为空");
        }
    }

    /**
     *批量发券
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse batchSendCoupon(DataRequest dataRequest) {
        // Sends one batch: send_info from the request describes the recipients and channel, and
        // coupon_type_array lists the types with their counts. Each type is expanded by
        // getCouponTypeArray with a multiple of 1, so requested counts are kept. Any failure to
        // expand returns FAILED. The SendCouponUtils result becomes the response data.
        DataResponse response = new DataResponse();
        JSONObject data = dataRequest.getData();
        log.error("data:"+data);
        if(null != data && !data.isEmpty()){
            JSONObject send_info = data.getJSONObject("send_info");
            //验证发券信息
            if(null == send_info || send_info.isEmpty()){
                log.error("send info mast not be null");
                return response.setStatus(Status.FAILED).setCode("-1").setMsg("发券信息不能为空");
            }
            // 优惠券类型
            JSONArray coupon_type_array = data.getJSONArray("coupon_type_array");
            // A missing or empty type list stops here, which is also what happens when
            // openCardSendCoupon finds no activities.
            if(null == coupon_type_array || coupon_type_array.isEmpty()){
                log.error("send info mast not be null");
                return response.setStatus(Status.FAILED).setCode("-1").setMsg("券类型不能为空");
            }

            JSONArray temp_coupon_type_array = null;
            try{
                //修改券的数量，参数
                temp_coupon_type_array = getCouponTypeArray(coupon_type_array,1);
            }catch (CommonException e){
                log.error(" error:"+ e.getLocalizedMessage(),e);
            }catch (Exception e){
                log.error(" error:"+ e.getLocalizedMessage(),e);
            }
            if(null == temp_coupon_type_array || temp_coupon_type_array.isEmpty()){
                log.error("coupon type data is null");
                return response.setStatus(Status.FAILED).setCode("-1").setMsg("查询券类型失败");
            }
            // send_info is modified in place: its coupon_type_array becomes the expanded
            // definitions, and it is then wrapped as the only element of the batch.
            send_info.put("coupon_type_array",temp_coupon_type_array);
            JSONArray send_coupon_param_array = new JSONArray();
            send_coupon_param_array.add(send_info);

            JSONObject result_data = null;
            try{
                result_data = send_coupon_utils.sendCoupon(send_coupon_param_array);
                response.setStatus(Status.SUCCESS).setCode("0").setData(result_data);
                log.info("=================发送优惠详情------------------------");
                return response;
            }catch (Exception e){
                log.error("send coupon error:"+e.getLocalizedMessage(),e);
                return response.setStatus(Status.FAILED).setCode("-1").setMsg("发券失败");
            }
        }else {
            log.error("para is null");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("参数不能为空");
        }
    }

    /**
     * 同步发券数据至线下
     */
    private void syncToOffline(JSONObject result_data){
        // Walks the Coupon objects under result_data's coupon_list and loads each coupon's
        // CouponType once per coupon_type_id, keeping it in the types map. It posts one flattened
        // record per coupon through WingMixAgent. Coupon type "2" is sent as VOU4 and "1" as VOU6,
        // and other types carry no coupon_type key. The cast requires coupon_list to hold Coupon
        // objects, not JSON.
        Map<String,CouponType> types = Maps.newHashMap();
        if (!CollectionUtils.isEmpty(result_data)) {
            List<Coupon> couponList = (List<Coupon>) result_data.get("coupon_list");
            if (!CollectionUtils.isEmpty(couponList)) {
                for (Coupon coupon : couponList) {
                    JSONObject object = new JSONObject();
                    CouponType type;
                    if (types.containsKey(coupon.getCoupon_type_id())) {
                        type = types.get(coupon.getCoupon_type_id());
                    } else {
                        // The type is looked up by its coupon_type_id field, and the result is
                        // cached even when null so each id is queried only once.
                        Query query = new Query(Criteria.where("coupon_type_id").is(coupon.getCoupon_type_id()));
                        type = mongo_template.findOne(query, CouponType.class);
                        types.put(coupon.getCoupon_type_id(),type);
                    }
                    object.put("coupon_id", coupon.get_id());
                    object.put("coupon_code", coupon.get_id());
                    object.put("begin_time", type.getBegin_date());
                    object.put("end_time", type.getEnd_date());
                    object.put("vip_phone", coupon.getPhone());
                    object.put("coupon_value", type.getCoupon_value());
                    object.put("discount", type);
                    object.put("name", type.getName());
                    object.put("min_amount", type.getMin_amount());
                    object.put("desc", type.getDescription());
                    if("2".equals(type.getCoupon_type())){
                        object.put("coupon_type","VOU4"); //线下券类型
                    }else if("1".equals(type.getCoupon_type())){
                        object.put("coupon_type","VOU6"); //线下券类型
                    }
                    DataResponse callRest = wingMixAgent.callRest(new DataRequest().setData(object), "/coupon/syncCouponSend");
                    log.info("调用线上发券同步线下接口，result:{}",callRest);
                }
            }

        }
    }


    /**
     * 根据订单id 获取可用优惠券
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse queryCouponByOrderId(DataRequest dataRequest) {
        // Lists the coupons a member may apply to an unpaid order in two stages. First,
        // def_coupon_type documents are filtered in MongoDB by company, validity, pay type,
        // product scope and store. They are then checked in Java against the order's amounts or
        // counts. Second, def_coupon is searched for this member's active, in-date coupons of the
        // surviving types. Each result merges the type fields with the coupon's id and dates under
        // "list".
        DataResponse response = new DataResponse();
        JSONObject data = dataRequest.getData();
        if(null != data && !data.isEmpty()){
            // 订单ID
            String order_id = data.getString("order_id");
            if(StringUtils.isNull(order_id)){
                log.error("order id mast not be null");
                return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单信息有误");
            }
            // 传入的会员id
            String vip_id = data.getString("vip_id");
            //获取订单
            DBObject db_object = null;
            BasicDBObject order_query = new BasicDBObject();
            try{
                order_query.put("_id",new ObjectId(order_id));
            }catch (Exception ex){
                log.error("string to objectid error:"+ ex.getLocalizedMessage(),ex);
                return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单信息有误");
            }
            // Only unpaid orders (pay_status "0") can be listed for.
            order_query.put("pay_status", "0");
            // 查询的字段
            BasicDBObject show_key = new BasicDBObject();
            show_key.put("creator_id","1");
            show_key.put("order_vip","1");
            show_key.put("order_time","1");
            show_key.put("trade_type","1");
            show_key.put("order_amount_pay","1");
            //订单总数量
            show_key.put("order_num","1");
            // 已使用的券
            show_key.put("coupon_id_array","1");
            //运费
            show_key.put("order_freight","1");
            show_key.put("productList.corp_code","1");
            show_key.put("productList.product_id","1");
            show_key.put("productList.team_id","1");
            //商品价格
            show_key.put("productList.product_price","1");
            //单买商品数量
            show_key.put("productList.product_num","1");
            //单买商品总价
            show_key.put("productList.product_amount","1");
            //门店id
            show_key.put("order_store","1");
            try{
                db_object = mongo_template.getCollection("def_order").findOne(order_query,show_key);
            }catch (Exception e){
                log.error("get order by:"+order_query+" error:"+ e.getLocalizedMessage(),e);
            }
            if(null == db_object ){
                log.error("not find order by:"+order_query);
                return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单信息有误");
            }
            Map map = db_object.toMap();
            Object _id = db_object.get("_id");
            map.put("id",_id.toString());
            map.remove("_id");
            JSONObject order_info = null;
            try{
                order_info = JSONObject.parseObject(JSON.toJSONString(map));
            }catch (Exception e){
                log.error(" error:"+ e.getLocalizedMessage(),e);
            }
            if(null == order_info || order_info.isEmpty()){
                log.error("order is null");
                return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单信息有误");
            }
          // 订单的会员信息
            String order_vip_id = null;
            //获取订单中的会员
            JSONObject vip_info = order_info.getJSONObject("order_vip");
            // The order's own member takes priority. The passed vip_id is used, and written into
            // order_info, only when the order has none.
            if(null == vip_info){
                vip_info = new JSONObject();
                order_info.put("order_vip",vip_info);
            }else{
                order_vip_id = vip_info.getString("vip_id");
            }
            // 如果订单会员为空，则用传入的会员替代
            if(StringUtils.isNull(order_vip_id)){
                vip_info.put("vip_id",vip_id);
            }else{ // 不为空的情况下，用订单的会员替代。
                vip_id = order_vip_id;
            }

            if(StringUtils.isNull(vip_id)){
                log.error("order:"+order_id+" vip id is null");
                return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单会员信息有误");
            }
            // 订单是否已使用券
            JSONArray coupon_id_array = order_info.getJSONArray("coupon_id_array");
            // An order already holding coupons stays eligible even when order_amount_pay has
            // dropped to 0, so the coupons attached to it can still be listed.
            boolean is_already_use_order = null != coupon_id_array && !coupon_id_array.isEmpty();
            // 订单总额
            double order_amount = NumberUtil.round(order_info.getDoubleValue("order_amount_pay"));
            if(order_amount <= 0 && !is_already_use_order){
                log.error("order amount is 0 can't use coupon");
                return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单金额为0，不需要使用优惠券");
            }
            //根据专有商品使用会员信息，所以要先获取会员的电话
            BasicDBObject vip_phone_query = new BasicDBObject("vip_id",vip_id);
            show_key.clear();
            show_key.put("vip_phone","1");
            try{
                db_object = mongo_template.getCollection("def_vip").findOne(vip_phone_query,show_key);
            }catch (Exception e){
                log.error("get vip phone by:"+vip_phone_query+" error:"+ e.getLocalizedMessage(),e);
            }
            //vip 电话号码
            String vip_phone = null;
            if(null != db_object){
                vip_phone = StringUtils.valueOf(db_object.get("vip_phone"));
            }

            // 订单的团队id
            String team_id = null;
            // 订单的门店id
            String store_id = null;
            //订单商品
            JSONObject order_product_map = new JSONObject();
            JSONArray order_product_array = order_info.getJSONArray("productList");
            if(null == order_product_array || order_product_array.isEmpty()){
                log.error("order product is null");
                return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单信息有误");
            }
            // 用于保存商品id
            List<String> product_id_array = new ArrayList<String>();
            int product_count = order_product_array.size();
            JSONObject product_info = null;
            String product_id = null,temp_team_id = null,temp_corp_code = null;
            String corp_code = null;
            for(int i=0;i<product_count;i++){
                // 取单个商品信息
                product_info = order_product_array.getJSONObject(i);
                // 取商品id，如果为空则跳过
                product_id = product_info.getString("product_id");
                if(StringUtils.isNull(product_id)){
                    log.error("product id is null");
                    continue;
                }
                product_id_array.add(product_id);
                //保存 商品id 对应的商品信息
                order_product_map.put(product_id,product_info);
                // 获取团队id
                temp_team_id = product_info.getString("team_id");
                // 如果 团队id 未设置，且新取的不为空，则设置为当前团队id
                if(StringUtils.isNull(team_id) && StringUtils.isNotNull(temp_team_id)){
                    team_id = temp_team_id;
                }
                // 获取公司代码
                temp_corp_code = product_info.getString("corp_code");
                //如果公司代码 未设置，且 新取的不为空，则设置为当前公司代码
                if(StringUtils.isNull(corp_code) && StringUtils.isNotNull(temp_corp_code)){
                    corp_code = temp_corp_code;
                }
            }
            Object[] product_id_object_array = product_id_array.toArray(new Object[product_id_array.size()]);
            JSONObject result_data = null;
            List<String> team_id_array = null;
            List<Object> store_id_array = new ArrayList<>();
            BasicDBObject store_query = null;

            //查询券类型的查询条件
            BasicDBList and_coupon_type_list = new BasicDBList();
            // corp_code is the first non-empty company on the order lines; when none exists, the
            // filter looks for types whose corp_code is null or missing.
            and_coupon_type_list.add(new BasicDBObject("corp_code",corp_code));
            //查询满足时间的券
            BasicDBObject coupon_type_date_query = new BasicDBObject();
            and_coupon_type_list.add(coupon_type_date_query);
            // Types with verify_way "1" have a fixed window that must include the order day,
            // compared as yyyy-MM-dd text. Types with verify_way "2" pass without a date check
            // here, because the coupon query later checks each coupon's own dates.
            DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            String order_datetime = order_info.getString("order_time");
            // order_time must be in "yyyy-MM-dd HH:mm:ss" form, and only its day part is kept.
            // Other text throws DateTimeParseException, which this method does not catch.
            LocalDate ld_order_date = LocalDateTime.parse(order_datetime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).toLocalDate();
            BasicDBObject fixed_datetime_query = new BasicDBObject("verify_way","1");
            fixed_datetime_query.put("begin_date",new BasicDBObject("$lte",ld_order_date.format(df)));
            fixed_datetime_query.put("end_date",new BasicDBObject("$gte",ld_order_date.format(df)));
            BasicDBObject not_fixed_datetime_query = new BasicDBObject("verify_way","2");
            BasicDBList datetime_list = new BasicDBList();
            datetime_list.add(fixed_datetime_query);
            datetime_list.add(not_fixed_datetime_query);
            coupon_type_date_query.put("$or",datetime_list);
            //查询适用付款方式的券
            BasicDBObject order_pay_type_query = new BasicDBObject();
            and_coupon_type_list.add(order_pay_type_query);
            String order_trade_type = order_info.getString("trade_type");
            //1,不限；2,线上支付；3,线下支付
            if("online".equals(order_trade_type)){
                order_trade_type = "2";
            }else if("offline".equals(order_trade_type)){
                order_trade_type = "3";
            }else if("bankroll".equals(order_trade_type)){
                order_trade_type = "4";
            }
            // Same trade type mapping as in orderPaySuccessSendCoupon: unmapped values pass
            // through unchanged, and "1" always matches.
            order_pay_type_query.put("pay_type",new BasicDBObject("$in",new Object[]{"1",order_trade_type}));

            BasicDBObject coupon_type_query = new BasicDBObject();
            and_coupon_type_list.add(coupon_type_query);
            BasicDBList or_list = new BasicDBList();
            // 适用商品包含订单商品
            or_list.add(new BasicDBObject("product_array",new BasicDBObject("$eq",new Object[0])));
            or_list.add(new BasicDBObject("product_array",new BasicDBObject("$exists",false)));
            // Include-type coupon types match when their product list is empty, missing, or shares
            // an id with the order.
            or_list.add(new BasicDBObject("product_array",new BasicDBObject("$in",product_id_object_array)));

            //查询可用优惠券
            BasicDBList include_product_list = new BasicDBList();
            include_product_list.add(new BasicDBObject("is_exclude_product","N"));
            include_product_list.add(new BasicDBObject("$or",or_list));

            //查询排除的优惠券
            BasicDBObject exclude_product_query = new BasicDBObject();
            exclude_product_query.put("is_exclude_product","Y");
            // Exclusion types match only when no order product is in their excluded list.
            exclude_product_query.put("product_array",new BasicDBObject("$nin",product_id_object_array));

            or_list = new BasicDBList();
            or_list.add(new BasicDBObject("$and",include_product_list));
            or_list.add(exclude_product_query);
            coupon_type_query.put("$or",or_list);

            // 根据店铺查询
            Object order_store =  order_info.get("order_store");
            if (null != order_store) {
                store_id_array.add(order_store);
            }
            // A store condition on store_ids is added only when the order carries order_store.
            if (null != store_id_array && store_id_array.size() > 0) {
                store_query = new BasicDBObject();
                store_query.put("store_ids",new BasicDBObject("$in",store_id_array.toArray()));
                and_coupon_type_list.add(store_query);
            }

            BasicDBObject coupon_type_and_query = new BasicDBObject("$and",and_coupon_type_list);
            show_key.clear();
            show_key.put("name","1");
            show_key.put("coupon_type","1");
            show_key.put("min_amount","1");
            show_key.put("coupon_value","1");
            show_key.put("is_usemore","1");
            show_key.put("product_count","1");
            show_key.put("use_type","1");
            show_key.put("coupon_type_id","1");
            show_key.put("product_array","1");
            show_key.put("is_exclude_product","1");
            show_key.put("description","1");
            show_key.put("remark","1");

            DBCursor db_cursor = null;
            try{
                // A query exception is only logged, and the loop below then reads from whatever
                // db_cursor holds.
                db_cursor = mongo_template.getCollection("def_coupon_type").find(coupon_type_and_query,show_key);
            }catch (Exception e){
                log.error("get activity by:"+coupon_type_and_query+" error:"+ e.getLocalizedMessage(),e);
            }
            JSONObject coupon_type_info = null;
            JSONArray coupon_type_product_array = null;
            List<String> coupon_type_id_list = new ArrayList<>();
            JSONObject temp_coupon_type_jo = new JSONObject();
            // 订单中商品数量
            int order_product_count = order_info.getIntValue("order_num");
            //订单中 可用商品总金额
            double temp_order_product_amount = 0;
            //订单中 可用商品数 数量
            int temp_order_product_count = 0;
            double product_price = 0;
            int temp_count = 0;
            double min_amount = 0;
            int min_product_count = 0,order_product_length = 0;
            JSONObject order_product_info = null;
            String coupon_type = null;
            JSONArray apply_order_product_array = null;
            // Java-side threshold checks per type. Types that pass are stored in
            // temp_coupon_type_jo under their id, and that id is added to coupon_type_id_list for
            // the second stage.
            while (db_cursor.hasNext()){
                db_object = db_cursor.next();
                _id = db_object.get("_id");
                map = db_object.toMap();
                map.put("id",_id.toString());
                map.remove("_id");
                String jsonString = JSON.toJSONString(map);
                coupon_type_info = JSONObject.parseObject(jsonString);
                String is_exclude = coupon_type_info.getString("is_exclude_product");
                log.debug(_id.toString());
                if(null == coupon_type_info || coupon_type_info.isEmpty()){
                    log.error("coupon type is null");
                    continue;
                }

                //优惠券类型,订单总金额
                coupon_type = coupon_type_info.getString("coupon_type");
                min_amount = NumberUtil.round(coupon_type_info.getDoubleValue("min_amount"));
                // 适用总数量
                min_product_count = coupon_type_info.getIntValue("product_count");

                // 适用商品
                coupon_type_product_array = coupon_type_info.getJSONArray("product_array");
                temp_order_product_amount = 0;
                temp_order_product_count = 0;
                // Types that name no products use the whole order. Amount types ("1") need
                // min_amount within order_amount_pay minus freight, so 120 paid with 10 freight
                // leaves 110 and a min_amount of 100 passes. Count types ("2") compare
                // product_count with order_num. Every order product id then counts as eligible.
                if(null == coupon_type_product_array || coupon_type_product_array.isEmpty()){
                    // 如果没有指定商品，计算优惠金额应该用订单总额 减去运费
                    double can_discount_amount = NumberUtil.round(order_amount - NumberUtil.round(order_info.getDoubleValue("order_freight")));
                    //没有设置适合的商品 全部商品均可用
                    if(("1".equals(coupon_type) && min_amount > can_discount_amount )||
                            ("2".equals(coupon_type) && min_product_count > order_product_count)){
                        log.error("coupon amount("+min_amount+") more then order amount("+can_discount_amount+") or coupon product count("+min_product_count+") more then order product count("+order_product_count+")");
                        continue;
                    }
                    apply_order_product_array = JSONArray.parseArray(JSON.toJSONString(product_id_array));
                }else{
                    // Include lists: retainAll trims the type's list to products in the order, and
                    // each kept product adds product_price times product_num. A price of 15 and 3
                    // units add 45.
                    if (is_exclude.equals("N")) { // 计入商品 = 后台选择的，并且订单中 需要有这个商品
                        coupon_type_product_array.retainAll(product_id_array);
                        order_product_length = coupon_type_product_array.size();
                        for(int i=0;i<order_product_length;i++){
                            //获取对应的订单商品信息
                            order_product_info = order_product_map.getJSONObject(coupon_type_product_array.getString(i));
                            temp_count = order_product_info.getIntValue("product_num");
                            product_price = NumberUtil.round(order_product_info.getDoubleValue("product_price"));
                            temp_order_product_amount = NumberUtil.round(temp_order_product_amount+NumberUtil.round(product_price*temp_count));
                            temp_order_product_count += temp_count;
                        }
                    }else if(is_exclude.equals("Y")){ // 排除优惠券 所有的商品数量
                        // Exclusion lists sum every order line whose product is not listed. When
                        // is_exclude_product is neither "N" nor "Y", both sums stay 0.
                        for(int i=0;i<order_product_array.size();i++){
                            //获取对应的订单商品信息
                            order_product_info = order_product_array.getJSONObject(i);
                            // 如果不计入商品中存在商品，则跳过该商品
                            if(coupon_type_product_array.contains(order_product_info.getString("product_id"))){
                                continue;
                            }
                            temp_count = order_product_info.getIntValue("product_num");
                            product_price = NumberUtil.round(order_product_info.getDoubleValue("product_price"));
                            temp_order_product_amount = NumberUtil.round(temp_order_product_amount+NumberUtil.round(product_price*temp_count));
                            temp_order_product_count += temp_count;
                        }
                    }
                    //计算当前商品数量 是否满足设置的最小值
                    if(("1".equals(coupon_type) && min_amount > temp_order_product_amount )||
                            ("2".equals(coupon_type) && min_product_count > temp_order_product_count)){
                        log.error("coupon amount("+min_amount+") more then order amount("+temp_order_product_amount+") or coupon product count("+min_product_count+") more then order product count("+temp_order_product_count+")");
                        continue;
                    }
                    apply_order_product_array = coupon_type_product_array;
                }

                // 保存优惠券详细信息 对应的 数据
               coupon_type_info.put("product_id_array",apply_order_product_array);
                temp_coupon_type_jo.put(_id.toString(),coupon_type_info);
                coupon_type_id_list.add(coupon_type_info.getString("id"));
            }
            // When no type passes, the call still succeeds, with an empty list.
            if(coupon_type_id_list.size() <= 0){
                log.error("not verify coupon:"+coupon_type_and_query);
                result_data = new JSONObject();
                result_data.put("list",new JSONArray());
                return response.setStatus(Status.SUCCESS).setCode("0").setData(result_data);
            }
            //查询当前用户满足条件的优惠券
            BasicDBList coupon_query_list = new BasicDBList();
            // Base coupon filter: active, valid on the order day, and of one of the surviving
            // types.
            BasicDBObject base_query = new BasicDBObject();
            base_query.put("is_active","Y");
            base_query.put("begin_date",new BasicDBObject("$lte",ld_order_date.format(df)));
            base_query.put("end_date",new BasicDBObject("$gte",ld_order_date.format(df)));
            base_query.put("coupon_type_id",new BasicDBObject("$in",coupon_type_id_list.toArray(new Object[coupon_type_id_list.size()])));
            if(StringUtils.isNotNull(vip_phone)){
                BasicDBList vip_query_list = new BasicDBList();
                vip_query_list.add(new BasicDBObject("vip_id",vip_id));
                vip_query_list.add(new BasicDBObject("phone",vip_phone));
                coupon_query_list.add(new BasicDBObject("$or",vip_query_list));
            }else{
                base_query.put("vip_id",vip_id);
            }
            // For an order that already has coupons, the filter accepts unused coupons (status
            // "0") or used ones (status "1") whose _id is in the order's coupon_id_array, so
            // coupons already applied here appear again. Ids that are not valid ObjectIds are
            // logged and left out.
            if(is_already_use_order){
                List<ObjectId> object_id_list = new ArrayList<>();
                String coupon_id = null;
                int cc = coupon_id_array.size();
                for(int i=0;i<cc;i++){
                    coupon_id = coupon_id_array.getString(i);
                    try{
                        object_id_list.add(new ObjectId(coupon_id));
                    }catch (Exception ex){
                        log.error("string to objectid error:"+ ex.getLocalizedMessage(),ex);
                    }
                }
                BasicDBObject status_query = new BasicDBObject();
                status_query.put("status","1");
                status_query.put("_id",new BasicDBObject("$in",object_id_list.toArray(new Object[object_id_list.size()])));

                BasicDBList status_query_list = new BasicDBList();
                status_query_list.add(new BasicDBObject("status","0"));
                status_query_list.add(status_query);
                coupon_query_list.add(new BasicDBObject("$or",status_query_list));
            }else{
                base_query.put("status","0");
            }
            BasicDBObject coupon_query = null;
            // Extra conditions (the member or phone test, the status test) are ANDed with the base
            // filter; without them the base filter is used alone.
            if(coupon_query_list.size() > 0){
                coupon_query_list.add(base_query);
                coupon_query = new BasicDBObject("$and",coupon_query_list);
            }else{
                coupon_query = base_query;
            }
            show_key.clear();
            show_key.put("coupon_type_id","1");
            show_key.put("begin_date","1");
            show_key.put("end_date","1");
            try{
                db_cursor = mongo_template.getCollection("def_coupon").find(coupon_query,show_key);
            }catch (Exception e){
                log.error("get coupon by:"+coupon_query+" error:"+ e.getLocalizedMessage(),e);
                return response.setStatus(Status.FAILED).setCode("-1").setMsg("获取券失败");
            }

            JSONArray coupon_list = new JSONArray();
            String coupon_type_id = null;
            JSONObject coupon_info = null;
            while (db_cursor.hasNext()){
                db_object = db_cursor.next();
                _id = db_object.get("_id");
                coupon_type_id = StringUtils.valueOf(db_object.get("coupon_type_id"));
                // Type info is looked up by the coupon's coupon_type_id. team_array and
                // product_array are removed from the shared type object, which affects every
                // coupon of that type. The coupon's own id and dates then overwrite the type's
                // values.
                coupon_type_info = temp_coupon_type_jo.getJSONObject(coupon_type_id);
                coupon_type_info.remove("team_array");
                coupon_type_info.remove("product_array");
                coupon_info = new JSONObject();
                coupon_info.putAll(coupon_type_info);
                coupon_info.put("id",_id.toString());
                coupon_info.put("begin_date",StringUtils.valueOf(db_object.get("begin_date")));
                coupon_info.put("end_date",StringUtils.valueOf(db_object.get("end_date")));
                coupon_list.add(coupon_info);

            }
            result_data = new JSONObject();
            result_data.put("list",coupon_list);
            response.setStatus(Status.SUCCESS).setCode("0").setData(result_data);

        }else {
            log.error("para is null");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("参数不能为空");
        }
        return response;
    }

    /**
     * 现支付获取可用 优惠券
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse queryCouponByOrderIdV1(DataRequest dataRequest){
        // Loads the unpaid order through getOrderInfo, which throws CommonException when the order
        // or its member is missing. When coupon_id is given, that coupon is first applied through
        // the private calculationOrder, so the listing reflects the discounted order. The result
        // is passed to queryCanUseCouponByOrderId together with vip_id.
        JSONObject data = dataRequest.getData();
        String orderId = data.getString("order_id");
        String vipId = data.getString("vip_id");
        String type = data.getString("type");
        String couponUse = data.getString("use_type");
        String couponId = data.getString("coupon_id");
        JSONObject orderInfo = this.getOrderInfo(orderId);
        if(StringUtils.isNotNull(couponId)){
            orderInfo = this.calculationOrder (orderInfo,couponId,false,couponId);
        }
        return this.queryCanUseCouponByOrderId(orderInfo,vipId);
    }
    /**
     * Finds an unpaid order by its order_id field, not by _id, and returns the whole document with
     * _id turned into a string "id". It throws CommonException for a missing document, an empty
     * conversion or a missing vip_id in order_vip. Driver exceptions from findOne propagate
     * unchanged.
     */
    private JSONObject getOrderInfo(String orderId) {
        DBObject dbObject=null;
        JSONObject orderInfo;
        BasicDBObject orderQuery = new BasicDBObject();
        orderQuery.put("order_id",orderId);
        orderQuery.put("pay_status", "0");
        dbObject = this.mongo_template.getCollection("def_order").findOne(orderQuery);
        if (dbObject == null) {
            log.error("not find order by:"+orderQuery);
            throw new CommonException("订单信息有误");
        } else {
            Map map = dbObject.toMap();
            map.put("id", dbObject.get("_id").toString());
            map.remove("_id");
            orderInfo = JSONObject.parseObject(JSON.toJSONString(map));
            if(orderInfo != null && !orderInfo.isEmpty()) {
                JSONObject vipInfo = orderInfo.getJSONObject("order_vip");
                String vipId = vipInfo == null ? null : vipInfo.getString("vip_id");
                if(StringUtils.isNull(vipId)) {
                    log.error("order:" + orderId + " vip id is null");
                    throw new CommonException("订单会员信息有误");
                }else
                    return orderInfo;
            }else {
                log.error("order is null");
                throw new CommonException("订单信息有误");
            }
        }


    }
    /**
     * Runs the same two-stage listing as queryCouponByOrderId on an order that is already loaded,
     * such as one already priced. Products are summed by their product_amount line totals. Results
     * are split into full_list for coupon_type "1" and discount_list for every other type.
     */
    public DataResponse queryCanUseCouponByOrderId(JSONObject order_info,String vip_id){
        DataResponse response = new DataResponse();
        DBObject db_object = null;
        BasicDBObject show_key = new BasicDBObject();
        // A null or empty order gives a FAILED response instead of an exception.
        if(null == order_info || order_info.isEmpty()){
            log.error("order is null");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单信息有误");
        }
        // 订单的会员信息
        String order_vip_id = null;
        //获取订单中的会员
        JSONObject vip_info = order_info.getJSONObject("order_vip");
        if(null == vip_info){
            vip_info = new JSONObject();
            order_info.put("order_vip",vip_info);
        }else{
            order_vip_id = vip_info.getString("vip_id");
        }
        // 如果订单会员为空，则用传入的会员替代
        if(StringUtils.isNull(order_vip_id)){
            vip_info.put("vip_id",vip_id);
        }else{ // 不为空的情况下，用订单的会员替代。
            vip_id = order_vip_id;
        }
        // 订单是否已使用券
        JSONArray coupon_id_array = order_info.getJSONArray("coupon_id_array");
        // As in the listing above, an order already holding coupons passes the zero-amount check.
        boolean is_already_use_order = null != coupon_id_array && !coupon_id_array.isEmpty();
        // 订单总额
        double order_amount = NumberUtil.round(order_info.getDoubleValue("order_amount_pay"));
        if(order_amount <= 0 && !is_already_use_order){
            log.error("order amount is 0 can't use coupon");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单金额为0，不需要使用优惠券");
        }
        //根据专有商品使用会员信息，所以要先获取会员的电话
        BasicDBObject vip_phone_query = new BasicDBObject("vip_id",vip_id);
        show_key.put("vip_phone","1");
        try{
            db_object = mongo_template.getCollection("def_vip").findOne(vip_phone_query,show_key);
        }catch (Exception e){
            log.error("get vip phone by:"+vip_phone_query+" error:"+ e.getLocalizedMessage(),e);
        }
        //vip 电话号码
        String vip_phone = null;
        if(null != db_object){
            vip_phone = StringUtils.valueOf(db_object.get("vip_phone"));
        }

        // 订单的团队id
        String team_id = null;
        //订单商品
        JSONObject order_product_map = new JSONObject();
        JSONArray order_product_array = order_info.getJSONArray("productList");
        if(null == order_product_array || order_product_array.isEmpty()){
            log.error("order product is null");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单信息有误");
        }
        // 用于保存商品id
        List<String> product_id_array = new ArrayList<String>();
        int product_count = order_product_array.size();
        JSONObject product_info = null;
        String product_id = null,temp_team_id = null,temp_corp_code = null;
        String corp_code = null;
        for(int i=0;i<product_count;i++){
            // 取单个商品信息
            product_info = order_product_array.getJSONObject(i);
            // 取商品id，如果为空则跳过
            product_id = product_info.getString("product_id");
            if(StringUtils.isNull(product_id)){
                log.error("product id is null");
                continue;
            }
            product_id_array.add(product_id);
            //保存 商品id 对应的商品信息
            order_product_map.put(product_id,product_info);
            // 获取团队id
            temp_team_id = product_info.getString("team_id");
            if(StringUtils.isNull(team_id) && StringUtils.isNotNull(temp_team_id)){
                team_id = temp_team_id;
            }
            // 获取公司代码
            temp_corp_code = product_info.getString("corp_code");
            if(StringUtils.isNull(corp_code) && StringUtils.isNotNull(temp_corp_code)){
                corp_code = temp_corp_code;
            }
        }
        Object[] product_id_object_array = product_id_array.toArray(new Object[product_id_array.size()]);
        JSONObject result_data = null;
        List<String> team_id_array = null;
        List<Object> store_id_array = new ArrayList<>();

        //查询券类型的查询条件
        BasicDBList and_coupon_type_list = new BasicDBList();
        // corp_code comes from the first order line that has one; with none, the filter matches
        // types lacking a company.
        and_coupon_type_list.add(new BasicDBObject("corp_code",corp_code));
        //查询满足时间的券
        BasicDBObject coupon_type_date_query = new BasicDBObject();
        and_coupon_type_list.add(coupon_type_date_query);
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        String order_datetime = order_info.getString("order_time");
        // order_time must parse as "yyyy-MM-dd HH:mm:ss"; a parse failure propagates to the
        // caller.
        LocalDate ld_order_date = LocalDateTime.parse(order_datetime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).toLocalDate();
        BasicDBObject fixed_datetime_query = new BasicDBObject("verify_way","1");
        fixed_datetime_query.put("begin_date",new BasicDBObject("$lte",ld_order_date.format(df)));
        fixed_datetime_query.put("end_date",new BasicDBObject("$gte",ld_order_date.format(df)));
        BasicDBObject not_fixed_datetime_query = new BasicDBObject("verify_way","2");
        BasicDBList datetime_list = new BasicDBList();
        datetime_list.add(fixed_datetime_query);
        datetime_list.add(not_fixed_datetime_query);
        coupon_type_date_query.put("$or",datetime_list);
        //查询适用付款方式的券
        BasicDBObject order_pay_type_query = new BasicDBObject();
        and_coupon_type_list.add(order_pay_type_query);
        String order_trade_type = order_info.getString("trade_type");
        //1,不限；2,线上支付；3,线下支付
        if("online".equals(order_trade_type)){
            order_trade_type = "2";
        }else if("offline".equals(order_trade_type)){
            order_trade_type = "3";
        }else if("bankroll".equals(order_trade_type)){
            order_trade_type = "4";
        }
        order_pay_type_query.put("pay_type",new BasicDBObject("$in",new Object[]{"1",order_trade_type}));

        BasicDBObject coupon_type_query = new BasicDBObject();
        and_coupon_type_list.add(coupon_type_query);
        BasicDBList or_list = new BasicDBList();
        // 判断优惠券可用的商品，数组为空 或者不存在，为通用，数组不为空，判断可用的商品和订单的商品是否对应
        or_list.add(new BasicDBObject("product_array",new BasicDBObject("$eq",new Object[0])));
        or_list.add(new BasicDBObject("product_array",new BasicDBObject("$exists",false)));
        or_list.add(new BasicDBObject("product_array",new BasicDBObject("$in",product_id_object_array)));

        //查询可用优惠券
        BasicDBList include_product_list = new BasicDBList();
        include_product_list.add(new BasicDBObject("is_exclude_product","N"));
        include_product_list.add(new BasicDBObject("$or",or_list));

        //查询排除的优惠券
        BasicDBObject exclude_product_query = new BasicDBObject();
        exclude_product_query.put("is_exclude_product","Y");
        exclude_product_query.put("product_array",new BasicDBObject("$nin",product_id_object_array));

        or_list = new BasicDBList();
        or_list.add(new BasicDBObject("$and",include_product_list));
        or_list.add(exclude_product_query);
        coupon_type_query.put("$or",or_list);

        // 根据店铺查询
        String store_id = null;
        Object order_store =  order_info.get("order_store");
        if (null != order_store) {
            store_id_array.add(order_store);
        }
        if (null != store_id_array && store_id_array.size() > 0) {
            BasicDBObject store_query = new BasicDBObject();
            store_query.put("store_ids",new BasicDBObject("$in",store_id_array.toArray()));
            and_coupon_type_list.add(store_query);
        }

        BasicDBObject coupon_type_and_query = new BasicDBObject("$and",and_coupon_type_list);
        show_key.clear();
        show_key.put("name","1");
        show_key.put("coupon_type","1");
        show_key.put("min_amount","1");
        show_key.put("coupon_value","1");
        show_key.put("is_usemore","1");
        show_key.put("use_type","1");
        show_key.put("product_count","1");
        show_key.put("coupon_type_id","1");
        show_key.put("product_array","1");
        show_key.put("is_exclude_product","1");
        show_key.put("description","1");
        show_key.put("remark","1");

        DBCursor db_cursor = null;
        try{
            // A query exception is only logged before the cursor is iterated.
            db_cursor = mongo_template.getCollection("def_coupon_type").find(coupon_type_and_query,show_key);
        }catch (Exception e){
            log.error("get activity by:"+coupon_type_and_query+" error:"+ e.getLocalizedMessage(),e);
        }
        JSONObject coupon_type_info = null;
        JSONArray coupon_type_product_array = null;
        List<String> coupon_type_id_list = new ArrayList<>();
        JSONObject temp_coupon_type_jo = new JSONObject();
        // 订单中商品数量
        int order_product_count = order_info.getIntValue("order_num");
        //订单中 可用商品总金额
        double temp_order_product_amount = 0;
        //订单中 可用商品数 数量
        int temp_order_product_count = 0;
        double product_price = 0;
        int temp_count = 0;
        double min_amount = 0;
        int min_product_count = 0,order_product_length = 0;
        JSONObject order_product_info = null;
        String coupon_type = null;
        JSONArray apply_order_product_array = null;
        while (db_cursor.hasNext()){
            db_object = db_cursor.next();
            Object _id = db_object.get("_id");
            Map map = db_object.toMap();
            map.put("id",_id.toString());
            map.remove("_id");
            coupon_type_info = JSONObject.parseObject(JSON.toJSONString(map));
            String is_exclude = coupon_type_info.getString("is_exclude_product");
            log.debug(_id.toString());
            if(null == coupon_type_info || coupon_type_info.isEmpty()){
                log.error("coupon type is null");
                continue;
            }

            //优惠券类型,订单总金额
            coupon_type = coupon_type_info.getString("coupon_type");
            min_amount = NumberUtil.round(coupon_type_info.getDoubleValue("min_amount"));
            // 适用总数量
            min_product_count = coupon_type_info.getIntValue("product_count");

            // 适用商品
            coupon_type_product_array = coupon_type_info.getJSONArray("product_array");
            temp_order_product_amount = 0;
            temp_order_product_count = 0;
            // Types without a product list are checked against the order total less freight for
            // amounts, and against order_num for counts.
            if(null == coupon_type_product_array || coupon_type_product_array.isEmpty()){
                // 如果没有指定商品，计算优惠金额应该用订单总额 减去运费
                double can_discount_amount = NumberUtil.round(order_amount - NumberUtil.round(order_info.getDoubleValue("order_freight")));
                //没有设置适合的商品 全部商品均可用
                if(("1".equals(coupon_type) && min_amount > can_discount_amount )||
                        ("2".equals(coupon_type) && min_product_count > order_product_count)){
                    log.error("coupon amount("+min_amount+") more then order amount("+can_discount_amount+") or coupon product count("+min_product_count+") more then order product count("+order_product_count+")");
                    continue;
                }
                apply_order_product_array = JSONArray.parseArray(JSON.toJSONString(product_id_array));
            }else{
                // Include lists: retainAll trims the type's list to products in the order.
                // product_amount is treated as the line total, so product_num only adds to the
                // count. Lines of 30 and 20 give an eligible amount of 50.
                if (is_exclude.equals("N")) { // 计入商品 = 后台选择的，并且订单中 需要有这个商品
                    coupon_type_product_array.retainAll(product_id_array);
                    order_product_length = coupon_type_product_array.size();
                    for(int i=0;i<order_product_length;i++){
                        //获取对应的订单商品信息
                        order_product_info = order_product_map.getJSONObject(coupon_type_product_array.getString(i));
                        temp_count = order_product_info.getIntValue("product_num");
                        product_price = NumberUtil.round(order_product_info.getDoubleValue("product_amount"));
                        temp_order_product_amount = NumberUtil.round(temp_order_product_amount+NumberUtil.round(product_price));
                        temp_order_product_count += temp_count;
                    }
                }else if(is_exclude.equals("Y")){ // 排除优惠券 所有的商品数量
                    // Exclusion lists add up every line whose product is not excluded.
                    for(int i=0;i<order_product_array.size();i++){
                        //获取对应的订单商品信息
                        order_product_info = order_product_array.getJSONObject(i);
                        // 如果不计入商品中存在商品，则跳过该商品
                        if(coupon_type_product_array.contains(order_product_info.getString("product_id"))){
                            continue;
                        }
                        temp_count = order_product_info.getIntValue("product_num");
                        product_price = NumberUtil.round(order_product_info.getDoubleValue("product_amount"));
                        temp_order_product_amount = NumberUtil.round(temp_order_product_amount+NumberUtil.round(product_price));
                        temp_order_product_count += temp_count;
                    }
                }
                //计算当前商品数量 是否满足设置的最小值
                if(("1".equals(coupon_type) && min_amount > temp_order_product_amount )||
                        ("2".equals(coupon_type) && min_product_count > temp_order_product_count)){
                    log.error("coupon amount("+min_amount+") more then order amount("+temp_order_product_amount+") or coupon product count("+min_product_count+") more then order product count("+temp_order_product_count+")");
                    continue;
                }
                apply_order_product_array = coupon_type_product_array;
            }

            // 保存优惠券详细信息 对应的 数据
            coupon_type_info.put("product_id_array",apply_order_product_array);
            temp_coupon_type_jo.put(_id.toString(),coupon_type_info);
            coupon_type_id_list.add(coupon_type_info.getString("id"));
        }
        if(coupon_type_id_list.size() <= 0){
            log.error("not verify coupon:"+coupon_type_and_query);
            result_data = new JSONObject();
            result_data.put("list",new JSONArray());
            return response.setStatus(Status.SUCCESS).setCode("0").setData(result_data);
        }
        //查询当前用户满足条件的优惠券
        BasicDBList coupon_query_list = new BasicDBList();
        BasicDBObject base_query = new BasicDBObject();
        base_query.put("is_active","Y");
        base_query.put("begin_date",new BasicDBObject("$lte",ld_order_date.format(df)));
        base_query.put("end_date",new BasicDBObject("$gte",ld_order_date.format(df)));
        // Only coupons active on the order day and belonging to a surviving type are considered.
        base_query.put("coupon_type_id",new BasicDBObject("$in",coupon_type_id_list.toArray(new Object[coupon_type_id_list.size()])));
        if(StringUtils.isNotNull(vip_phone)){
            BasicDBList vip_query_list = new BasicDBList();
            vip_query_list.add(new BasicDBObject("vip_id",vip_id));
            vip_query_list.add(new BasicDBObject("phone",vip_phone));
            coupon_query_list.add(new BasicDBObject("$or",vip_query_list));
        }else{
            base_query.put("vip_id",vip_id);
        }
        // Coupons already attached to this order are accepted even though their status is "1".
        if(is_already_use_order){
            List<ObjectId> object_id_list = new ArrayList<>();
            String coupon_id = null;
            int cc = coupon_id_array.size();
            for(int i=0;i<cc;i++){
                coupon_id = coupon_id_array.getString(i);
                try{
                    object_id_list.add(new ObjectId(coupon_id));
                }catch (Exception ex){
                    log.error("string to objectid error:"+ ex.getLocalizedMessage(),ex);
                }
            }
            BasicDBObject status_query = new BasicDBObject();
            status_query.put("status","1");
            status_query.put("_id",new BasicDBObject("$in",object_id_list.toArray(new Object[object_id_list.size()])));

            BasicDBList status_query_list = new BasicDBList();
            status_query_list.add(new BasicDBObject("status","0"));
            status_query_list.add(status_query);
            coupon_query_list.add(new BasicDBObject("$or",status_query_list));
        }else{
            base_query.put("status","0");
        }
        BasicDBObject coupon_query = null;
        if(coupon_query_list.size() > 0){
            coupon_query_list.add(base_query);
            coupon_query = new BasicDBObject("$and",coupon_query_list);
        }else{
            coupon_query = base_query;
        }
        show_key.clear();
        show_key.put("coupon_type_id","1");
        show_key.put("begin_date","1");
        show_key.put("end_date","1");
        try{
            db_cursor = mongo_template.getCollection("def_coupon").find(coupon_query,show_key);
        }catch (Exception e){
            log.error("get coupon by:"+coupon_query+" error:"+ e.getLocalizedMessage(),e);
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("获取券失败");
        }

        JSONArray discount_list = new JSONArray();
        JSONArray full_list = new JSONArray();
        String coupon_type_id = null;
        JSONObject coupon_info = null;
        while (db_cursor.hasNext()){
            db_object = db_cursor.next();
            Object _id = db_object.get("_id");
            coupon_type_id = StringUtils.valueOf(db_object.get("coupon_type_id"));
            // The coupon_type_id stored on the coupon must match a key put into
            // temp_coupon_type_jo by the type loop.
            coupon_type_info = temp_coupon_type_jo.getJSONObject(coupon_type_id);
            coupon_type_info.remove("team_array");
            coupon_type_info.remove("product_array");
            coupon_info = new JSONObject();
            coupon_info.putAll(coupon_type_info);
            coupon_info.put("id",_id.toString());
            coupon_info.put("begin_date",StringUtils.valueOf(db_object.get("begin_date")));
            coupon_info.put("end_date",StringUtils.valueOf(db_object.get("end_date")));
            // 按券类型分组
            if("1".equals(coupon_type_info.getString("coupon_type"))){
                full_list.add(coupon_info);
                continue;
            }
            discount_list.add(coupon_info);
        }
        try{
            JSONObject couponOrder = new JSONObject();
            Vip vip = mongo_template.findOne(Query.query(Criteria.where("vip_id").is(vip_id)), Vip.class);
            couponOrder.put("phone",vip.getVip_phone());
            couponOrder.put("productList",order_product_array);
        }catch (Exception e){
            // 忽略
        }
        // The response always holds both lists, either of which may be empty.
        result_data = new JSONObject();
        result_data.put("discount_list",discount_list);
        result_data.put("full_list",full_list);
        response.setStatus(Status.SUCCESS).setCode("0").setData(result_data);
        return response;
    }

    /**
     * 预算订单 价格
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse calculationOrder(DataRequest dataRequest) {
        // Prices an unpaid order with zero, one or several comma-separated coupon ids. The
        // resulting order JSON is cached in Redis for 3600 seconds under orderCouponInfo_ plus the
        // order id. With several ids, each is applied in turn to the same order_info. With no id,
        // the freshly loaded order is cached unchanged. With one id, the type is read from the
        // request's coupon_type_id: "common" types go straight to CalculationOrderUtils, and all
        // others go through the private validator.
        DataResponse response = new DataResponse();
        JSONObject data = dataRequest.getData();
        if(null != data && !data.isEmpty()){
            // 订单id
            String order_id = data.getString("order_id");
            if(StringUtils.isNull(order_id)){
                log.error("order id mast not be null");
                return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单信息有误");
            }
            //优惠券id
            String coupon_id = data.getString("coupon_id");
            // 使用优惠券类型，共用优惠券，专属优惠券
            String use_type = data.getString("use_type");

            //优惠券类型id
            String coupon_type_id = data.getString("coupon_type_id");
            // 传入的会员id
            String vip_id = data.getString("vip_id");
            // 获取订单
            JSONObject order_info = getOrderInfo(order_id);
            if(null == order_info || order_info.isEmpty()){
                log.error("order is null");
                throw new CommonException("订单信息有误");
            }
            // 订单的会员信息
            String order_vip_id = null;
            //获取订单中的会员
            JSONObject vip_info = order_info.getJSONObject("order_vip");
            // The order's member takes priority; the passed vip_id fills in only when the order
            // has none.
            if(null == vip_info){
                vip_info = new JSONObject();
                order_info.put("order_vip",vip_info);
            }else{
                order_vip_id = vip_info.getString("vip_id");
            }
            // 如果订单会员为空，则用传入的会员替代
            if(StringUtils.isNull(order_vip_id)){
                vip_info.put("vip_id",vip_id);
            }else{ // 不为空的情况下，用订单的会员替代。
                vip_id = order_vip_id;
            }

            if(StringUtils.isNull(vip_id)){
                log.error("order:"+order_id+" vip id is null");
                return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单会员信息有误");
            }

            // 计算订单金额
            String[] couponIds = StringUtils.isNull(coupon_id) ? new String[0] : coupon_id.split(",");
            if(couponIds.length>1){
                log.info("---多张券--");
                for(int i=0;i<couponIds.length;i++){
                    // Each call also receives the full comma list, so CalculationOrderUtils sees
                    // every chosen coupon. A coupon that misses its threshold leaves a cannot_use
                    // entry that later iterations do not clear, so the check after the loop
                    // catches any failure. Exceptions from these calls are not caught here.
                    order_info = this.calculationOrder(order_info,couponIds[i],false,coupon_id);
                }
                // A rejected coupon makes the request fail, with that coupon's type as data and
                // its name in the message; nothing is cached in that case.
                if(order_info.containsKey("cannot_use")){
                    response.setStatus(Status.FAILED).setCode("-1").setData(order_info.getJSONObject("cannot_use")).setMsg("券"+order_info.getJSONObject("cannot_use").getString("name")+",不满足条件");
                    return response;
                }
                redisClient.getValueOps().setValueObjectWithExpire("orderCouponInfo_"+order_id,order_info,3600L);
                return response.setStatus(Status.SUCCESS).setCode("0").setData(order_info);
            }
            if(StringUtils.isNull(coupon_id)){
                // With no coupon, the order is loaded again and cached as stored, which resets any
                // earlier priced snapshot.
                order_info = getOrderInfo(order_id);
                redisClient.getValueOps().setValueObjectWithExpire("orderCouponInfo_"+order_id,order_info,3600L);
                response.setStatus(Status.SUCCESS).setCode("0").setData(order_info);
                return response;
            }
            try{
                JSONObject coupon_type_info = new JSONObject();
                DBObject db_object = null;

                // The single-coupon path finds the type by the coupon_type_id sent in the request,
                // so callers must supply it. The use_type taken from the request is then
                // overwritten by the type's stored value, and String.valueOf turns a missing value
                // into "null".
                BasicDBObject coupon_type_query = new BasicDBObject("coupon_type_id",coupon_type_id);
                BasicDBObject show_key = new BasicDBObject();
                show_key.put("name","1");
                show_key.put("coupon_type","1");
                show_key.put("min_amount","1");
                show_key.put("coupon_value","1");
                show_key.put("use_type","1");
                show_key.put("is_usemore","1");
                show_key.put("product_count","1");
                show_key.put("coupon_type_id","1");
                show_key.put("product_array","1");
                show_key.put("is_exclude_product","1");
                try{
                    db_object = mongo_template.getCollection("def_coupon_type").findOne(coupon_type_query,show_key);
                }catch (Exception e){
                    log.error("get activity by:"+coupon_type_query+" error:"+ e.getLocalizedMessage(),e);
                    throw new CommonException("查询券定义失败");
                }
                if(null == db_object ){
                    log.error("not find coupon type by:"+coupon_type_query);
                    throw new CommonException("查询券定义失败");
                }
                use_type = String.valueOf(db_object.get("use_type"));
                // Common types skip the member and ownership checks of the private
                // calculationOrder. Their map gets the coupon id as "id" and the type's own _id as
                // coupon_type_id before CalculationOrderUtils is called.
                if("common".equals(use_type)){ // 通用券
                    Map map = db_object.toMap();
                    map.put("id",coupon_id);
                    Object _id = db_object.get("_id");
                    map.put("coupon_type_id",_id.toString());
                    map.remove("_id");
                    coupon_type_info = JSONObject.parseObject(JSON.toJSONString(map));
                    order_info = calculation_order_utils.calculationOrder(order_info,coupon_type_info,false,coupon_id);
                }else {
                    log.info("--单张券使用---");
                    order_info = calculationOrder(order_info,coupon_id,false,coupon_id);
                }
                // The snapshot is cached only when pricing succeeds. A CommonException's message
                // is passed to the caller, while any other exception gets a generic
                // calculation-failed message.
                redisClient.getValueOps().setValueObjectWithExpire("orderCouponInfo_"+order_id,order_info,3600L);
                response.setStatus(Status.SUCCESS).setCode("0").setData(order_info);
            }catch (CommonException e){
                log.error(" error:"+ e.getLocalizedMessage(),e);
                response.setStatus(Status.FAILED).setCode("-1").setMsg(e.getMessage());
            }catch (Exception e){
                log.error(" error:"+ e.getLocalizedMessage(),e);
                response.setStatus(Status.FAILED).setCode("-1").setMsg("订单计算失败");
            }
            return response;
        }else {
            log.error("para is null");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("参数不能为空");
        }
    }

    /**
     *
     * @Title : saveOrderDiscount
     * @Description : 预算订单 累计金额优惠
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse saveOrderDiscount(DataRequest dataRequest) {

        // Loads the unpaid order by _id and resolves its member like the other pricing entries. It
        // then runs the private calculationOrder with is_save true, so CalculationOrderUtils can
        // store the discount. A malformed id or a missing order throws CommonException instead of
        // returning a response. The priced order itself is not returned.
        DataResponse response = new DataResponse();
        JSONObject data = dataRequest.getData();
        log.error("data:"+data);

        if(null != data && !data.isEmpty()){
            // 订单id
            String order_id = data.getString("order_id");
            if(StringUtils.isNull(order_id)){
                log.error("order id mast not be null");
                return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单信息有误");
            }
            //优惠券id
            String coupon_id = data.getString("coupon_id");
            String vip_id = data.getString("vip_id");
            //查询订单
            BasicDBObject order_query = new BasicDBObject();
            try{
                // new ObjectId throws for a malformed id, and that is rethrown as CommonException.
                order_query.put("_id",new ObjectId(order_id));
            }catch (Exception ex){
                log.error("string to objectid error:"+ ex.getLocalizedMessage(),ex);
                throw new CommonException("订单信息有误");
            }
            order_query.put("pay_status", "0");
            BasicDBObject show_key = new BasicDBObject();
            show_key.put("creator_id","1");
            show_key.put("order_vip","1");
            show_key.put("order_time","1");
            show_key.put("trade_type","1");
            show_key.put("order_amount_pay","1");
            show_key.put("order_num","1");
            show_key.put("discount_amount","1");
            show_key.put("coupon_id_array","1");
            show_key.put("order_freight","1");
            show_key.put("productList.corp_code","1");
            show_key.put("productList.product_id","1");
            show_key.put("productList.team_id","1");
            show_key.put("productList.product_num","1");
            show_key.put("productList.product_price","1");
            show_key.put("productList.product_amount","1");
            show_key.put("productList.productsDiscountAmount","1");
            DBObject db_object = null;
            try{
                db_object = mongo_template.getCollection("def_order").findOne(order_query,show_key);
            }catch (Exception e){
                log.error("get order by:"+order_query+" error:"+ e.getLocalizedMessage(),e);
            }

            if(null == db_object ){
                log.error("not find order by:"+order_query);
                throw new CommonException("订单信息有误");
            }
            Map map = db_object.toMap();
            Object _id = db_object.get("_id");
            map.put("id",_id.toString());
            map.remove("_id");
            JSONObject order_info = null;
            try{
                order_info = JSONObject.parseObject(JSON.toJSONString(map));
            }catch (Exception e){
                log.error(" error:"+ e.getLocalizedMessage(),e);
            }
            if(null == order_info || order_info.isEmpty()){
                log.error("order is null");
                throw new CommonException("订单信息有误");
            }
            String order_vip_id = null;
            //获取订单中的会员
            JSONObject vip_info = order_info.getJSONObject("order_vip");
            if(null == vip_info){
                vip_info = new JSONObject();
                order_info.put("order_vip",vip_info);
            }else{
                order_vip_id = vip_info.getString("vip_id");
            }
            // 如果订单会员为空，则用传入的会员替代
            if(StringUtils.isNull(order_vip_id)){
                vip_info.put("vip_id",vip_id);
            }else{ // 不为空的情况下，用订单的会员替代。
                vip_id = order_vip_id;
            }

            if(StringUtils.isNull(vip_id)){
                log.error("order:"+order_id+" vip id is null");
                return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单会员信息有误");
            }
            try{
                // With coupon_id null, no coupon checks run and CalculationOrderUtils receives a
                // null coupon type. A CommonException from the checks comes back as a FAILED
                // response carrying its message.
                order_info = calculationOrder(order_info,coupon_id,true,coupon_id);
            }catch (CommonException e){
                log.error(" error:"+ e.getLocalizedMessage(),e);
                return response.setStatus(Status.FAILED).setCode("-1").setMsg(e.getMessage());
            }catch (Exception e){
                log.error(" error:"+ e.getLocalizedMessage(),e);
                return response.setStatus(Status.FAILED).setCode("-1").setMsg("订单计算失败");
            }
            return response.setStatus(Status.SUCCESS).setCode("0");
        }else {
            log.error("para is null");
            return response.setStatus(Status.FAILED).setCode("-1").setMsg("参数不能为空");
        }
    }

    /**
     *
     * @Title : cancellation
     * @Description : 反核销优惠券
     * @param param
     */
    @Override
    public boolean cancellation(JSONObject param) {
        // Reverses the use of a coupon: it refuses when any order lists the coupon id in
        // coupon_id_array. Otherwise it sets the coupon's status to "0" and clears use_datetime.
        // Every failure throws CommonException, and true is returned only after the update call
        // returns.
        if(null != param && !param.isEmpty()){
            //优惠券id
            String coupon_id = param.getString("coupon_id");
            if(StringUtils.isNull(coupon_id)){
                log.error("order id mast not be null");
                throw new CommonException("优惠券不能为空");
            }

            //验证优惠券是否被订单使用
            BasicDBObject order_query = new BasicDBObject("coupon_id_array",coupon_id);
            long order_count = 0;
            try{
                order_count = mongo_template.getCollection("def_order").getCount(order_query);
            }catch (Exception e){
                log.error("get order count by:"+order_query+" error:"+ e.getLocalizedMessage(),e);
                throw new CommonException("反核销失败");
            }

            if(order_count > 0){
                log.error("coupon:"+coupon_id+" use by order");
                throw new CommonException("优惠券已被订单使用，不能反销售");
            }
            //修改优惠券状态
            BasicDBObject update_query = new BasicDBObject("_id",new ObjectId(coupon_id));
            BasicDBObject update_item = new BasicDBObject("status","0");
            update_item.put("use_datetime",null);
            BasicDBObject update_data = new BasicDBObject("$set",update_item);
            try{
                mongo_template.getCollection("def_coupon").update(update_query,update_data);
            }catch (Exception e){
                log.error("update coupon error:"+ e.getLocalizedMessage(),e);
                throw new CommonException("反核销失败");
            }
            return true;

        }else {
            log.error("para is null");
            throw new CommonException("参数不能为空");
        }

    }


    /**
     * 获取订单的券计算结果
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse checkOrderCoupons(DataRequest dataRequest) {
        // Returns the priced snapshot cached by calculationOrder when its Redis key exists.
        // Otherwise it returns the stored order from getOrderInfo, which throws CommonException
        // when the order is missing. A key that exists but holds an empty value throws
        // CommonException.
        DataResponse dataResponse = new DataResponse();
        JSONObject data = dataRequest.getData();
        String orderId = data.getString("order_id");
        String redisKey="orderCouponInfo_"+orderId;
        if(!redisClient.exists(redisKey)){
            JSONObject orderInfo = this.getOrderInfo(orderId);
            return dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("校验成功").setData(orderInfo);
        }

        // The cached value must come back as a fastjson JSONObject; any other type fails the cast
        // with ClassCastException.
        JSONObject orderInfo = (JSONObject) redisClient.getValueOps().getValueObject(redisKey);
        if(orderInfo == null || orderInfo.isEmpty()){
            log.error("order data can not be null");
            throw new CommonException("订单数据有误");
        }
        return dataResponse.setStatus(Status.SUCCESS).setCode("0").setMsg("校验成功").setData(orderInfo);

    }

    /**
     * 获取订单信息
     * @param dataRequest
     * @return
     */
    @Override
    public DataResponse calculationBestOrderDis(DataRequest dataRequest) {
        // Returns the unpaid order loaded by getOrderInfo without applying any coupon; a missing
        // order or member throws CommonException.
        JSONObject data = dataRequest.getData();
        String orderId = data.getString("order_id");
        JSONObject orderInfo = this.getOrderInfo(orderId);
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0").setMsg("校验成功").setData(orderInfo);
    }

    /**
     * Gives a member every coupon bundle from the active openCardSendCoupon activities of the
     * session's company. Each activity's coupon_type_array entries are mapped from ct_id and count
     * to id and count, merged into one list and sent through batchSendCoupon. The session must
     * hold user_id and corp_code, because toString on a missing attribute throws
     * NullPointerException.
     */
    public DataResponse openCardSendCoupon(HttpServletRequest request) {
        DataRequest dataCoupon = new DataRequest();
        JSONArray coupon_type_array_new = new JSONArray();
        JSONArray array = new JSONArray();
        DataRequest requestPayload = DataRequest.getRequestPayload(request);
        JSONObject data = requestPayload.getData();
        String vip_id = data.getString("vip_id");
        String user_id = request.getSession().getAttribute("user_id").toString();
        String corp_code = request.getSession().getAttribute("corp_code").toString();
        array.add(vip_id);
        //查询出为开卡送券的活动
        List<Activity> activityList = mongo_template.find(new Query().addCriteria
                        (Criteria.where("activity_type").is("openCardSendCoupon")
                                        .and("activity_status").is("1")
                                        .and("corp_code").is(corp_code))
                , Activity.class);
        // With no activities, the type list stays empty and batchSendCoupon returns its
        // empty-types failure.
        if(activityList.size()>0){
            for (Activity activity:activityList){
                JSONArray coupon_type_array = activity.getCoupon_type_array();
                for (int i = 0;i<coupon_type_array.size();i++){
                    JSONObject jsonObject = coupon_type_array.getJSONObject(i);
                    JSONObject couponInfo = new JSONObject();
                    couponInfo.put("id",jsonObject.getString("ct_id"));
                    couponInfo.put("count",jsonObject.getString("count"));
                    coupon_type_array_new.add(couponInfo);
                }
            }
        }
        // Only the user, recipient, channel and remarks are set on send_info; no company or order
        // is attached.
        JSONObject send_info = new JSONObject();
        send_info.put("user_id",user_id);
        send_info.put("vip_array",array);
        send_info.put("channel_code","activity");
        send_info.put("remarks","开卡送券");
        JSONObject param = new JSONObject();
        param.put("send_info",send_info);
        param.put("coupon_type_array",coupon_type_array_new);
        dataCoupon.setData(param);
        dataCoupon.setSign("string");
        dataCoupon.setId(System.currentTimeMillis()+"");
        dataCoupon.setAccess_key("string");
        return batchSendCoupon(dataCoupon);
    }


    /**
     * 获取优惠券类型参数
     * @param coupon_type_array 数组
     * @param multiple 倍数
     * @return
     */
    private JSONArray getCouponTypeArray(JSONArray coupon_type_array ,int multiple){
        // Expands each coupon type entry into its full definition. The id comes from "id", or from
        // "ct_id" when that is missing. The definition is fetched through CouponTypeService and
        // parsed from the "message" text. Its count is set to the entry's count times multiple, so
        // 2 times 3 gives 6. _id, product_array and team_array are removed. Any failure throws
        // CommonException, so one bad entry aborts the whole array.
        if(null == coupon_type_array || coupon_type_array.isEmpty()){
            log.error("coupon type array can not be null");
            throw new CommonException("券类型数据有误");
        }
        JSONArray temp_coupon_type_array = new JSONArray();
        JSONObject coupon_type_info = null;
        int coupon_type_count = coupon_type_array.size();
        int send_coupon_count = 0;
        String coupon_type_id = null,coupon_type_str = null;
        DataRequest data_request = new DataRequest();
        JSONObject coupon_type_param = new JSONObject();
        DataResponse data_response = null;
        // data_request and coupon_type_param are shared across iterations; each pass overwrites
        // "id" before the service call.
        for(int i=0;i<coupon_type_count;i++){
            coupon_type_info = coupon_type_array.getJSONObject(i);
            send_coupon_count = coupon_type_info.getIntValue("count");
            coupon_type_id = coupon_type_info.getString("id");
            if(StringUtils.isNull(coupon_type_id)){
                coupon_type_id = coupon_type_info.getString("ct_id");
            }
            if(StringUtils.isNull(coupon_type_id)){
                log.error("coupon type id mast not be null");
                throw new CommonException("券类型数据有误");
            }
            //获取优惠券类型
            coupon_type_param.put("id",coupon_type_id);
            data_request.setData(coupon_type_param);
            data_response = null;
            try{
                data_response = coupon_type_service.couponType(data_request);
            }catch (Exception e){
                log.error("get coupon type error:"+e.getLocalizedMessage(),e);
            }
            if(null == data_response || !Status.SUCCESS.equals(data_response.getStatus())){
                log.error("find coupon type error");
                throw new CommonException("查询券类型数据失败");
            }
            coupon_type_info = data_response.getData();
            if(null == coupon_type_info || coupon_type_info.isEmpty()){
                log.error("find coupon type error");
                throw new CommonException("查询券类型数据失败");
            }
            coupon_type_str = coupon_type_info.getString("message");
            if(StringUtils.isNull(coupon_type_str)){
                log.error("find coupon type data is null");
                throw new CommonException("查询券类型数据失败");
            }
            try{
                coupon_type_info = JSONObject.parseObject(coupon_type_str);
            }catch (Exception e){
                log.error(" error:"+ e.getLocalizedMessage(),e);
                throw new CommonException("查询券类型数据失败");
            }
            // Entries are added in input order, so the output lines up one-to-one with
            // coupon_type_array.
            coupon_type_info.put("count",send_coupon_count*multiple);
            coupon_type_info.put("id",coupon_type_id);
            coupon_type_info.remove("_id");
            coupon_type_info.remove("product_array");
            coupon_type_info.remove("team_array");
            temp_coupon_type_array.add(coupon_type_info);
        }
        return temp_coupon_type_array;
    }

    JSONObject calculationOrderCommon(JSONObject order_info, JSONObject couponInfo, boolean is_save) {
        return null;
    }

    /**
     * 核销优惠券金额
     * @param order_info 当前订单信息
     * @param coupon_id 优惠券id
     * @param is_save 是否保存订单
     * @return
     */
    private JSONObject calculationOrder(JSONObject order_info,String coupon_id,boolean is_save,String coupon_ids){
        // 订单是否已使用券
        JSONArray coupon_id_array = order_info.getJSONArray("coupon_id_array");
        //是否使用优惠券
        boolean is_use_coupon = StringUtils.isNotNull(coupon_id);
        // 订单是否已使用券
        boolean is_already_use_coupon = null != coupon_id_array && !coupon_id_array.isEmpty();
        // 订单总额
        double order_amount = NumberUtil.round(order_info.getDoubleValue("order_amount_pay"));
        // Checks one coupon against order_info and then hands the arithmetic to
        // CalculationOrderUtils, passing coupon_ids through untouched. An order with a zero amount
        // is rejected only when no coupon is given and none is attached. The coupon must belong to
        // the member, be in date, and be unused or already on this order. Its type must still fit
        // the order. A missed threshold returns order_info marked with cannot_use instead of
        // throwing.
        if(order_amount <= 0 && !is_use_coupon && !is_already_use_coupon){
            log.error("order amount is 0 can't use coupon");
            throw new CommonException("订单金额为0，不需要使用优惠券");
        }

        //订单的vip id
        JSONObject vip_info = order_info.getJSONObject("order_vip");
        // Unlike the public entries, this method requires the member to be present on order_info
        // and has no fallback.
        if(null == vip_info || vip_info.isEmpty()){
            log.error("order not find vip info");
            throw new CommonException("订单会员信息有误");
        }

        String vip_id = vip_info.getString("vip_id");
        if(StringUtils.isNull(vip_id)){
            log.error("order  vip id is null");
            throw new CommonException("订单会员信息有误");
        }
        //根据专有商品使用会员信息，所以要先获取会员的电话
        BasicDBObject vip_phone_query = new BasicDBObject("vip_id",vip_id);
        BasicDBObject show_key = new BasicDBObject();
        show_key.put("vip_phone","1");
        DBObject db_object = null;
        try{
            db_object = mongo_template.getCollection("def_vip").findOne(vip_phone_query,show_key);
        }catch (Exception e){
            log.error("get vip phone by:"+vip_phone_query+" error:"+ e.getLocalizedMessage(),e);
        }
        //vip 电话号码
        String vip_phone = null;
        if(null != db_object){
            vip_phone = StringUtils.valueOf(db_object.get("vip_phone"));
        }

        // 订单的团队id
        String team_id = null;
        // Product ids, team and company are collected the same way as in the listing methods, with
        // the first non-empty team and company winning.
        JSONArray product_array = order_info.getJSONArray("productList");
        if(null == product_array || product_array.isEmpty()){
            log.error("order product is null");
            throw new CommonException("订单信息有误");
        }
        // 用于保存商品id
        List<String> product_id_array = new ArrayList<String>();
        int product_count = product_array.size();
        JSONObject product_info = null;
        String product_id = null,temp_team_id = null,temp_corp_code = null;
        String corp_code = null;
        for(int i=0;i<product_count;i++){
            // 取单个商品信息
            product_info = product_array.getJSONObject(i);
            // 取商品id，如果为空则跳过
            product_id = product_info.getString("product_id");
            if(StringUtils.isNull(product_id)){
                log.error("product id is null");
                continue;
            }
            product_id_array.add(product_id);
            temp_team_id = product_info.getString("team_id");
            if(StringUtils.isNull(team_id) && StringUtils.isNotNull(temp_team_id)){
                team_id = temp_team_id;
            }
            temp_corp_code = product_info.getString("corp_code");
            if(StringUtils.isNull(corp_code) && StringUtils.isNotNull(temp_corp_code)){
                corp_code = temp_corp_code;
            }
        }
        Object[] product_id_object_array = product_id_array.toArray(new Object[product_id_array.size()]);
        String order_datetime = order_info.getString("order_time");
        // order_time must be in "yyyy-MM-dd HH:mm:ss" form; a parse failure propagates to the
        // caller.
        LocalDate ld_order_date = LocalDateTime.parse(order_datetime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).toLocalDate();
        DateTimeFormatter df = DateTimeFormatter.ofPattern("yyyy-MM-dd");

        String coupon_type_id = null,coupon_status = null;
        Object coupon_object_id = null;
        BasicDBObject coupon_query = null;
        BasicDBList coupon_query_list = null;
        BasicDBObject base_query = null;
        if(is_use_coupon){ // 查询优惠券信息
            coupon_query_list = new BasicDBList();
            // new ObjectId throws IllegalArgumentException for a malformed coupon id, and this
            // method does not catch it.
            base_query = new BasicDBObject("_id",new ObjectId(coupon_id));
            base_query.put("is_active","Y");
            base_query.put("begin_date",new BasicDBObject("$lte",ld_order_date.format(df)));
            base_query.put("end_date",new BasicDBObject("$gte",ld_order_date.format(df)));
            // With a phone on record, the coupon must match the base filter and either the vip_id
            // or that phone; otherwise the vip_id alone is required.
            if(StringUtils.isNotNull(vip_phone)){
                BasicDBList vip_query_list = new BasicDBList();
                vip_query_list.add(new BasicDBObject("vip_id",vip_id));
                vip_query_list.add(new BasicDBObject("phone",vip_phone));
                coupon_query_list.add(base_query);
                coupon_query_list.add(new BasicDBObject("$or",vip_query_list));
            }else{
                base_query.put("vip_id",vip_id);
            }
            if(coupon_query_list.size() > 0){
                coupon_query = new BasicDBObject("$and",coupon_query_list);
            }else{
                coupon_query = base_query;
            }

            show_key.clear();
            show_key.put("coupon_type_id","1");
            show_key.put("status","1");
            try{
                db_object = mongo_template.getCollection("def_coupon").findOne(coupon_query,show_key);
            }catch (Exception e){
                log.error("get coupon by:"+coupon_query+" error:"+ e.getLocalizedMessage(),e);
                throw new CommonException("获取券失败");
            }
            if(null == db_object ){
                log.error("未获取到券信息");
                throw new CommonException("获取券失败");
            }
            coupon_object_id = db_object.get("_id");
            coupon_type_id = StringUtils.valueOf(db_object.get("coupon_type_id"));
            coupon_status = StringUtils.valueOf(db_object.get("status"));
            // The coupon must have status "0" unless it is already in the order's coupon_id_array,
            // which lets an order be recalculated with the coupons it already holds. A status "1"
            // coupon missing from that array throws.
            if(!(is_already_use_coupon && coupon_id_array.contains(coupon_id)) && !"0".equals(coupon_status)){
                log.error("coupon is use by other order lock");
                throw new CommonException("优惠券已被其它订单使用");
            }
        }

        JSONObject coupon_type_info = null;
        if(is_use_coupon){ // 查询券类型
            BasicDBList and_coupon_type_list = new BasicDBList();
            and_coupon_type_list.add(new BasicDBObject("corp_code",corp_code));
            // The type is found by the coupon's coupon_type_id and must also match the company,
            // pay type, date window, product scope and store. A type that no longer fits the order
            // makes the method throw.
            and_coupon_type_list.add(new BasicDBObject("coupon_type_id",coupon_type_id));
            //查询适用付款方式的券
            BasicDBObject order_pay_type_query = new BasicDBObject();
            and_coupon_type_list.add(order_pay_type_query);
            String order_trade_type = order_info.getString("trade_type");
            //1,不限；2,线上支付；3,线下支付
            if("online".equals(order_trade_type)){
                order_trade_type = "2";
            }else if("offline".equals(order_trade_type)){
                order_trade_type = "3";
            }else if("bankroll".equals(order_trade_type)){
                order_trade_type = "4";
            }
            order_pay_type_query.put("pay_type",new BasicDBObject("$in",new Object[]{"1",order_trade_type}));

            //查询满足时间的券
            BasicDBObject fixed_datetime_query = new BasicDBObject("verify_way","1");
            fixed_datetime_query.put("begin_date",new BasicDBObject("$lte",ld_order_date.format(df)));
            fixed_datetime_query.put("end_date",new BasicDBObject("$gte",ld_order_date.format(df)));
            BasicDBObject not_fixed_datetime_query = new BasicDBObject("verify_way","2");
            BasicDBList datetime_list = new BasicDBList();
            datetime_list.add(fixed_datetime_query);
            datetime_list.add(not_fixed_datetime_query);
            and_coupon_type_list.add(new BasicDBObject("$or",datetime_list));

            BasicDBObject coupon_type_product_query = new BasicDBObject();
            and_coupon_type_list.add(coupon_type_product_query);
            BasicDBList or_list = new BasicDBList();
            // 判断优惠券可用的商品，数组为空 或者不存在，为通用，数组不为空，判断可用的商品和订单的商品是否对应
            or_list.add(new BasicDBObject("product_array",new BasicDBObject("$eq",new Object[0])));
            or_list.add(new BasicDBObject("product_array",new BasicDBObject("$exists",false)));
            or_list.add(new BasicDBObject("product_array",new BasicDBObject("$in",product_id_object_array)));
            //查询可用优惠券
            BasicDBList include_product_list = new BasicDBList();
            include_product_list.add(new BasicDBObject("is_exclude_product","N"));
            include_product_list.add(new BasicDBObject("$or",or_list));
            //查询排除的优惠券
            BasicDBObject exclude_product_query = new BasicDBObject();
            exclude_product_query.put("is_exclude_product","Y");
            exclude_product_query.put("product_array",new BasicDBObject("$nin",product_id_object_array));
            or_list = new BasicDBList();
            or_list.add(new BasicDBObject("$and",include_product_list));
            or_list.add(exclude_product_query);
            coupon_type_product_query.put("$or",or_list);
            // 根据店铺查询
            BasicDBObject store_query = null;
            List<Object> store_id_array = new ArrayList<>();
            String store_id = null;
            Object order_store =  order_info.get("order_store");
            if (null != order_store) {
                store_id_array.add(order_store);
            }
            if (null != store_id_array && store_id_array.size() > 0) {
                store_query = new BasicDBObject();
                store_query.put("store_ids",new BasicDBObject("$in",store_id_array.toArray()));
                and_coupon_type_list.add(store_query);
            }

            BasicDBObject coupon_type_query = new BasicDBObject("$and",and_coupon_type_list);
            show_key.clear();
            show_key.put("name","1");
            show_key.put("coupon_type","1");
            show_key.put("min_amount","1");
            show_key.put("coupon_value","1");
            show_key.put("is_usemore","1");
            show_key.put("use_type","1");
            show_key.put("product_count","1");
            show_key.put("coupon_type_id","1");
            show_key.put("product_array","1");
            show_key.put("is_exclude_product","1");

            try{
                db_object = mongo_template.getCollection("def_coupon_type").findOne(coupon_type_query,show_key);
            }catch (Exception e){
                log.error("get activity by:"+coupon_type_query+" error:"+ e.getLocalizedMessage(),e);
                throw new CommonException("查询券定义失败");
            }
            if(null == db_object ){
                log.error("not find coupon type by:"+coupon_type_query);
                throw new CommonException("查询券定义失败");
            }
            Map map = db_object.toMap();
            // "id" carries the coupon's ObjectId, and coupon_type_id is replaced by the type
            // document's own _id string, so downstream code sees both.
            map.put("id",coupon_object_id.toString());
            Object _id = db_object.get("_id");
            map.put("coupon_type_id",_id.toString());
            map.remove("_id");
            coupon_type_info = JSONObject.parseObject(JSON.toJSONString(map));
            if(null == coupon_type_info || coupon_type_info.isEmpty()){
                log.error("coupon type is null");
                throw new CommonException("查询券定义失败");
            }
        }


        if(is_use_coupon){ // 校验券的使用条件
            // 用于计算 优惠金额的商品
            JSONArray coupon_type_product_array = null;
            // 订单中商品数量
            int order_product_count = order_info.getIntValue("order_num");
            //订单中 可用商品总金额
            double temp_order_product_amount = 0;
            //订单中 可用商品数 数量
            int temp_order_product_count = 0;
            double min_amount = 0;
            int min_product_count = 0,order_product_length = 0;
            JSONObject order_product_info = null;
            String coupon_type = coupon_type_info.getString("coupon_type");
            min_amount = NumberUtil.round(coupon_type_info.getDoubleValue("min_amount"));
            // 适用总数量
            min_product_count = coupon_type_info.getIntValue("product_count");
            // 适用商品
            coupon_type_product_array = coupon_type_info.getJSONArray("product_array");
            String is_exclude = coupon_type_info.getString("is_exclude_product");
            // Thresholds follow the listing rules. On failure, the coupon id is removed from
            // order_info's own coupon_id_array and the type info is stored under cannot_use.
            if(null == coupon_type_product_array || coupon_type_product_array.isEmpty()){
                // 如果没有指定商品，计算优惠金额应该用订单总额 减去运费
                double can_discount_amount = NumberUtil.round(order_amount - NumberUtil.round(order_info.getDoubleValue("order_freight")));
                //没有设置适合的商品 全部商品均可用
                if(("1".equals(coupon_type) && min_amount > can_discount_amount )||
                        ("2".equals(coupon_type) && min_product_count > order_product_count)){
                    log.error("coupon amount("+min_amount+") more then order amount("+can_discount_amount+") or coupon product count("+min_product_count+") more then order product count("+order_product_count+")");
                    if(null != coupon_id_array){
                        coupon_id_array.remove(coupon_id);
                    }
                    // 标记不可用的券
                    order_info.put("cannot_use",coupon_type_info);
                    return order_info;
                }
            }else{
                double order_product_price = 0;
                if (is_exclude.equals("N")) { // 计入商品 = 后台选择的，并且订单中 需要有这个商品
                    // Include lists add up the product_amount line totals of the order lines whose
                    // product the type still lists after retainAll.
                    coupon_type_product_array.retainAll(product_id_array);
                    order_product_length = product_array.size();
                    for(int i=0;i<order_product_length;i++){
                        //获取对应的订单商品信息
                        order_product_info = product_array.getJSONObject(i);
                        //获取到商品
                        if(coupon_type_product_array.contains(order_product_info.getString("product_id"))){
                            product_count = order_product_info.getIntValue("product_num");
                            order_product_price = NumberUtil.round(order_product_info.getDoubleValue("product_amount"));
                            temp_order_product_amount = NumberUtil.round(temp_order_product_amount+order_product_price);
                            temp_order_product_count += product_count;
                        }
                    }
                }else if(is_exclude.equals("Y")){ // 排除优惠券 所有的商品数量
                    // Exclusion lists add up every line whose product is not excluded.
                    for(int i=0;i<product_array.size();i++){
                        //获取对应的订单商品信息
                        order_product_info = product_array.getJSONObject(i);
                        // 如果不计入商品中存在商品，则跳过该商品
                        if(coupon_type_product_array.contains(order_product_info.getString("product_id"))){
                            continue;
                        }
                        product_count = order_product_info.getIntValue("product_num");
                        order_product_price = NumberUtil.round(order_product_info.getDoubleValue("product_amount"));
                        temp_order_product_amount = NumberUtil.round(temp_order_product_amount+NumberUtil.round(order_product_price));
                        temp_order_product_count += product_count;
                    }
                }
                if(("1".equals(coupon_type) && min_amount > temp_order_product_amount )||
                        ("2".equals(coupon_type) && min_product_count > temp_order_product_count)){
                    log.error("coupon amount("+min_amount+") more then order amount("+temp_order_product_amount+") or coupon product count("+min_product_count+") more then order product count("+temp_order_product_count+")");
                    if(null != coupon_id_array){
                        coupon_id_array.remove(coupon_id);
                    }
                    // 标记不可用的券
                    order_info.put("cannot_use",coupon_type_info);
                    return order_info;
                }
            }
        }
        log.info("计算订单金额---"+order_info);
        // 计算订单优惠金额
        order_info = calculation_order_utils.calculationOrder(order_info,coupon_type_info,is_save,coupon_ids);

        return order_info;
    }


    @Override
    public DataResponse batchSendCouponToErp(DataRequest dataRequest) {
        // Pre-generates ticket_count coupons of one type without any member, using channel
        // "toErp". Each coupon is active with status "0", inherits the type's begin and end dates,
        // and is stamped with the same creation time. Its remarks hold batch_no, a hyphen and the
        // index in upper-case base 36: index 0 gives "-0", 35 gives "-Z" and 36 gives "-10". All
        // coupons are written in one insertAll call.
        JSONObject paramJo = dataRequest.getData();
        int ticketCount = paramJo.getIntValue("ticket_count");
        String batchNo = paramJo.getString("batch_no");
        String user_id = paramJo.getString("user_id");
        String corpCode = paramJo.getString("corp_code");
        String coupon_type_id = paramJo.getString("coupon_type_id");
        String comment = paramJo.getString("sk");
        // 批次号与序号的分隔符
        String CH = "-";
        String time = TimeUtils.getTime(System.currentTimeMillis());
        Query queryCouponType = new Query();
        // A coupon_type_id that is not a valid ObjectId throws from new ObjectId, and this method
        // does not catch it.
        queryCouponType.addCriteria(Criteria.where("_id").is(new ObjectId(coupon_type_id)));
        CouponType couponType = mongo_template.findOne(queryCouponType, CouponType.class);
        if (null == couponType) {
            throw new CommonException("券类型不存在");
        }
        String begin_time = couponType.getBegin_date();
        String end_time = couponType.getEnd_date();
        List<Coupon> couponList = new ArrayList<>();
        for (int nowIndex = 0; nowIndex < ticketCount;nowIndex ++) {
            // Base-36 indexes keep the suffix short while staying unique within a batch, as long
            // as batch_no is unique.
            String prefix = batchNo + CH + Long.toString(nowIndex, 36).toUpperCase();
            Coupon coupon = new Coupon();
            coupon.setCoupon_type_id(coupon_type_id);
            coupon.setChannel_code("toErp");
            coupon.setCreated_date(time);
            coupon.setIs_active("Y");
            coupon.setBegin_date(begin_time);
            coupon.setEnd_date(end_time);
            coupon.setCorp_code(corpCode);
            coupon.setCreator_id(user_id);
            coupon.setModified_date(time);
            coupon.setModifier_id(user_id);
            coupon.setStatus("0");
            coupon.setRemarks(prefix);
            couponList.add(coupon);
        }

        mongo_template.insertAll(couponList);
        return new DataResponse().setCode("0").setStatus(Status.SUCCESS).setMsg("预生成成功");
    }
}
