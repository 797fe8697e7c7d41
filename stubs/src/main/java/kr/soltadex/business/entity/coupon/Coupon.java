package kr.soltadex.business.entity.coupon;

import com.alibaba.fastjson.JSON;
import org.bson.types.ObjectId;
import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

/** Stand-in for the in-house library (not here): only what the coupon services call. */
@Data
@Document(collection = "def_coupon")
public class Coupon {
    private ObjectId _id;
    private String vip_id;
    private String phone;
    private String coupon_type_id;
    private String begin_date;
    private String end_date;
    /** "0" free, "1" used by an order, "2" used. */
    private String status = "0";
    private String is_active;
    private String corp_code;
    private String team_id;
    private String living_id;
    private String order_id;
    private String order_no;
    private String channel_code;
    private String activity_id;
    private String remarks;
    private String log_send_coupon_id;
    private String use_datetime;
    private String creator_id;
    private String created_date;
    private String modifier_id;
    private String modified_date;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
