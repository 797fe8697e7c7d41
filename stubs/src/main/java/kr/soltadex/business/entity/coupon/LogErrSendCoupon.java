package kr.soltadex.business.entity.coupon;

import com.alibaba.fastjson.JSONObject;
import org.bson.types.ObjectId;
import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

/** Stand-in for the in-house library (not here): only what the coupon services call. */
@Data
@Document(collection = "log_err_sendcoupon")
public class LogErrSendCoupon {
    private ObjectId _id;
    private String log_sendcoupon_id;
    private String channel_code;
    private String activity_id;
    private String remarks;
    private String err_message;
    private JSONObject send_info;
    private String creator_id;
    private String created_date;
    private String modifier_id;
    private String modified_date;
}
