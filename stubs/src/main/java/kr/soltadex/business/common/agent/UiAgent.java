package kr.soltadex.business.common.agent;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import kr.soltadex.common.util.TimeUtils;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the mini-program and CRM services behind the in-house library's UiAgent (not here),
 * working on the service's own MongoDB:
 * coupons from def_coupon with their def_coupon_type, stored-value cards from def_money_card
 * {vip_id, card_no, left_amount}, tier discounts from def_vip {vip_id, tier_id} and def_vip_tier {tier_id, discount}.
 */
@Component
public class UiAgent {
    @Autowired
    MongoTemplate mongoTemplate;

    public JSONObject getData(JSONObject param, String path) {
        JSONObject result = new JSONObject();
        switch (path) {
            case "/mini/vip/getCouponList":
                result.put("message", couponList(param.getString("vip_id"), param.getString("use_type")));
                break;
            case "/mini/moneyCard/vipMoneyCards":
                JSONArray cards = new JSONArray();
                for (DBObject card : collection("def_money_card").find(new BasicDBObject("vip_id", param.getString("vip_id")))) {
                    JSONObject item = new JSONObject();
                    item.put("CARD_NO", card.get("card_no"));
                    item.put("LEFT_AMOUNT", card.get("left_amount"));
                    cards.add(item);
                }
                result.put("data", cards);
                break;
            case "/mini/moneyCard/moneyCardPay":
                int sign = "1".equals(param.getString("sign")) ? -1 : 1;
                JSONArray mcards = param.getJSONArray("mcards");
                for (int i = 0; i < mcards.size(); i++) {
                    JSONObject mcard = mcards.getJSONObject(i);
                    collection("def_money_card").update(new BasicDBObject("card_no", mcard.getString("card_no")),
                            new BasicDBObject("$inc", new BasicDBObject("left_amount", sign * mcard.getDoubleValue("use_amount"))));
                }
                break;
            case "/mini/getVipTierDiscount":
                String discount = "1";
                DBObject vip = collection("def_vip").findOne(new BasicDBObject("vip_id", param.getString("vip_id")));
                DBObject tier = vip == null ? null : collection("def_vip_tier").findOne(new BasicDBObject("tier_id", vip.get("tier_id")));
                if (tier != null && tier.get("discount") != null) {
                    discount = tier.get("discount").toString();
                }
                result.put("discount", discount);
                break;
            default:
                throw new IllegalArgumentException("no such path: " + path);
        }
        return result;
    }

    /** "/CRM/useCoupons": marks the given coupons (by coupon_no) used by order_no. */
    public DataResponse callRest(DataRequest request, String path) {
        if (!"/CRM/useCoupons".equals(path)) {
            throw new IllegalArgumentException("no such path: " + path);
        }
        JSONObject data = request.getData();
        JSONArray coupons = data.getJSONArray("coupons");
        List<ObjectId> ids = new ArrayList<>();
        for (int i = 0; i < coupons.size(); i++) {
            ids.add(new ObjectId(coupons.getJSONObject(i).getString("coupon_no")));
        }
        BasicDBObject used = new BasicDBObject("status", "2").append("order_no", data.getString("order_no"))
                .append("use_datetime", TimeUtils.getCurrentTimeInString());
        collection("def_coupon").update(new BasicDBObject("_id", new BasicDBObject("$in", ids)),
                new BasicDBObject("$set", used), false, true);
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0");
    }

    /** The member's free, active coupons valid today whose type is of use_type, each with its type's fields. */
    private JSONArray couponList(String vipId, String useType) {
        String today = TimeUtils.getCurrentTimeInString(TimeUtils.DATE_FORMAT_DATE);
        BasicDBObject query = new BasicDBObject("vip_id", vipId).append("status", "0").append("is_active", "Y")
                .append("begin_date", new BasicDBObject("$lte", today)).append("end_date", new BasicDBObject("$gte", today));
        JSONArray list = new JSONArray();
        for (DBObject coupon : collection("def_coupon").find(query)) {
            String typeId = (String) coupon.get("coupon_type_id");
            DBObject type = typeId == null || !ObjectId.isValid(typeId) ? null
                    : collection("def_coupon_type").findOne(new BasicDBObject("_id", new ObjectId(typeId)));
            if (type == null || !useType.equals(type.get("use_type"))) {
                continue;
            }
            JSONObject item = new JSONObject(type.toMap());
            item.remove("_id");
            item.put("coupon_id", coupon.get("_id").toString());
            item.put("coupon_no", coupon.get("_id").toString());
            item.put("begin_date", coupon.get("begin_date"));
            item.put("end_date", coupon.get("end_date"));
            list.add(item);
        }
        return list;
    }

    private DBCollection collection(String name) {
        return mongoTemplate.getCollection(name);
    }
}
