package kr.soltadex.coupon;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import kr.soltadex.stubs.MongoStandIn;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Base of each service's tests: the whole service (its CouponApplication) on a MongoDB stand-in started here
 * and on Redis (the database that the part's build names); both are emptied before each test.
 */
@RunWith(SpringRunner.class)
@SpringBootTest
@AutoConfigureMockMvc
public abstract class ServiceTest {
    static {
        System.setProperty("spring.data.mongodb.port", String.valueOf(MongoStandIn.start("127.0.0.1", 0).getPort()));
    }

    @Autowired
    protected MockMvc mvc;
    @Autowired
    protected MongoTemplate mongoTemplate;
    @Autowired
    protected StringRedisTemplate redis;

    @Before
    public void emptyStores() {
        mongoTemplate.getDb().dropDatabase();
        RedisConnection connection = redis.getConnectionFactory().getConnection();
        connection.flushDb();
        connection.close();
    }

    /** POSTs {"data": data} to path, as a client does, and gives back the answer. */
    protected JSONObject call(String path, Object data) throws Exception {
        return call(path, data, new MockHttpSession());
    }

    protected JSONObject call(String path, Object data, MockHttpSession session) throws Exception {
        JSONObject body = new JSONObject();
        body.put("id", "test");
        body.put("data", data);
        String answer = mvc.perform(post(path).session(session).contentType(MediaType.APPLICATION_JSON_UTF8)
                .content(body.toJSONString())).andReturn().getResponse().getContentAsString();
        return JSON.parseObject(answer);
    }

    /** Stores a document given as JSON in a collection and gives back its _id. */
    protected Object store(String collection, String json) {
        BasicDBObject document = new BasicDBObject(JSON.parseObject(json));
        db(collection).insert(document);
        return document.get("_id");
    }

    protected DBCollection db(String collection) {
        return mongoTemplate.getCollection(collection);
    }
}
