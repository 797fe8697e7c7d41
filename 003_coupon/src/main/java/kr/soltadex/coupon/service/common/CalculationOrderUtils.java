/*
 * Applies discount stages (money cards, vouchers, coupons and member discounts) to an order held
 * as a fastjson JSONObject, rewriting per-product amounts and the order's payable total in place.
 * Most stages sum a discount, cap it at the amount it may apply to, and spread it over the
 * products in proportion to their amounts, with the last product taking the remainder;
 * calculationOrderDiscount instead scales each product by the rate. Each stage records what it
 * applied under a key of discount_details and a matching discount total on the order. Later stages
 * read product_amount, and some read order_amount_pay, as left by earlier ones, so callers run
 * them in sequence on the same object. With isSave set, or through saveOrder, the results go to
 * the def_order collection as one unordered MongoDB update command; the coupon methods also set
 * status on def_coupon.
 */
package kr.soltadex.coupon.service.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.List;

import kr.soltadex.business.common.agent.UiAgent;
import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.common.util.StringUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

/**
 * Spring bean with no per-call state: every method mutates the JSONObjects it is given and returns
 * the same order instance it received.
 */
@Component
public final class CalculationOrderUtils {
    private static final Logger log = LogManager.getLogger(CalculationOrderUtils.class);

    /**
     * Used only for raw access: batched update commands through getDb().command and one direct
     * collection update, never mapped entities.
     */
    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    UiAgent uiAgent;

    /**
     * 一、处理mcard的优惠金额
     *
     * @param orderInfo  订单信息
     * @param moneyCards mcard数组
     * @return JSONObject 处理后的订单
     */
    public JSONObject calculationOrderMoneyCards(JSONObject orderInfo,
            JSONArray moneyCards) {

        // Each entry's product_amount is the amount the card discount is spread over; this list is
        // shared with the later stages, which read the amounts written here.
        JSONArray canDisProductList = orderInfo.getJSONArray("canDisProductList");
        double couponValues = 0.00;
        JSONArray mcards = new JSONArray();
        // All use_amount values are summed, but only cards with a non-zero use_amount are kept in
        // the list recorded under discount_details.mcards.
        for (int i = 0; i < moneyCards.size(); i++) {
            couponValues += moneyCards.getJSONObject(i).getDouble("use_amount");
            if (moneyCards.getJSONObject(i).getDouble("use_amount") != 0.00) {
                mcards.add(moneyCards.getJSONObject(i));
            }
        }
        couponValues = NumberUtil.round(couponValues);
        JSONObject orderProductInfo = null;
        double productAmount = 0.00;
        double canDisOrderAmount = 0.00;

        for (int i = 0; i < canDisProductList.size(); i++) {
            orderProductInfo = canDisProductList.getJSONObject(i);
            productAmount = NumberUtil
                    .round(orderProductInfo.getDoubleValue("product_amount"));
            canDisOrderAmount += productAmount;
        }
        // Caps the card total at what the products are worth, e.g. cards worth 150 against
        // products totalling 120 give a discount of 120.
        couponValues = Math.min(canDisOrderAmount, couponValues);
        double disProductAmount = 0.00;
        double productDis = 0.00;
        double alreadyUse = 0.00;
        for (int i = 0; i < canDisProductList.size(); i++) {
            orderProductInfo = canDisProductList.getJSONObject(i);
            productAmount = NumberUtil.round(orderProductInfo.getDoubleValue("product_amount"));
            // Proportional split with the last product taking the remainder. With 10 to spread
            // over products of 20, 30 and 50 (total 100), the first gets 20*10/100 = 2, the second
            // 3, and the last 10 - 5 = 5. alreadyUse collects the unrounded shares, so the
            // remainder is taken from those values.
            if (i == canDisProductList.size() - 1) {
                productDis = couponValues - alreadyUse;
            } else {
                productDis = productAmount * couponValues / canDisOrderAmount;
                alreadyUse += productDis;
            }
            productDis = NumberUtil.round(productDis);
            // product_amount is overwritten with the net amount, so any stage run afterwards works
            // from the reduced amounts.
            disProductAmount = productAmount - productDis;
            orderProductInfo.put("product_amount", disProductAmount);
            orderProductInfo.put("mcard_discount_amount", productDis);
        }

        JSONObject discountDetails;
        // An existing discount_details object is reused so entries from other stages survive; only
        // the mcards key is replaced.
        if (StringUtils.isNotNull(orderInfo.get("discount_details"))) {
            discountDetails = orderInfo.getJSONObject("discount_details");
        } else {
            discountDetails = new JSONObject();
        }

        discountDetails.put("mcards", mcards);
        // The payable amount is rebuilt from order_amount plus freight rather than from
        // order_amount_pay, e.g. 100 + 10 - 30 in cards = 80.
        double orderAmount = orderInfo.getDouble("order_amount");
        orderAmount += orderInfo.getDouble("order_freight");
        orderAmount = NumberUtil.round(orderAmount - couponValues);
        orderInfo.put("order_amount_pay", orderAmount);
        orderInfo.put("mcard_discount_amount", couponValues);
        orderInfo.put("discount_details", discountDetails);
        return orderInfo;
    }

