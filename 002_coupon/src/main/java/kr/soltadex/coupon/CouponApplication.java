/*
 * Starts the coupon service as a Spring Boot application with service discovery, Feign clients and
 * component scanning over the shared root package, plus Redis, MongoDB and Swagger support from
 * the starter annotations. Once the context is up, run issues one MongoDB query for Corp
 * documents. main then hands the finished context to SpringUtils for static bean lookup.
 */
package kr.soltadex.coupon;

import kr.soltadex.business.entity.Corp;
import kr.soltadex.common.util.spring.SpringUtils;
import kr.soltadex.starter.util.mongodb.EnableMongodbClient;
import kr.soltadex.starter.util.redis.EnableRedisClient;
import kr.soltadex.starter.util.swagger.EnableSwaggerAutoConfig;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.netflix.eureka.EnableEurekaClient;
import org.springframework.cloud.netflix.feign.EnableFeignClients;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;

@EnableEurekaClient
@SpringBootApplication
@EnableRedisClient
@EnableMongodbClient
@EnableSwaggerAutoConfig
@EnableFeignClients(basePackages = "kr.soltadex")
@ComponentScan(basePackages = "kr.soltadex")
public class CouponApplication implements CommandLineRunner {
    private static final Logger log = LogManager.getLogger(CouponApplication.class);
    @Autowired
    MongoTemplate mongoTemplate;

    @Override
    public void run(String... args) {
        // When injection left the field null, the template is looked up by bean name through
        // SpringUtils instead.
        if (mongoTemplate == null) {
            mongoTemplate = (MongoTemplate) SpringUtils.getBean("mongoTemplate");
        }
        // The query result is discarded, and any exception here escapes run and makes
        // SpringApplication.run fail.
        mongoTemplate.find(new Query(), Corp.class);
    }

    public static void main(String[] args) {
        // Runners execute inside SpringApplication.run, so SpringUtils receives the context only
        // after run has returned.
        SpringUtils.setApplicationContext(SpringApplication.run(CouponApplication.class, args));
    }

}
