/*
 * Starts the coupon service as a Spring Boot application and passes the resulting application
 * context to SpringUtils. The annotations turn on Eureka registration, Feign clients and component
 * scanning across the whole kr.soltadex package tree, along with Redis, MongoDB and Swagger
 * support.
 */
package kr.soltadex.coupon;

import kr.soltadex.common.util.spring.SpringUtils;
import kr.soltadex.starter.util.mongodb.EnableMongodbClient;
import kr.soltadex.starter.util.redis.EnableRedisClient;
import kr.soltadex.starter.util.swagger.EnableSwaggerAutoConfig;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.cloud.netflix.eureka.EnableEurekaClient;
import org.springframework.cloud.netflix.feign.EnableFeignClients;
import org.springframework.context.annotation.ComponentScan;

/**
 * 优惠券服务
 *
 */
@RefreshScope//当配置文件需要时刷新配置文件
@EnableEurekaClient//注册eureka客户端
@SpringBootApplication//标记为springboot应用程序
@EnableRedisClient//用于redis
@EnableMongodbClient
@EnableSwaggerAutoConfig//使用swagger接口测试
@EnableFeignClients(basePackages={"kr.soltadex"})//feign远程调用
@ComponentScan(basePackages={"kr.soltadex"})//自动扫描 basePackage 下所有以@Component 标注的 类
public class CouponApplication {
    /**
     * 程序启动入口
     * @param args
     */
    public static void main(String[] args) {
        // SpringUtils gets the context only after run returns, which means after startup has
        // finished.
        SpringUtils.setApplicationContext(SpringApplication.run(CouponApplication.class, args));					//启动springboot应用程序
    }
}