    /**
     * 二、保存获取到的折扣劵到订单
     *
     * @param orderInfo 订单信息
     * @param vouchers  优惠劵数组
     * @param isSave    是否保存
     * @return JSONObject 处理后的订单
     */
    public JSONObject calculationOrderVouchers(JSONObject orderInfo,
            JSONArray vouchers, boolean isSave) {

        JSONArray canDisProductList = orderInfo.getJSONArray("canDisProductList");
        // Read before discount_details is touched so the card amounts stored by the money-card
        // stage can be subtracted again below.
        JSONObject discount_details = orderInfo.getJSONObject("discount_details");
        double couponValues = 0.00;
        // Every voucher is summed and every voucher is recorded, including any with a zero value.
        for (int i = 0; i < vouchers.size(); i++) {
            couponValues += vouchers.getJSONObject(i).getDouble("coupon_value");
        }
        couponValues = NumberUtil.round(couponValues);
        List<DBObject> updateList = new ArrayList<>();
        BasicDBObject batchUpdateData = null;

        JSONObject orderProductInfo = null;
        double productAmount = 0.00;
        double canDisOrderAmount = 0.00;
        for (int i = 0; i < canDisProductList.size(); i++) {
            orderProductInfo = canDisProductList.getJSONObject(i);
            productAmount = NumberUtil
                    .round(orderProductInfo.getDoubleValue("product_amount"));
            // Only products flagged can_discount count toward the base that caps the voucher total
            // and divides each share.
            if (orderProductInfo.getBoolean("can_discount")) {
                canDisOrderAmount += productAmount;
            }

        }

        couponValues = Math.min(canDisOrderAmount, couponValues);

        double disProductAmount = 0.00;
        double productDis = 0.00;
        double alreadyUse = 0.00;
        // The share loop walks every entry of the list, each taking productAmount * couponValues /
        // canDisOrderAmount and the last the remainder. With flagged products of 40 and 60 (base
        // 100) and vouchers of 10, the first gets 4 and the last 10 - 4 = 6.
        for (int i = 0; i < canDisProductList.size(); i++) {
            orderProductInfo = canDisProductList.getJSONObject(i);
            productAmount = NumberUtil
                    .round(orderProductInfo.getDoubleValue("product_amount"));
            if (i == canDisProductList.size() - 1) {
                productDis = couponValues - alreadyUse;
            } else {

                productDis = productAmount * couponValues / canDisOrderAmount;
                alreadyUse += productDis;

            }
            productDis = NumberUtil.round(productDis);
            disProductAmount = productAmount - productDis;
            orderProductInfo.put("product_amount", disProductAmount);
            orderProductInfo.put("voucher_discount_amount", productDis);
            // The query matches the order _id and a productList element by product_id, and the
            // positional $ operator sets fields on the first matching element; q/u/upsert/multi is
            // the statement shape the MongoDB update command expects.
            if (isSave) {
                BasicDBObject updateQuery = new BasicDBObject();
                updateQuery.put("productList.product_id",
                        orderProductInfo.getString("product_id"));
                updateQuery
                        .put("_id", new ObjectId(orderInfo.getString("id")));
                BasicDBObject updateItem = new BasicDBObject();
                updateItem.put("productList.$.product_amount", disProductAmount);
                updateItem.put("productList.$.voucher_discount_amount",
                        productDis);
                batchUpdateData = new BasicDBObject();
                batchUpdateData.put("q", updateQuery);
                batchUpdateData.put("u", new BasicDBObject("$set", updateItem));
                batchUpdateData.put("upsert", true);
                batchUpdateData.put("multi", false);
                updateList.add(batchUpdateData);
            }
        }
        JSONObject discountDetails;
        if (StringUtils.isNotNull(orderInfo.get("discount_details"))) {
            discountDetails = orderInfo.getJSONObject("discount_details");
        } else {
            discountDetails = new JSONObject();
        }
        discountDetails.put("vouchers", vouchers);
        Double mcardsValue = 0.0;
        // order_amount_pay is rebuilt from order_amount, so card amounts from discount_details
        // must be subtracted here or they would be lost, e.g. 100 + 10 freight - 20 cards - 15
        // vouchers = 75.
        if (discount_details != null && discount_details.containsKey("mcards")) {
            JSONArray mcards = discount_details.getJSONArray("mcards");
            for (int i = 0; i < mcards.size(); i++) {
                mcardsValue = mcardsValue + mcards.getJSONObject(i).getDoubleValue("use_amount");
            }
        }

        double orderAmount = orderInfo.getDouble("order_amount");
        orderAmount += orderInfo.getDouble("order_freight");
        orderAmount = NumberUtil.round(orderAmount - couponValues - mcardsValue);
        orderInfo.put("order_amount_pay", orderAmount);
        orderInfo.put("voucher_discount_amount", couponValues);
        orderInfo.put("discount_details", discountDetails);
        // Without saving, the caller gets the recalculated order and nothing is written.
        if (!isSave) {
            return orderInfo;
        }
        // The order header update is appended after the product updates so one command carries
        // them all.
        BasicDBObject updateQuery = new BasicDBObject();
        updateQuery.put("_id", new ObjectId(orderInfo.getString("id")));
        BasicDBObject updateItem = new BasicDBObject();
        updateItem.put("order_amount_pay", orderAmount);
        updateItem.put("discount_details.vouchers", vouchers);
        updateItem.put("voucher_discount_amount", couponValues);
        batchUpdateData = new BasicDBObject();
        batchUpdateData.put("q", updateQuery);
        batchUpdateData.put("u", new BasicDBObject("$set", updateItem));
        batchUpdateData.put("upsert", true);
        batchUpdateData.put("multi", false);
        updateList.add(batchUpdateData);
        // One update command for every statement; with ordered false the server goes on to the
        // remaining statements when one fails.
        DBObject command = new BasicDBObject();
        command.put("update", "def_order");
        command.put("updates", updateList);
        command.put("ordered", false);
        try {
            mongoTemplate.getDb().command(command);
        } catch (Exception e) {
            // Only the last statement built, the header update, is logged with the error; any
            // failure is rethrown as CommonException.
            log.error("save order:" + JSON.toJSONString(batchUpdateData)
                    + " error:" + e.getLocalizedMessage(), e);
            throw new CommonException("保存订单失败");
        }
        return orderInfo;
    }


