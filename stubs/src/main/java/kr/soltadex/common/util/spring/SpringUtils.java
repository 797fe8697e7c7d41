package kr.soltadex.common.util.spring;

import org.springframework.context.ApplicationContext;

/** Stand-in for the in-house library (not here): only what the coupon services call. */
public final class SpringUtils {
    private static ApplicationContext applicationContext;

    public static void setApplicationContext(ApplicationContext context) {
        applicationContext = context;
    }

    public static Object getBean(String name) {
        return applicationContext.getBean(name);
    }
}
