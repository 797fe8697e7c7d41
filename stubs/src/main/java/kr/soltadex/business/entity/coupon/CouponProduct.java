package kr.soltadex.business.entity.coupon;

import org.bson.types.ObjectId;
import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

/** Stand-in for the in-house library (not here): only what the coupon services call. */
@Data
@Document(collection = "def_coupon_product")
public class CouponProduct {
    private ObjectId _id;
    private String table_id;
    private String product_id;
}
