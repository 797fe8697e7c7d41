package kr.soltadex.starter.model;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import lombok.Data;
import lombok.experimental.Accessors;
import org.springframework.util.StreamUtils;

/** Stand-in for the in-house library (not here): only what the coupon services call. */
@Data
@Accessors(chain = true)
public class DataRequest {
    private String id;
    private String method;
    private String sign;
    private String source;
    private String timestamp;
    private String access_key;
    @JsonDeserialize(using = FastjsonData.class)
    private JSONObject data;

    /** Reads the raw body of a request into a DataRequest. */
    public static DataRequest getRequestPayload(HttpServletRequest request) {
        try {
            String body = StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8);
            return JSON.parseObject(body, DataRequest.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The body's data as fastjson objects all the way down, as the services read it. */
    public static class FastjsonData extends JsonDeserializer<JSONObject> {
        @Override
        public JSONObject deserialize(JsonParser parser, DeserializationContext context) throws IOException {
            return JSON.parseObject(parser.readValueAsTree().toString());
        }
    }
}
