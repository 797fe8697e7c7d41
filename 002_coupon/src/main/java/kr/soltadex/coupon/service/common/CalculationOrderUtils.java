/*
 * Applies one coupon to an order held as a JSON object. It splits the order's products into those
 * the coupon covers and those it does not, works out the discount and the amount to pay, and
 * spreads the remaining payable amount over the covered products. The order object is changed in
 * place and returned. When saving is requested, it sends one unordered batch update for the order
 * document. Only after that succeeds does it send a second batch that marks this call's coupons as
 * used and sets earlier coupons that are no longer listed back to unused.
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

/**
 * @Title: 优惠券计算
 * @描 述 : 根据优惠券计算订单优惠金额与支付金额，并可保存订单与优惠券状态
 */
@Component
public final class CalculationOrderUtils {
	private static final Logger log = LogManager.getLogger(CalculationOrderUtils.class);
	/**
	 * Injected Mongo access, used only when saving, to run raw update commands through the
	 * database handle.
	 */
	@Autowired
	MongoTemplate mongo_template;
	
	/**
	 * @Title: calculationOrder
	 * @param order_info
	 *            订单信息
	 * @param coupon_info
	 *            优惠券信息
	 * @param is_save
	 *            是否存储
	 * @param couponIds
	 *            本次使用的优惠券id，逗号分隔
	 ***/
	public JSONObject calculationOrder(JSONObject order_info, JSONObject coupon_info, boolean is_save, String couponIds) {
		// A null or empty order is rejected. An order with neither a coupon in this call nor
		// previously used coupons is returned unchanged, and nothing is saved.
		if (order_info == null || order_info.isEmpty()) {
			log.error("order data can not be null");
			throw new CommonException("订单数据有误");
		}
		// 获取以经使用优惠券
		JSONArray org_coupon_id_array = order_info.getJSONArray("coupon_id_array");
		// 本次使用优惠券
		boolean is_use_coupon = coupon_info != null && !coupon_info.isEmpty();
		// 是否使用过优惠券
		boolean is_already_use_coupon = org_coupon_id_array != null && !org_coupon_id_array.isEmpty();
		// Previously used coupons alone are enough to continue. The discount then stays zero and,
		// when saving, those coupons are set back to unused.
		if (!is_use_coupon && !is_already_use_coupon) {
			log.error("coupon data can not be null");
			return order_info;
		}
		// 卷商品数组
		JSONArray coupon_product_array = null;
		// 订单购买商品数据
		JSONArray order_product_array = order_info.getJSONArray("productList");
		/**
		 * 判断一下 非空
		 */
		if (order_product_array == null || order_product_array.isEmpty()) {
			log.error("order product can not be null");
			throw new CommonException("订单商品不能为空");
		}
		// 循环商品长度
		int product_length = 0;
		// 优惠券订单使用金额（可优惠）
		double can_discount_product_amount = 0;
		// 订单产品信息
		JSONObject order_product_info = null;
		// 订单购买金额
		/** 订单总价格 */
		double order_amount = 0;
		// 订单运费金额
		double order_freight = NumberUtil.round(order_info.getDoubleValue("order_freight"));
		// 折扣商品
		JSONArray can_discount_order_product_array = null;
		// 非折扣商品
		JSONArray can_not_discount_order_product_array = new JSONArray();
		// 排除商品
		String is_exclude = "";
		// 订单产品单价
		double order_product_price = 0D;
		// 订单购买产品总价格
		double order_product_amount = 0D;
		// 订单购买数量
		int order_product_count = 0;
		// With no coupon in this call, the product list and exclude flag stay empty, so every
		// product counts as covered.
		if (is_use_coupon) {
			// 获取优惠券商品数据
			coupon_product_array = coupon_info.getJSONArray("product_array");
			/// 获取优惠商品是否排除
			is_exclude = coupon_info.getString("is_exclude_product");
		}
		can_discount_order_product_array = new JSONArray();
		product_length = order_product_array.size();
		for (int i = 0; i < product_length; i++) {
			order_product_info = order_product_array.getJSONObject(i);
			if (order_product_info == null || order_product_info.isEmpty()) {
				log.error("order product index:" + i + " data is null");
				throw new CommonException("订单商品数据有误");
			}
			//商品下单购买数量
			order_product_count = order_product_info.getIntValue("product_num");
//			商品实际支付金额
			order_product_price = NumberUtil.round(order_product_info.getDoubleValue("productsDiscountAmount"));
			order_product_amount = NumberUtil.round(order_product_price);
			//商品原金额总和
			order_amount = NumberUtil.round(order_amount + order_product_amount);
			// 没有指定商品则符合条件
			if (coupon_product_array == null || coupon_product_array.isEmpty()) {
				can_discount_order_product_array.add(order_product_info);
				continue;
			}
			// 为空 不排除商品，
			if (StringUtils.isNull(is_exclude) || is_exclude.equals("N")) {
				// 如果指定了商品需要判断
				if (coupon_product_array.contains(order_product_info.getString("product_id"))) {
					can_discount_order_product_array.add(order_product_info);
//					可优惠的商品累计相加
					can_discount_product_amount = NumberUtil.round(can_discount_product_amount + order_product_amount);
				} else {
					can_not_discount_order_product_array.add(order_product_info);
				}
			} else if (is_exclude.equals("Y")) {
				// 排除商品：不在指定商品中的才可优惠
				if (!coupon_product_array.contains(order_product_info.getString("product_id"))) {
					can_discount_order_product_array.add(order_product_info);
//					可优惠的金额累计相加
					can_discount_product_amount = NumberUtil.round(can_discount_product_amount + order_product_amount);
				} else {
					can_not_discount_order_product_array.add(order_product_info);
				}
			}
		}
//		如果优惠券是没有限制商品的，可优惠金额为订单原金额
		if (coupon_product_array == null || coupon_product_array.isEmpty()) {
			can_discount_product_amount = order_amount;
		}
//		优惠金额
		double discount_amount = 0;
		if (is_use_coupon) {
			// 判断优惠券优惠类型
			String discount_type = coupon_info.getString("coupon_type");
			double coupon_value = NumberUtil.round(coupon_info.getDoubleValue("coupon_value"));
			if (coupon_value <= 0) {
				log.error("coupon value mast in 0-1");
				throw new CommonException("优惠券金额有误");
			}
			// Type "1" is a fixed amount capped at the covered amount. Any other type is a rate in
			// (0,1) giving the share still paid: 0.8 on 100 covered becomes 1-0.8=0.2, a discount
			// of 20.
			if ("1".equals(discount_type)) {
				discount_amount = Math.min(can_discount_product_amount, coupon_value);
			} else {
				if (coupon_value >= 1) {
					log.error("coupon value mast in 0-1");
					throw new CommonException("优惠券折扣有误");
				}
				coupon_value = NumberUtil.round(1 - coupon_value);
//				计算优惠金额
				discount_amount = NumberUtil.round(can_discount_product_amount * coupon_value);
			}
		}
		// 优惠金额大于优惠商品金额重置
		if (discount_amount > can_discount_product_amount) {
			discount_amount = can_discount_product_amount;
		}
		//订单实际支付金额
		double order_pay_amount = NumberUtil.round(order_amount - discount_amount);
//		运费不等于0则要计算运费
		if(order_freight != 0){
			order_pay_amount = NumberUtil.round(order_pay_amount+order_freight);
		}
		// 设置优惠金额
		order_info.put("discount_amount",
				NumberUtil.round(order_info.getDoubleValue("discount_amount") + discount_amount));
		// 设置优惠后订单余额
		order_info.put("order_amount_pay", order_pay_amount);
		// This new array replaces the order's old coupon list. It holds the ids from couponIds
		// when a coupon is used and stays empty otherwise, which is how earlier coupons get
		// released below.
		JSONArray coupon_id_array = new JSONArray();
		order_info.put("coupon_id_array", coupon_id_array);
		String coupon_id = null;
		if (is_use_coupon) {
			String [] strings = couponIds.split(",");
			for (int i = 0; i < strings.length; i++) {
				coupon_id_array.add(strings[i]);
			}
		}
		// 订单存储数据
		List<DBObject> update_list = new ArrayList<DBObject>();
		// 更新数据条件
		BasicDBObject update_query = null; // 更新数据条件
		BasicDBObject update_item = null; // 更新数据
		BasicDBObject batch_update_data = new BasicDBObject();
		// The first batch entry sets the totals and coupon list on the order document whose _id
		// comes from the order's id field.
		if (is_save) {
			update_query = new BasicDBObject(); // 更新数据条件
			update_query.put("_id", new ObjectId(order_info.getString("id")));
			update_item = new BasicDBObject(); // 更新数据
			update_item.put("order_amount", order_amount);
			update_item.put("order_amount_pay", order_pay_amount);
			update_item.put("discount_amount", discount_amount);
			update_item.put("coupon_id_array", coupon_id_array);
			batch_update_data = new BasicDBObject();
			batch_update_data.put("q", update_query);
			batch_update_data.put("u", new BasicDBObject("$set", update_item));
			batch_update_data.put("upsert", true);// 不存在时插入
			batch_update_data.put("multi", false);// 只更新一条
			update_list.add(batch_update_data);
		}
		log.info("111111111");
		// 实际使用金额
		double use_pay_amount = NumberUtil.round(can_discount_product_amount - discount_amount);
		// 重新设置商品金额
		product_length = can_discount_order_product_array.size();
		log.info(can_discount_order_product_array);
		// 累计金额
		double sum_use_pay_amount = 0D;
		// 临时产品金额
		double temp_product_amount = 0D;
		JSONArray array = new JSONArray();
		// Splits use_pay_amount over the covered products in proportion to their
		// productsDiscountAmount, rounding each share. The last product takes what is left so the
		// shares add up exactly. With products of 60 and 40, 100 covered and a discount of 20,
		// use_pay_amount is 80: the first gets 60*80/100=48 and the last gets 80-48=32.
		for (int i = 0; i < product_length; i++) {
			order_product_info = can_discount_order_product_array.getJSONObject(i);
			if (i == product_length - 1) {
				// 防止计算过程精度丢失
				temp_product_amount = use_pay_amount - sum_use_pay_amount;
			} else {
				//商品原购买总金额
				order_product_amount = NumberUtil.round(order_product_info.getDoubleValue("productsDiscountAmount"));
				//商品原购买金额/原购买总金额*支付金额
				temp_product_amount = order_product_amount * use_pay_amount / can_discount_product_amount;
				temp_product_amount = NumberUtil.round(temp_product_amount);
				sum_use_pay_amount = NumberUtil.round(sum_use_pay_amount + temp_product_amount);
			}
			// Both fields are overwritten with the share, so the product's earlier
			// productsDiscountAmount is gone from the object after this call.
			order_product_info.put("product_amount", temp_product_amount);
			order_product_info.put("productsDiscountAmount", temp_product_amount);
			// Each covered product gets its own update, matched by order id and product_id. The
			// positional $ operator sets product_amount on the first matching list entry.
			if (is_save) {
				update_query = new BasicDBObject(); // 更新数据条件
				update_query.put("productList.product_id", order_product_info.getString("product_id"));
				update_query.put("_id", new ObjectId(order_info.getString("id")));
				update_item = new BasicDBObject(); // 更新数据
				update_item.put("productList.$.product_amount", temp_product_amount);
				batch_update_data = new BasicDBObject();
				batch_update_data.put("q", update_query);
				batch_update_data.put("u", new BasicDBObject("$set", update_item));
				batch_update_data.put("upsert", true);// 不存在时插入
				batch_update_data.put("multi", false);// 只更新一条
				update_list.add(batch_update_data);
			}
			log.info(order_product_info);
			array.add(order_product_info);
		}
		// The rebuilt product list holds the covered products first, then the uncovered ones
		// unchanged.
		array.addAll(can_not_discount_order_product_array);
		order_info.put("productList", array);
		for (int i = 0; i < order_product_array.size(); i++) {
			JSONObject object = order_product_array.getJSONObject(i);
			String product_id = object.getString("product_id");
			for (int j = 0; j < can_discount_order_product_array.size(); j++) {
				if (product_id.equals(can_discount_order_product_array.getJSONObject(j).getString("product_id"))) {
					object = can_discount_order_product_array.getJSONObject(j);
				}
			}
		}
		// Without saving, the changed order is returned here and the database is not touched.
		if (!is_save) {
			return order_info;
		}
		// All order updates go in one update command on def_order. With ordered false, the server
		// keeps applying the remaining updates after one fails.
		DBObject command = new BasicDBObject();
		command.put("update", "def_order");
		command.put("updates", update_list);
		command.put("ordered", false);

		CommandResult commandResult = null;
		try {
			// A failure is logged together with the last entry built and rethrown as
			// CommonException, so coupon statuses are left as they were.
			commandResult = mongo_template.getDb().command(command);
		} catch (Exception ex) {
			log.error("save order:" + JSON.toJSONString(batch_update_data) + " error:" + ex.getLocalizedMessage(), ex);
			throw new CommonException("保存订单失败");
		}
		// The same list is reused for coupon updates, so the order entries must be cleared first.
		update_list.clear();
		if (is_use_coupon) {
			for (int i = 0; i < coupon_id_array.size(); i++) {
			coupon_id = coupon_id_array.getString(i);
			update_query = new BasicDBObject();
			// An id that is not a valid ObjectId makes the constructor throw. That coupon's entry
			// is then never added, and the error is only logged.
			try {
				update_query.put("_id", new ObjectId(coupon_id));
				update_item = new BasicDBObject("status", "1");// 优惠券使用
				batch_update_data = new BasicDBObject();
				batch_update_data.put("q", update_query);
				batch_update_data.put("u", new BasicDBObject("$set", update_item));
				batch_update_data.put("upsert", true);// 不存在时插入
				batch_update_data.put("multi", false);// 只更新一条
				update_list.add(batch_update_data);
			} catch (Exception ex) {
				log.error(" error:" + ex.getLocalizedMessage(), ex);
			}
			}
		}
		// Earlier coupons that are blank or still in the new list are skipped. Each of the others
		// is set back to status 0.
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
				} catch (Exception ex) {
					log.error(" error:" + ex.getLocalizedMessage(), ex);
					continue;
				}
				update_item = new BasicDBObject("status", "0");// 优惠券恢复
				batch_update_data = new BasicDBObject();
				batch_update_data.put("q", update_query);
				batch_update_data.put("u", new BasicDBObject("$set", update_item));
				batch_update_data.put("upsert", true);// 不存在时插入
				batch_update_data.put("multi", false);// 只更新一条
				update_list.add(batch_update_data);
			}
		}
		// The coupon batch runs only when at least one entry was built. A failure here throws
		// after the order has already been saved.
		if (update_list.size() > 0) {
			command = new BasicDBObject();
			command.put("update", "def_coupon");
			command.put("updates", update_list);
			command.put("ordered", false);

			commandResult = null;
			try {
				commandResult = mongo_template.getDb().command(command);
			} catch (Exception ex) {
				log.error("save coupon:" + JSON.toJSONString(batch_update_data) + " error:"
						+ ex.getLocalizedMessage(), ex);
				throw new CommonException("保存订单失败");
			}
		}
		return order_info;
	}
}
