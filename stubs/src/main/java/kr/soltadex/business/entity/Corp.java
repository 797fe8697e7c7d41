package kr.soltadex.business.entity;

import org.bson.types.ObjectId;
import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

/** Stand-in for the in-house library (not here): only what the coupon services call. */
@Data
@Document(collection = "def_corp")
public class Corp {
    private ObjectId _id;
    private String corp_code;
    private String corp_name;
}