    /**
     * 三、保存获取到的优惠劵到订单
     *
     * @return JSONObject 处理后的订单
     */
    public JSONObject calculationOrderCouponV1(JSONObject orderInfo, JSONObject coupon_info, boolean isSave) {

        //参数校验
        if (orderInfo == null || orderInfo.isEmpty()) {
            // An order that is missing or empty is rejected before any coupon handling.
            log.error("order data can not be null");
            throw new CommonException("订单数据有误");
        }

        double min_amount;
        String discount_type;
        String coupon_id;

        // Coupon ids stored on the order by an earlier call; they are released below when a
        // different coupon replaces them.
        JSONArray org_coupon_id_array = orderInfo.getJSONArray("coupon_id_array");//原优惠券

        //有旧优惠券也必须要进行处理
        boolean is_use_coupon = (coupon_info != null && !coupon_info.isEmpty());
        boolean is_already_use_coupon = (org_coupon_id_array != null && !org_coupon_id_array.isEmpty());
        // With no new coupon and no previously used coupon there is nothing to apply or release,
        // so the order is returned unchanged.
        if (!is_use_coupon
                && !is_already_use_coupon) {
            log.error("coupon data can not be null");
            return orderInfo;
        }

        JSONArray coupon_product_array = null;
        // This method works from productList and num * price, not from canDisProductList or
        // product_amount, so it recomputes amounts from list prices.
        JSONArray order_product_array = orderInfo.getJSONArray("productList");//订单商品
        if (order_product_array == null || order_product_array.isEmpty()) {
            log.error("order product can not be null");
            throw new CommonException("订单商品不能为空");
        }

        //定义数据
        int product_length = 0;
        double can_discount_product_amount = 0.00;
        JSONObject orderProductInfo = null;
        double order_product_price;
        double order_product_amount;
        double order_amount = 0.00;
        // Freight is added to the payable amount after the discount and is never itself
        // discounted.
        double order_freight = NumberUtil.round(orderInfo.getDoubleValue("order_freight"));
        JSONArray can_discount_order_product_array = null;
        String is_exclude = "";

        int order_product_count;

        //处理优惠劵数据
        if (is_use_coupon) {
            coupon_product_array = coupon_info.getJSONArray("product_array");
            is_exclude = coupon_info.getString("is_exclude_product");
        }

        can_discount_order_product_array = new JSONArray();
        product_length = order_product_array.size();
        // Each product's gross amount is product_num * product_price, e.g. 3 * 19.9 = 59.7, and
        // every product adds to order_amount whether or not the coupon applies to it.
        for (int i = 0; i < product_length; i++) {

            orderProductInfo = order_product_array.getJSONObject(i);
            if (orderProductInfo == null || orderProductInfo.isEmpty()) {
                log.error("order product index:" + i + " data is null");
                throw new CommonException("订单商品数据有误");
            }

            //获取单品数据
            order_product_count = orderProductInfo.getIntValue("product_num");
            order_product_price = NumberUtil
                    .round(orderProductInfo.getDoubleValue("product_price"));
            order_product_amount = NumberUtil.round(order_product_count * order_product_price);

            //统计商品总价
            order_amount = NumberUtil.round(order_amount + order_product_amount);
            //可优惠商品
            if (coupon_product_array != null
                    && !coupon_product_array.isEmpty()) {
                //此优惠劵所有商品可用
                if (StringUtils.isNull(is_exclude)
                        || is_exclude.equals("N")) {
                    //可用商品
                    if (coupon_product_array.contains(orderProductInfo.getString("product_id"))) {
                        // is_exclude_product null or N means product_array lists the only eligible
                        // product ids, matched with equals against the product_id string.
                        can_discount_order_product_array.add(orderProductInfo);
                        can_discount_product_amount = NumberUtil.round(can_discount_product_amount + order_product_amount);
                    }
                }
                //排除商品可用
                else if (is_exclude.equals("Y")) {
                    //非排除的商品
                    if (!coupon_product_array.contains(orderProductInfo.getString("product_id"))) {
                        // is_exclude_product Y means product_array lists excluded ids and every
                        // other product is eligible; any other flag value makes no product
                        // eligible.
                        can_discount_order_product_array.add(orderProductInfo);
                        can_discount_product_amount = NumberUtil.round(can_discount_product_amount + order_product_amount);
                    }
                }
            }
        }

        //可优惠劵数据
        if (coupon_product_array == null
                || coupon_product_array.isEmpty()) {
            // A coupon without a product list applies to every product, and the eligible list
            // holds the same objects as productList, so later writes land in productList.
            can_discount_product_amount = order_amount;
            can_discount_order_product_array.addAll(order_product_array);
        }

        //获取优惠券金额
        double discount_amount = 0.00;
        if (is_use_coupon) {

            // Type 1 is a fixed amount capped at the eligible total; type 2 takes coupon_value as
            // the fraction paid, so 0.8 on 200 gives 200 * 0.2 = 40; type 3 grants coupon_value
            // per full min_amount, so 250 with min 100 and value 20 gives floor(2.5) * 20 = 40.
            // Any other type gives no discount.
            discount_type = coupon_info.getString("coupon_type");
            double coupon_value = NumberUtil.round(coupon_info.getDoubleValue("coupon_value"));
            min_amount = NumberUtil.round(coupon_info.getDoubleValue("min_amount"));
            // coupon_value must be positive for every type; type 2 also requires it below 1.
            if (coupon_value <= 0) {
                log.error("coupon value mast in 0-1");
                throw new CommonException("优惠券金额有误");
            }

            //代金劵
            if ("1".equals(discount_type)) {
                discount_amount = Math.min(can_discount_product_amount,
                        coupon_value);
            }
            //打折劵
            else if ("2".equals(discount_type)) {
                if (coupon_value >= 1.00) {
                    log.error("coupon value mast in 0-1");
                    throw new CommonException("优惠券折扣有误");
                }
                coupon_value = NumberUtil.round(1 - coupon_value);
                discount_amount = NumberUtil
                        .round(can_discount_product_amount * coupon_value);
            }
            //满减劵
            else if ("3".equals(discount_type)) {
                double times = Math.floor(can_discount_product_amount / min_amount);
                discount_amount = NumberUtil.round(times * coupon_value);
            }
        }

        //抵扣金额
        if (discount_amount > can_discount_product_amount) {
            discount_amount = can_discount_product_amount;
        }
        //实付金额
        double order_pay_amount = NumberUtil.round(order_amount - discount_amount);
        //收取运费
        if (order_freight != 0.00) {
            order_pay_amount = NumberUtil.round(order_pay_amount + order_freight);
        }
        orderInfo.put("discount_amount", discount_amount);//优惠金额
        orderInfo.put("order_amount_pay", order_pay_amount);

        // A fresh id array replaces the stored one, holding only the new coupon id or nothing; the
        // previous ids stay in org_coupon_id_array for the release step.
        JSONArray coupon_id_array = new JSONArray();
        orderInfo.put("coupon_id_array", coupon_id_array);

        coupon_id = null;
        if (is_use_coupon) {
            coupon_id = coupon_info.getString("id");
            coupon_id_array.add(coupon_id);
        }

        List<DBObject> update_list = new ArrayList<>();
        BasicDBObject update_query = null;
        BasicDBObject update_item = null;
        BasicDBObject batch_update_data = new BasicDBObject();

        //保存订单金额和优惠券
        if (isSave) {
            update_query = new BasicDBObject();
            update_query.put("_id", new ObjectId(orderInfo.getString("id")));
            update_item = new BasicDBObject();
            update_item.put("order_amount", order_amount);
            update_item.put("order_amount_pay", order_pay_amount);
            update_item.put("discount_amount", discount_amount);
            update_item.put("coupon_id_array", coupon_id_array);
            batch_update_data = new BasicDBObject();
            batch_update_data.put("q", update_query);
            batch_update_data.put("u", new BasicDBObject("$set", update_item));
            batch_update_data.put("upsert", true);
            batch_update_data.put("multi", false);
            update_list.add(batch_update_data);
        }

        //实际要处理的金额
        double use_pay_amount = NumberUtil.round(can_discount_product_amount - discount_amount);
        product_length = can_discount_order_product_array.size();
        double sum_use_pay_amount = 0.00;
        double temp_product_amount = 0.00;
        for (int i = 0; i < product_length; i++) {
            orderProductInfo = can_discount_order_product_array.getJSONObject(i);
            if (i == product_length - 1) {
                temp_product_amount = use_pay_amount - sum_use_pay_amount;
            } else {
                order_product_amount = NumberUtil.round(orderProductInfo.getIntValue("product_num")
                        * NumberUtil.round(orderProductInfo.getDoubleValue("product_price")));
                temp_product_amount = order_product_amount * use_pay_amount / can_discount_product_amount;
                temp_product_amount = NumberUtil.round(temp_product_amount);
                sum_use_pay_amount = NumberUtil.round(sum_use_pay_amount + temp_product_amount);
            }

            // Only eligible products get a new product_amount; the others keep whatever
            // product_amount they already carried.
            orderProductInfo.put("product_amount", temp_product_amount);

            if (isSave) {
                update_query = new BasicDBObject();
                update_query.put("productList.product_id",
                        orderProductInfo.getString("product_id"));
                update_query.put("_id", new ObjectId(orderInfo.getString("id")));
                update_item = new BasicDBObject();
                update_item.put("productList.$.product_amount", temp_product_amount);
                batch_update_data = new BasicDBObject();
                batch_update_data.put("q", update_query);
                batch_update_data.put("u", new BasicDBObject("$set", update_item));
                batch_update_data.put("upsert", true);
                batch_update_data.put("multi", false);
                update_list.add(batch_update_data);
            }
        }

        // Unsaved calls stop here, so coupon statuses change only when the order is saved.
        if (!isSave) {
            return orderInfo;
        }

        //保存订单
        DBObject command = new BasicDBObject();
        command.put("update", "def_order");
        command.put("updates", update_list);
        command.put("ordered", false);
        try {
            // The order is written before any coupon status, and a failure throws before the
            // coupon updates are sent.
            mongoTemplate.getDb().command(command);
        } catch (Exception e) {
            log.error("save order:" + JSON.toJSONString(batch_update_data) + " error:" + e.getLocalizedMessage(), e);
            throw new CommonException("保存订单失败");
        }

        //保存优惠券状态
        update_list.clear();

        //使用的优惠券
        if (is_use_coupon) {
            // The coupon just applied is marked with status 1; an id that cannot be parsed as an
            // ObjectId is logged and skipped.
            update_query = new BasicDBObject();

            try {
                update_query.put("_id", new ObjectId(coupon_id));
                update_item = new BasicDBObject("status", "1");

                batch_update_data = new BasicDBObject();
                batch_update_data.put("q", update_query);
                batch_update_data.put("u", new BasicDBObject("$set", update_item));
                batch_update_data.put("upsert", true);
                batch_update_data.put("multi", false);
                update_list.add(batch_update_data);
            } catch (Exception e) {
                log.error(" error:" + e.getLocalizedMessage(), e);
            }
        }

        //之前使用的优惠券
        if (is_already_use_coupon) {

            // Previously used coupons that are not the one applied now go back to status 0;
            // re-applying the same coupon leaves its status at 1, and unparsable ids are skipped.
            int coupon_length = org_coupon_id_array.size();
            for (int i = 0; i < coupon_length; i++) {
                coupon_id = org_coupon_id_array.getString(i);
                //本次使用的优惠券不恢复
                if (!StringUtils.isNull(coupon_id) && !coupon_id_array.contains(coupon_id)) {
                    update_query = new BasicDBObject();
                    try {
                        update_query.put("_id", new ObjectId(coupon_id));
                    } catch (Exception e) {
                        log.error(" error:" + e.getLocalizedMessage(), e);
                        continue;
                    }
                    update_item = new BasicDBObject("status", "0");

                    batch_update_data = new BasicDBObject();
                    batch_update_data.put("q", update_query);
                    batch_update_data.put("u", new BasicDBObject("$set", update_item));
                    batch_update_data.put("upsert", true);
                    batch_update_data.put("multi", false);
                    update_list.add(batch_update_data);
                }
            }
        }

        // No coupon command is sent when neither step produced a statement.
        if (update_list.size() > 0) {
            //保存优惠券
            command = new BasicDBObject();
            command.put("update", "def_coupon");
            command.put("updates", update_list);
            command.put("ordered", false);
            try {
                mongoTemplate.getDb().command(command);
            } catch (Exception e) {
                // Coupon failures raise the same message as order failures, though the order write
                // has already gone through.
                log.error("save coupon:" + JSON.toJSONString(batch_update_data) + " error:" + e.getLocalizedMessage(), e);
                throw new CommonException("保存订单失败");
            }
        }

        return orderInfo;
    }

