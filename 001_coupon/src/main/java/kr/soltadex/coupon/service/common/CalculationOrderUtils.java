/*
 * Applies a coupon to an order held as JSON, returning order_info after changing it in place. It
 * totals the product lines, picks the lines the coupon covers, computes a fixed-amount or rate
 * discount, and spreads the remaining payable amount over the covered lines. When is_save is true
 * it also writes the order totals and per-line amounts to def_order, using one raw MongoDB update
 * command. It then marks the new coupons used and releases previously attached ones in def_coupon.
 * The order write runs first, and a failure there stops the call before any coupon status changes.
 */
package kr.soltadex.coupon.service.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.CommandResult;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.List;

import kr.soltadex.common.exception.CommonException;
import kr.soltadex.common.util.NumberUtil;
import kr.soltadex.common.util.StringUtils;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

/**
 * 计算订单优惠
 */
@Component
public final class CalculationOrderUtils {
    private static final Logger log = LoggerFactory.getLogger(CalculationOrderUtils.class);

    @Autowired
    MongoTemplate mongo_template;

    public JSONObject calculationOrder(JSONObject order_info, JSONObject coupon_info, boolean is_save, String couponIds) {
        if (order_info == null || order_info.isEmpty()) {
            log.error("order data can not be null");
            throw new CommonException("订单数据有误");
        }
        /**
         * 获取原有优惠券数组
         */
        JSONArray org_coupon_id_array = order_info.getJSONArray("coupon_id_array");
        /**
         * 本次使用优惠券
         */
        boolean is_use_coupon = coupon_info != null && !coupon_info.isEmpty();
        /**
         * 之前使用过优惠券
         */
        boolean is_already_use_coupon = org_coupon_id_array != null && !org_coupon_id_array.isEmpty();

        // With no new coupon and no stored coupon list there is nothing to apply or release, so
        // the order is returned untouched and nothing is saved.
        if (!is_use_coupon && (!is_already_use_coupon)) {
            log.error("coupon data can not be null");
            return order_info;
        }
        /**
         * 可使用优惠券的商品id
         */
        JSONArray coupon_product_array = null;
        /**
         * 订单商品
         */
        JSONArray order_product_array = order_info.getJSONArray("productList");
        if (order_product_array == null || order_product_array.isEmpty()) {
            log.error("order product can not be null");
            throw new CommonException("订单商品不能为空");
        }
        int product_length = 0;
        /**
         * 可以使用优惠券的总金额
         */
        double can_discount_product_amount = 0d;
        /**
         * 订单商品
         */
        JSONObject order_product_info = null;
        /**
         * 订单商品总金额
         */
        double order_amount = 0d;
        /**
         * 订单运费金额
         */
        double order_freight = NumberUtil.round(order_info.getDoubleValue("order_freight"));
        /**
         * 可使用优惠券的订单商品
         */
        JSONArray can_discount_order_product_array = null;
        /**
         * 可用优惠券的商品是否包含
         */
        String is_exclude = "";

        /**
         * 订单商品价格
         */
        double order_product_price = 0d;
        double order_product_amount = 0d;
        int order_product_count = 0;

        // product_array lists product ids, and is_exclude_product decides whether they are the
        // products the coupon covers ("N" or blank) or the ones it excludes ("Y").
        if (is_use_coupon) {
            coupon_product_array = coupon_info.getJSONArray("product_array");
            is_exclude = coupon_info.getString("is_exclude_product");
        }
        //订单中哪些是参与了优惠的商品（部分优惠券使用）
        can_discount_order_product_array = new JSONArray();
        product_length = order_product_array.size();
        // Each line's rounded product_amount is added to order_amount and treated as that line's
        // total.
        for (int i = 0; i < product_length; i++) {
            order_product_info = order_product_array.getJSONObject(i);
            if (order_product_info == null || order_product_info.isEmpty()) {
                log.error("order product index:" + i + " data is null");
                throw new CommonException("订单商品数据有误");
            }
            /**
             * 购买数量
             */
            order_product_count = order_product_info.getIntValue("product_num");
            /**
             * 单品金额
             */
            order_product_price = NumberUtil.round(order_product_info.getDoubleValue("product_amount"));
            /**
             * 商品总金额
             */
            order_product_amount = NumberUtil.round(order_product_price);
            /**
             * 订单总金额累加
             */
            order_amount = NumberUtil.round(order_amount + order_product_amount);

            // With no product restriction every line is covered, and the covered total is taken
            // from order_amount after the loop instead of being summed here.
            if (coupon_product_array == null || coupon_product_array.isEmpty()) {
                can_discount_order_product_array.add(order_product_info);
                continue;
            }

            // Include mode: contains compares the string product_id to the array elements with
            // equals, so ids must be stored as strings to match.
            if (StringUtils.isNull(is_exclude) || is_exclude.equals("N")) {
                if (coupon_product_array.contains(order_product_info.getString("product_id"))) {
                    can_discount_order_product_array.add(order_product_info);
                    /**
                     * 可使用优惠券的商品总金额累加
                     */
                    can_discount_product_amount = NumberUtil.round(can_discount_product_amount + order_product_amount);
                }
                continue;
            }
            // Exclude mode covers only lines whose id is not listed; any other is_exclude value
            // covers no lines, which leaves the covered total at zero.
            if (is_exclude.equals("Y") && !coupon_product_array.contains(order_product_info.getString("product_id"))) {
                can_discount_order_product_array.add(order_product_info);
                /**
                 * 可使用优惠券的商品总金额累加
                 */
                can_discount_product_amount = NumberUtil.round(can_discount_product_amount + order_product_amount);
            }
        }
        // Also reached when only old coupons are being released, so every line counts as covered
        // and the discount stays zero.
        if (coupon_product_array == null || coupon_product_array.isEmpty()) {
            can_discount_product_amount = order_amount;
        }
        double discount_amount = 0;
        if (is_use_coupon) {
            /**
             * 1-满减券，满减优惠券（如满400减35）
             * 2-折扣券，折扣优惠券（75折，85折）
             */
            String discount_type = coupon_info.getString("coupon_type");
            /**
             * 满减金额，折扣
             */
            double coupon_value = NumberUtil.round(coupon_info.getDoubleValue("coupon_value"));
            //校验金额范围
            if (coupon_value <= 0) {
                log.error("coupon value mast in 0-1");
                throw new CommonException("优惠券金额有误");
            }
            // Type "1" is a fixed amount capped at the covered total: a covered total of 500 with
            // a value of 35 gives 35, and a covered total of 20 gives 20.
            if ("1".equals(discount_type)) {
                discount_amount = Math.min(can_discount_product_amount, coupon_value);
            } else {
                // Any other type is a rate in (0,1) that the customer pays: 0.85 becomes 0.15, so
                // a covered total of 500 yields a discount of 75.
                if (coupon_value >= 1) {
                    log.error("coupon value mast in 0-1");
                    throw new CommonException("优惠券折扣有误");
                }
                coupon_value = NumberUtil.round(1 - coupon_value);
                discount_amount = NumberUtil.round(can_discount_product_amount * coupon_value);
            }
        }
        // Keeps the discount within the covered total for either coupon type.
        if (discount_amount > can_discount_product_amount) {
            discount_amount = can_discount_product_amount;
        }
        /**
         * 计算实际支付金额
         */
        double order_pay_amount = NumberUtil.round(order_amount - discount_amount);
        // Freight is added after the discount, so the discount never reduces the freight.
        if (order_freight!=0){
            order_pay_amount=NumberUtil.round(order_pay_amount + order_freight);
        }
        /**
         * 保存订单商品优惠金额
         */
        order_info.put("discount_amount", NumberUtil.round(order_info.getDoubleValue("discount_amount") + discount_amount));
        /**
         * 实际需要支付的价格
         */
        order_info.put("order_amount_pay", order_pay_amount);

        // The stored coupon list is replaced, not merged: it stays empty when no new coupon is
        // applied, and that later lets every old coupon be released.
        JSONArray coupon_id_array = new JSONArray();
        order_info.put("coupon_id_array", coupon_id_array);
        String coupon_id = null;
        if (is_use_coupon) {
            // couponIds must be non-null whenever coupon_info is non-empty, because it is split on
            // commas without a check; each piece becomes one coupon id.
            String[] strings = couponIds.split(",");
            for (int i = 0; i < strings.length; i++) {
                coupon_id_array.add(strings[i]);
            }
        }

        List<DBObject> update_list = new ArrayList<>();
        BasicDBObject update_query = null;
        BasicDBObject update_item = null;
        /**
         * 保存到mongo数据
         */
        BasicDBObject batch_update_data = new BasicDBObject();
        // Order-level statement in the MongoDB update-command form: q selects the order by its id
        // (which must parse as an ObjectId), u sets the totals, and multi false limits it to one
        // document. The discount_amount saved here is this call's discount alone, while order_info
        // adds it to the earlier value.
        if (is_save) {
            update_query = new BasicDBObject();
            update_query.put("_id", new ObjectId(order_info.getString("id")));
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
        log.info("111111111");
        /**
         * 使用优惠券支付金额
         */
        double use_pay_amount = NumberUtil.round(can_discount_product_amount - discount_amount);
        /**
         * 订单优惠券商品数
         */
        product_length = can_discount_order_product_array.size();
        log.info("111" + can_discount_order_product_array);
        double sum_use_pay_amount = 0d, temp_product_amount = 0d;
        // Example: covered lines of 300 and 200 with a 75 discount give a use_pay_amount of 425;
        // the first line gets 300*425/500 = 255, and the last gets 425-255 = 170.
        for (int i = 0; i < product_length; i++) {
            order_product_info = can_discount_order_product_array.getJSONObject(i);
            // The last line takes the remainder, not its own share, so the rounded parts always
            // add up exactly to use_pay_amount.
            if (i == product_length - 1) {
                // 最后一个商品使用总额减去已使用部分
                temp_product_amount = use_pay_amount - sum_use_pay_amount;
            } else {
                // 按价格所占百分比算优惠之后的价格
                order_product_amount = NumberUtil.round(order_product_info.getDoubleValue("product_amount"));
                temp_product_amount = order_product_amount * use_pay_amount / can_discount_product_amount;
                // 注意round的使用，因为使用round之后可能大于余数
                temp_product_amount = NumberUtil.round(temp_product_amount);
                sum_use_pay_amount = NumberUtil.round(sum_use_pay_amount + temp_product_amount);
            }
            order_product_info.put("product_amount", temp_product_amount);
            if (is_save) {
                // Positional update: the query matches the order and a productList element with
                // this product_id, and productList.$ sets product_amount on the first matching
                // element.
                update_query = new BasicDBObject();
                update_query.put("productList.product_id", order_product_info.getString("product_id"));
                update_query.put("_id", new ObjectId(order_info.getString("id")));
                update_item = new BasicDBObject();
                update_item.put("productList.$.product_amount", temp_product_amount);
                batch_update_data = new BasicDBObject();
                batch_update_data.put("q", update_query);
                batch_update_data.put("u", new BasicDBObject("$set", update_item));
                batch_update_data.put("upsert", true);
                batch_update_data.put("multi", false);
                update_list.add(batch_update_data);
            }
            log.info("111" + order_product_info);
        }
        for (int i = 0; i < order_product_array.size(); i++) {
            JSONObject object = order_product_array.getJSONObject(i);
            String product_id = object.getString("product_id");
            for (int j = 0; j < can_discount_order_product_array.size(); j++) {
                if (product_id.equals(can_discount_order_product_array.getJSONObject(j).getString("product_id"))) {
                    object = can_discount_order_product_array.getJSONObject(j);
                }
            }
        }
        // Without saving, the caller gets the recomputed totals and per-line amounts written onto
        // the product objects read from productList, and no database call is made.
        if (!is_save) {
            return order_info;
        }
        // With ordered false, MongoDB keeps applying the remaining statements if one fails. A
        // thrown exception is rethrown as a CommonException before any coupon is touched.
        DBObject command = new BasicDBObject();
        command.put("update", "def_order");
        command.put("updates", update_list);
        command.put("ordered", false);
        CommandResult commandResult = null;
        try {
            commandResult = mongo_template.getDb().command(command);
        } catch (Exception e) {
            log.error("save order:" + JSON.toJSONString(batch_update_data) + " error:" + e.getLocalizedMessage(), e);
            throw new CommonException("保存订单失败");
        }
        // The statement list is reused for the coupon status updates.
        update_list.clear();
        // Each coupon in the new list is set to status "1"; an id that is not a valid ObjectId
        // makes the constructor throw, and that coupon is logged and skipped.
        if (is_use_coupon) {
            for (int i = 0; i < coupon_id_array.size(); i++) {
                coupon_id = coupon_id_array.getString(i);
                update_query = new BasicDBObject();
                try {
                    update_query.put("_id", new ObjectId(coupon_id));
                    update_item = new BasicDBObject("status", "1");
                    batch_update_data = new BasicDBObject();
                    batch_update_data.put("q", update_query);
                    batch_update_data.put("u", new BasicDBObject("$set", update_item));
                    batch_update_data.put("upsert", false);
                    batch_update_data.put("multi", false);
                    update_list.add(batch_update_data);
                } catch (Exception e) {
                    log.error(" error:" + e.getLocalizedMessage(), e);
                }
            }
        }
        // Coupons attached before but absent from the new list are set back to status "0"; blank
        // or invalid ids are skipped.
        if (is_already_use_coupon) {
            int coupon_length = org_coupon_id_array.size();
            for (int i = 0; i < coupon_length; i++) {
                coupon_id = org_coupon_id_array.getString(i);
                if (StringUtils.isNull(coupon_id) || coupon_id_array.contains(coupon_id)) {
                    continue;
                }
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
                batch_update_data.put("upsert", false);
                batch_update_data.put("multi", false);
                update_list.add(batch_update_data);
            }
        }
        // The def_coupon command is sent only when at least one status change was built.
        if (update_list.size() > 0) {
            command = new BasicDBObject();
            command.put("update", "def_coupon");
            command.put("updates", update_list);
            command.put("ordered", false);
            commandResult = null;
            try {
                commandResult = mongo_template.getDb().command(command);
            } catch (Exception e) {
                log.error("save coupon:" + JSON.toJSONString(batch_update_data) + " error:" + e.getLocalizedMessage(), e);
                throw new CommonException("保存订单失败");
            }
        }
        return order_info;
    }
}
