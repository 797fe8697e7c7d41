package kr.soltadex.starter.util.mongodb;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the in-house library (not here): Spring Boot's own Mongo auto-configuration
 * makes the "mongoTemplate" bean from spring.data.mongodb.*, so this only marks the application.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface EnableMongodbClient {
}
