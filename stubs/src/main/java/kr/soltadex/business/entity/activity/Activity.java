package kr.soltadex.business.entity.activity;

import com.alibaba.fastjson.JSONArray;
import org.bson.types.ObjectId;
import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

/** Stand-in for the in-house library (not here): only what the coupon services call. */
@Data
@Document(collection = "def_activity")
public class Activity {
    private ObjectId _id;
    private String activity_type;
    private String activity_status;
    private String corp_code;
    private JSONArray coupon_type_array;
}
