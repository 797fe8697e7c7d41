/*
 * Wraps Redis for the services: existence checks, deletes and strings go through a
 * StringRedisTemplate, and objects through a second template with string keys and JDK-serialized
 * values, both on one connection factory.
 */
package kr.soltadex.starter.util.redis;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

/**
 * Stand-in for the in-house library (not here): only what the coupon services call.
 * Strings are kept as they are; objects are kept with JDK serialization, so a JSONObject comes back a JSONObject.
 */
public class RedisClient {
    private final StringRedisTemplate strings;
    private final RedisTemplate<String, Object> objects = new RedisTemplate<>();
    private final ValueOps valueOps = new ValueOps();

    @Autowired
    public RedisClient(RedisConnectionFactory factory) {
        strings = new StringRedisTemplate(factory);
        objects.setConnectionFactory(factory);
        objects.setKeySerializer(new StringRedisSerializer());
        objects.setValueSerializer(new JdkSerializationRedisSerializer());
        objects.afterPropertiesSet();
    }

    public boolean exists(String key) {
        return strings.hasKey(key);
    }

    public void remove(String key) {
        strings.delete(key);
    }

    public ValueOps getValueOps() {
        return valueOps;
    }

    public class ValueOps {
        public void setValueString(String key, String value) {
            strings.opsForValue().set(key, value);
        }

        public String getValueString(String key) {
            return strings.opsForValue().get(key);
        }

        public void setValueStringWithExpire(String key, String value, long seconds) {
            strings.opsForValue().set(key, value, seconds, TimeUnit.SECONDS);
        }

        public void setValueObjectWithExpire(String key, Object value, long seconds) {
            objects.opsForValue().set(key, value, seconds, TimeUnit.SECONDS);
        }

        public Object getValueObject(String key) {
            return objects.opsForValue().get(key);
        }

        public void remove(String key) {
            strings.delete(key);
        }
    }
}
