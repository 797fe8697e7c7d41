package kr.soltadex.business.entity;

import org.bson.types.ObjectId;
import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

/** Stand-in for the in-house library (not here): only what the coupon services call. */
@Data
@Document(collection = "def_vip")
public class Vip {
    private ObjectId _id;
    private String vip_id;
    private String vip_phone;
    private String vip_name;
    private String corp_code;
}
