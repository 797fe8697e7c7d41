/*
 * Placing this annotation registers a Swagger 2 Docket covering every path of handlers under the
 * kr.soltadex package.
 */
package kr.soltadex.starter.util.swagger;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.swagger2.annotations.EnableSwagger2;

/** Stand-in for the in-house library (not here): only what the coupon services call. */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import(EnableSwaggerAutoConfig.SwaggerConfig.class)
public @interface EnableSwaggerAutoConfig {

    /** Swagger 2 documentation of the kr.soltadex controllers. */
    @Configuration
    @EnableSwagger2
    class SwaggerConfig {
        @Bean
        public Docket api() {
            return new Docket(DocumentationType.SWAGGER_2).select()
                    .apis(RequestHandlerSelectors.basePackage("kr.soltadex"))
                    .paths(PathSelectors.any()).build();
        }
    }
}