    /**
     * 三、保存获取到的优惠劵到订单
     *
     * @param orderInfo 订单信息
     * @param coupon    优惠劵
     * @param isSave    是否保存
     * @return JSONObject 处理后的订单
     */
    public JSONObject calculationOrderCoupon(JSONObject orderInfo,
            JSONObject coupon, boolean isSave) {
        // An order that is missing or empty is rejected before the coupon is read.
        if (orderInfo == null || orderInfo.isEmpty()) {
            log.error("order data can not be null");
            throw new CommonException("订单数据有误");
        }
        // Unlike calculationOrderCouponV1, the discount is taken from the current
        // order_amount_pay, so it stacks on earlier stages.
        double orderAmountPay = orderInfo.getDouble("order_amount_pay");

        // The coupon is stored inside discount_details, so _id is dropped and the amount fields
        // are coerced to Double before it is copied in.
        coupon.remove("_id");
        if (StringUtils.isNotNull(coupon.get("min_amount"))) {
            coupon.put("min_amount", coupon.getDouble("min_amount"));
        }
        if (StringUtils.isNotNull(coupon.get("coupon_value"))) {
            coupon.put("coupon_value", coupon.getDouble("coupon_value"));
        }
        JSONArray couponProductArray = coupon.getJSONArray("product_array");//优惠劵可用商品
        String is_exclude = coupon.getString("is_exclude_product");//优惠劵可用商品类型
        JSONArray canDisProductList = orderInfo
                .getJSONArray("canDisProductList");//订单商品
        // With no products taking part, the order is returned before the coupon is validated and
        // nothing is saved.
        if (canDisProductList == null || canDisProductList.isEmpty()) {//订单无商品参与折扣，直接返回
            return orderInfo;
        }

        JSONObject orderProductInfo = null;
        double canDisOrderAmount = 0.00;

        double order_product_amount;
        JSONArray canDiscountOrderProductArray = new JSONArray();
        // Eligibility follows the same include/exclude rules as calculationOrderCouponV1, but is
        // measured on each product's current product_amount; with no product list every entry is
        // eligible.
        for (int i = 0; i < canDisProductList.size(); i++) {
            orderProductInfo = canDisProductList.getJSONObject(i);
            order_product_amount = NumberUtil.round(orderProductInfo.getDoubleValue("product_amount"));
            if (couponProductArray != null
                    && !couponProductArray.isEmpty()) {
                //此优惠劵所有商品可用
                if (StringUtils.isNull(is_exclude)
                        || is_exclude.equals("N")) {
                    //可用商品
                    if (couponProductArray.contains(orderProductInfo.getString("product_id"))) {
                        canDiscountOrderProductArray.add(orderProductInfo);
                        canDisOrderAmount = NumberUtil.round(canDisOrderAmount + order_product_amount);
                    }
                }
                //排除商品可用
                else if (is_exclude.equals("Y")) {
                    //非排除的商品
                    if (!couponProductArray.contains(orderProductInfo.getString("product_id"))) {
                        canDiscountOrderProductArray.add(orderProductInfo);
                        canDisOrderAmount = NumberUtil.round(canDisOrderAmount + order_product_amount);
                    }
                }
            } else {
                canDiscountOrderProductArray.add(orderProductInfo);
                canDisOrderAmount += order_product_amount;
            }
        }

        double discount_amount = 0.00;
        String couponType = coupon.getString("coupon_type");
        double coupon_value = NumberUtil
                .round(coupon.getDoubleValue("coupon_value"));
        double min_amount = NumberUtil
                .round(coupon.getDoubleValue("min_amount"));
        // The value checks and the three coupon types match calculationOrderCouponV1: 1 is a fixed
        // amount, 2 a fraction paid below 1, 3 a value per full min_amount.
        if (coupon_value <= 0) {
            log.error("coupon value mast in 0-1");
            throw new CommonException("优惠券金额有误");
        }
        if ("1".equals(couponType)) {
            discount_amount = Math.min(canDisOrderAmount,
                    coupon_value);
        } else if ("2".equals(couponType)) {
            if (coupon_value >= 1) {
                log.error("coupon value mast in 0-1");
                throw new CommonException("优惠券折扣有误");
            }
            coupon_value = NumberUtil.round(1 - coupon_value);
            discount_amount = NumberUtil
                    .round(canDisOrderAmount * coupon_value);
        } else if ("3".equals(couponType)) {
            double times = Math.floor(canDisOrderAmount / min_amount);
            discount_amount = NumberUtil.round(times * coupon_value);
        }

        //抵扣金额
        if (discount_amount > canDisOrderAmount) {
            discount_amount = canDisOrderAmount;
        }

        //统计优惠后的收款金额
        orderAmountPay = NumberUtil.round(orderAmountPay - discount_amount);
        orderInfo.put("order_amount_pay", orderAmountPay);
        JSONObject discountDetails;
        if (StringUtils.isNotNull(orderInfo.get("discount_details"))) {
            discountDetails = orderInfo.getJSONObject("discount_details");
        } else {
            discountDetails = new JSONObject();
        }
        // Type 1 is recorded as coupon and discount_amount; types 2 and 3 as discount and
        // vip_discount_amount, the same fields calculationOrderDiscount uses.
        if ("1".equals(couponType)) {
            discountDetails.put("coupon", coupon);
            orderInfo.put("discount_details", discountDetails);
            orderInfo.put("discount_amount", discount_amount);
        } else if ("2".equals(couponType) || "3".equals(couponType)) {
            discountDetails.put("discount", coupon);
            orderInfo.put("discount_details", discountDetails);
            orderInfo.put("vip_discount_amount", discount_amount);
        }
        List<DBObject> updateList = new ArrayList<>();
        BasicDBObject updateQuery = null;
        BasicDBObject updateItem = null;
        BasicDBObject batch_update_data = new BasicDBObject();
        //保存订单金额
        if (isSave) {
            // This method matches the order by its order_id field, where the other methods match
            // on _id.
            updateQuery = new BasicDBObject();
            updateQuery
                    .put("order_id", orderInfo.getString("order_id"));
            updateItem = new BasicDBObject();
            updateItem.put("order_amount_pay", orderAmountPay);

            if ("1".equals(couponType)) {
                updateItem.put("discount_amount", discount_amount);
                updateItem.put("discount_details.coupon", coupon);
            } else if ("2".equals(couponType) || "3".equals(couponType)) {
                updateItem.put("vip_discount_amount", discount_amount);
                updateItem.put("discount_details.discount", coupon);
            }
            batch_update_data = new BasicDBObject();
            batch_update_data.put("q", updateQuery);
            batch_update_data.put("u", new BasicDBObject("$set", updateItem));
            batch_update_data.put("upsert", true);
            batch_update_data.put("multi", false);
            updateList.add(batch_update_data);
        }
        //实际要处理的金额
        double use_pay_amount = NumberUtil.round(canDisOrderAmount - discount_amount);
        int product_length = canDiscountOrderProductArray.size();
        double sum_use_pay_amount = 0.00;
        double temp_product_amount = 0.00;
        for (int i = 0; i < product_length; i++) {
            JSONObject product_info = canDiscountOrderProductArray.getJSONObject(i);
            order_product_amount = NumberUtil
                    .round(product_info.getDoubleValue("product_amount"));
            if (i == product_length - 1) {
                temp_product_amount = use_pay_amount - sum_use_pay_amount;
                temp_product_amount = NumberUtil.round(temp_product_amount);
            } else {
                temp_product_amount = order_product_amount * use_pay_amount / canDisOrderAmount;
                temp_product_amount = NumberUtil.round(temp_product_amount);
                sum_use_pay_amount = NumberUtil.round(sum_use_pay_amount + temp_product_amount);
            }
            // The per-product discount is the drop from its previous amount to its new one, e.g.
            // 40 - 32 = 8.
            double productDis = order_product_amount - temp_product_amount;

            // Writes back to every entry sharing this sku_id, which includes the entry itself
            // because the eligible list holds the same objects.
            for (int j = 0; j < canDisProductList.size(); j++) {
                orderProductInfo = canDisProductList.getJSONObject(j);
                if (product_info.getString("sku_id").equals(orderProductInfo.getString("sku_id"))) {
                    orderProductInfo.put("product_amount", temp_product_amount);
                    if ("1".equals(couponType)) {
                        orderProductInfo.put("discount_amount", productDis);
                    } else if ("2".equals(couponType) || "3".equals(couponType)) {
                        orderProductInfo.put("vip_discount_amount", productDis);

                    }
                }
            }
            // Per-product statements match on productList.product_id and order_id, and the
            // positional $ sets only the first matching element.
            if (isSave) {
                updateQuery = new BasicDBObject();
                updateQuery.put("productList.product_id",
                        product_info.getString("product_id"));
                updateQuery
                        .put("order_id", orderInfo.getString("order_id"));
                updateItem = new BasicDBObject();
                updateItem.put("productList.$.product_amount", temp_product_amount);
                if ("1".equals(couponType)) {
                    updateItem.put("productList.$.discount_amount", productDis);
                } else if ("2".equals(couponType) || "3".equals(couponType)) {
                    updateItem.put("productList.$.vip_discount_amount", productDis);
                }
                batch_update_data = new BasicDBObject();
                batch_update_data.put("q", updateQuery);
                batch_update_data.put("u", new BasicDBObject("$set", updateItem));
                batch_update_data.put("upsert", true);
                batch_update_data.put("multi", false);
                updateList.add(batch_update_data);
            }
        }
        if (!isSave) {
            return orderInfo;
        }
        //保存订单
        DBObject command = new BasicDBObject();
        command.put("update", "def_order");
        command.put("updates", updateList);
        command.put("ordered", false);
        try {
            mongoTemplate.getDb().command(command);
        } catch (Exception e) {
            log.error("save order:" + JSON.toJSONString(batch_update_data)
                    + " error:" + e.getLocalizedMessage(), e);
            throw new CommonException("保存订单失败");
        }
        //保存优惠券状态
        updateList.clear();
        // The coupon is marked used through a single direct update; any failure, including an
        // unparsable id, is only logged, so the saved order stands.
        updateQuery = new BasicDBObject();
        try {
            String coupon_id = coupon.getString("id");
            updateQuery.put("_id", new ObjectId(coupon_id));
            updateItem = new BasicDBObject("status", "1");
            mongoTemplate.getCollection("def_coupon").update(updateQuery,
                    new BasicDBObject("$set", updateItem));
        } catch (Exception e) {
            log.error(" error:" + e.getLocalizedMessage(), e);
        }
        //返回
        return orderInfo;
    }

