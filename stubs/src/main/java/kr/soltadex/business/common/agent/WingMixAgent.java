package kr.soltadex.business.common.agent;

import com.mongodb.BasicDBObject;
import kr.soltadex.starter.model.DataRequest;
import kr.soltadex.starter.model.DataResponse;
import kr.soltadex.starter.model.Status;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the offline (WingMix) service behind the in-house library's WingMixAgent (not here).
 * "/coupon/syncCouponSend" records the synced coupon in sync_coupon_send and answers SUCCESS.
 */
@Component
public class WingMixAgent {
    @Autowired
    MongoTemplate mongoTemplate;

    public DataResponse callRest(DataRequest request, String path) {
        if (!"/coupon/syncCouponSend".equals(path)) {
            throw new IllegalArgumentException("no such path: " + path);
        }
        mongoTemplate.getCollection("sync_coupon_send").insert(new BasicDBObject(request.getData()));
        return new DataResponse().setStatus(Status.SUCCESS).setCode("0");
    }
}
