package kr.soltadex.business.entity.coupon;

import com.alibaba.fastjson.JSONArray;
import org.bson.types.ObjectId;
import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

/** Stand-in for the in-house library (not here): only what the coupon services call. */
@Data
@Document(collection = "def_coupon_type")
public class CouponType {
    private ObjectId _id;
    private String coupon_type_id;
    private String name;
    private String coupon_type;
    private String coupon_value;
    private String min_amount;
    private String product_count;
    private String verify_way;
    private int verify_day;
    private String is_today;
    private String begin_date;
    private String end_date;
    private String pay_type;
    private String is_usemore;
    private String use_type;
    private String voucher_type;
    private String is_exclude_product;
    /** product_id of each product; empty when none is given. */
    private JSONArray product_array = new JSONArray();
    private JSONArray team_array;
    private JSONArray store_ids;
    private String corp_code;
    private String is_cross_sales;
    private String description;
    private String remark;
    private String remarks;
    /** "Y" until the type is deleted ("N"). */
    private String is_active = "Y";
    private String creator_id;
    private String created_date;
    private String modifier_id;
    private String modified_date;
}