    /**
     * 四、保存折扣到订单
     *
     * @param orderInfo 订单信息
     * @param discount  折扣
     * @param isSave    是否保存
     * @return JSONObject 处理后的订单
     */
    public JSONObject calculationOrderDiscount(JSONObject orderInfo,
            JSONObject discount, boolean isSave) {

        // The discount is stored inside discount_details, so _id is dropped and its amount fields
        // are coerced to Double.
        discount.remove("_id");
        if (StringUtils.isNotNull(discount.get("min_amount"))) {
            discount.put("min_amount", discount.getDouble("min_amount"));
        }
        if (StringUtils.isNotNull(discount.get("coupon_value"))) {
            discount.put("coupon_value", discount.getDouble("coupon_value"));
        }
        JSONArray canDisProductList = orderInfo
                .getJSONArray("canDisProductList");
        List<DBObject> updateList = new ArrayList<>();
        BasicDBObject batchUpdateData = null;

        JSONObject orderProductInfo = null;
        double productAmount = 0.00;
        double disProductAmount = 0.00;
        double productDis = 0.00;
        double discountAmount = 0.00;

        // Every entry in the list is scaled by coupon_value, the fraction paid, with no
        // eligibility filter and no range check, e.g. 50 at 0.9 becomes 45 with a discount of 5.
        for (int i = 0; i < canDisProductList.size(); i++) {
            orderProductInfo = canDisProductList.getJSONObject(i);
            productAmount = NumberUtil
                    .round(orderProductInfo.getDoubleValue("product_amount"));
            double dis = discount.getDouble("coupon_value");
            disProductAmount = NumberUtil.round(productAmount * dis);
            productDis = NumberUtil.round(productAmount - disProductAmount);
            // The order's member discount is the sum of the rounded per-product discounts; nothing
            // is left for a remainder step.
            discountAmount += productDis;
            orderProductInfo.put("product_amount", disProductAmount);
            orderProductInfo.put("vip_discount_amount", productDis);
            if (isSave) {
                BasicDBObject updateQuery = new BasicDBObject();
                updateQuery.put("productList.product_id",
                        orderProductInfo.getString("product_id"));
                updateQuery
                        .put("_id", new ObjectId(orderInfo.getString("id")));
                BasicDBObject updateItem = new BasicDBObject();
                updateItem.put("productList.$.product_amount", disProductAmount);
                updateItem.put("productList.$.vip_discount_amount", productDis);
                batchUpdateData = new BasicDBObject();
                batchUpdateData.put("q", updateQuery);
                batchUpdateData.put("u", new BasicDBObject("$set", updateItem));
                batchUpdateData.put("upsert", true);
                batchUpdateData.put("multi", false);
                updateList.add(batchUpdateData);
            }
        }
        JSONObject discountDetails;
        if (StringUtils.isNotNull(orderInfo.get("discount_details"))) {
            discountDetails = orderInfo.getJSONObject("discount_details");
        } else {
            discountDetails = new JSONObject();
        }
        discountDetails.put("discount", discount);

        // Like calculationOrderCoupon, this reduces the current order_amount_pay rather than
        // rebuilding it from order_amount.
        double orderAmountPay = orderInfo.getDouble("order_amount_pay");
        discountAmount = NumberUtil.round(discountAmount);
        orderAmountPay = NumberUtil.round(orderAmountPay - discountAmount);
        orderInfo.put("order_amount_pay", orderAmountPay);
        orderInfo.put("vip_discount_amount", discountAmount);
        orderInfo.put("discount_details", discountDetails);
        if (!isSave) {
            return orderInfo;
        }
        // The header update is appended after the product updates and sent in the same unordered
        // command.
        BasicDBObject updateQuery = new BasicDBObject();
        updateQuery.put("_id", new ObjectId(orderInfo.getString("id")));
        BasicDBObject updateItem = new BasicDBObject();
        updateItem.put("order_amount_pay", orderAmountPay);
        updateItem.put("discount_details.discount", discount);
        updateItem.put("vip_discount_amount", discountAmount);
        batchUpdateData = new BasicDBObject();
        batchUpdateData.put("q", updateQuery);
        batchUpdateData.put("u", new BasicDBObject("$set", updateItem));
        batchUpdateData.put("upsert", true);
        batchUpdateData.put("multi", false);
        updateList.add(batchUpdateData);
        DBObject command = new BasicDBObject();
        command.put("update", "def_order");
        command.put("updates", updateList);
        command.put("ordered", false);
        try {
            mongoTemplate.getDb().command(command);
        } catch (Exception e) {
            log.error("save order:" + JSON.toJSONString(batchUpdateData)
                    + " error:" + e.getLocalizedMessage(), e);
            throw new CommonException("保存订单失败");
        }
        return orderInfo;
    }


