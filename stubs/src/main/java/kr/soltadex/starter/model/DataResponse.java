package kr.soltadex.starter.model;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;
import lombok.experimental.Accessors;

/** Stand-in for the in-house library (not here): only what the coupon services call. */
@Data
@Accessors(chain = true)
public class DataResponse {
    private Status status;
    private String code;
    private String msg;
    private JSONObject data;
}
