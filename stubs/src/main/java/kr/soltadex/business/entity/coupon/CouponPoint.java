package kr.soltadex.business.entity.coupon;

import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

/** Stand-in for the in-house library (not here): only what the coupon services call. */
@Data
@Document(collection = "def_coupon_point")
public class CouponPoint {
    private String id;
    private String name;
    private String coupon_type_id;
    private String point;
    private String begin_date;
    private String end_date;
    private String corp_code;
    private String is_active;
    private String creator_id;
    private String created_date;
    private String modifier_id;
    private String modified_date;
}