    /**
     * Writes to def_order what the calculation methods left in memory when run without saving: for
     * each product in canDisProductList, its product_amount and whichever of the four per-product
     * discount fields are present, then the order's payable amount, discount totals and
     * discount_details. Fields that are absent are left untouched in the stored order. The whole
     * discount_details object is replaced with the argument, not one sub-key as in the other
     * methods. Product and header statements go in one unordered update command, and a failure is
     * rethrown as CommonException.
     */
    public JSONObject saveOrder(JSONObject orderInfo, JSONObject discountDetails) {

        //保存商品详情
        JSONArray canDisProductList = orderInfo.getJSONArray("canDisProductList");
        List<DBObject> updateList = new ArrayList<>();
        BasicDBObject batchUpdateData = null;

        JSONObject orderProductInfo = null;

        for (int i = 0; i < canDisProductList.size(); i++) {
            orderProductInfo = canDisProductList.getJSONObject(i);
            //更新语句
            BasicDBObject updateQuery = new BasicDBObject();
            // Each product is matched by order _id and product_id, and the positional $ updates
            // the first matching productList element.
            updateQuery.put("productList.product_id",
                    orderProductInfo.getString("product_id"));
            updateQuery
                    .put("_id", new ObjectId(orderInfo.getString("id")));
            //修改项
            BasicDBObject updateItem = new BasicDBObject();
            updateItem.put("productList.$.product_amount", orderProductInfo.getDouble("product_amount"));

            // A discount field is written only when the stage that sets it has run on this order
            // object.
            if (StringUtils.isNotNull(orderProductInfo.get("mcard_discount_amount"))) {
                updateItem.put("productList.$.mcard_discount_amount", orderProductInfo.getDouble("mcard_discount_amount"));
            }
            if (StringUtils.isNotNull(orderProductInfo.get("voucher_discount_amount"))) {
                updateItem.put("productList.$.voucher_discount_amount", orderProductInfo.getDouble("voucher_discount_amount"));
            }
            if (StringUtils.isNotNull(orderProductInfo.get("discount_amount"))) {
                updateItem.put("productList.$.discount_amount", orderProductInfo.getDouble("discount_amount"));
            }
            if (StringUtils.isNotNull(orderProductInfo.get("vip_discount_amount"))) {
                updateItem.put("productList.$.vip_discount_amount", orderProductInfo.getDouble("vip_discount_amount"));
            }
            //保存
            batchUpdateData = new BasicDBObject();
            batchUpdateData.put("q", updateQuery);
            batchUpdateData.put("u", new BasicDBObject("$set", updateItem));
            batchUpdateData.put("upsert", true);
            batchUpdateData.put("multi", false);
            updateList.add(batchUpdateData);
        }


        //保存订单主信息
        BasicDBObject updateQuery = new BasicDBObject();
        updateQuery.put("_id", new ObjectId(orderInfo.getString("id")));
        BasicDBObject updateItem = new BasicDBObject();
        updateItem.put("order_amount_pay", orderInfo.getDouble("order_amount_pay"));
        // The stored discount_details is replaced as a whole by the argument.
        updateItem.put("discount_details", discountDetails);

        //根据不同抵扣方式修改
        if (StringUtils.isNotNull(orderInfo.get("mcard_discount_amount"))) {
            updateItem.put("mcard_discount_amount", orderInfo.getDouble("mcard_discount_amount"));
        }
        if (StringUtils.isNotNull(orderInfo.get("voucher_discount_amount"))) {
            updateItem.put("voucher_discount_amount", orderInfo.getDouble("voucher_discount_amount"));
        }
        if (StringUtils.isNotNull(orderInfo.get("discount_amount"))) {
            updateItem.put("discount_amount", orderInfo.getDouble("discount_amount"));
        }
        if (StringUtils.isNotNull(orderInfo.get("vip_discount_amount"))) {
            updateItem.put("vip_discount_amount", orderInfo.getDouble("vip_discount_amount"));
        }
        //保存
        batchUpdateData = new BasicDBObject();
        batchUpdateData.put("q", updateQuery);
        batchUpdateData.put("u", new BasicDBObject("$set", updateItem));
        batchUpdateData.put("upsert", true);
        batchUpdateData.put("multi", false);
        updateList.add(batchUpdateData);

        // One unordered update command carries every product statement and the header, the same
        // shape the calculation methods send.
        DBObject command = new BasicDBObject();
        command.put("update", "def_order");
        command.put("updates", updateList);
        command.put("ordered", false);
        try {
            mongoTemplate.getDb().command(command);
        } catch (Exception e) {
            log.error("save order:" + JSON.toJSONString(batchUpdateData)
                    + " error:" + e.getLocalizedMessage(), e);
            throw new CommonException("保存订单失败");
        }
        return orderInfo;
    }
}
