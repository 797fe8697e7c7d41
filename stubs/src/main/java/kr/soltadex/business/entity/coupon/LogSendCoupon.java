package kr.soltadex.business.entity.coupon;

import com.alibaba.fastjson.JSONArray;
import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

/** Stand-in for the in-house library (not here): only what the coupon services call. */
@Data
@Document(collection = "log_sendcoupon")
public class LogSendCoupon {
    private Object _id;
    private JSONArray send_array;
    private String status;
    private int error_count;
    private int succcess_count;
    private String creator_id;
    private String created_date;
    private String modifier_id;
    private String modified_date;
}
