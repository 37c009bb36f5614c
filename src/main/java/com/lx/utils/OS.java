/*
 * Spring component whose instance stores the application context in a static field when Spring
 * calls setApplicationContext, letting static code reach beans, properties and active profiles.
 * The static accessors fail until that field is set. It also keeps per-thread request data: a
 * trace id in the logging MDC and a firm id in a ThreadLocal.
 */
package com.lx.utils;

import java.util.Arrays;
import java.util.UUID;

import org.slf4j.MDC;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 持有Spring上下文,取bean、配置和当前线程信息
 */
@Component
public class OS implements ApplicationContextAware {

    private static final String REQUEST_ID = "requestId";

    private static final ThreadLocal<String> FIRM_ID = new ThreadLocal<>();

    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static <T> T getBean(Class<T> clazz) {
        return context.getBean(clazz);
    }

    public static Object getBean(String beanName) {
        return context.getBean(beanName);
    }

    public static String getProperty(String key) {
        return context.getEnvironment().getProperty(key);
    }

    public static String getProperty(String key, String defaultValue) {
        return context.getEnvironment().getProperty(key, defaultValue);
    }

    public static boolean isDev() {
        // True only when "dev" is among the explicitly active profiles; the default profile does
        // not count.
        return Arrays.asList(context.getEnvironment().getActiveProfiles()).contains("dev");
    }

    public static void setLogTraceId() {
        // A random UUID without its dashes: 32 lowercase hex characters.
        MDC.put(REQUEST_ID, UUID.randomUUID().toString().replace("-", ""));
    }

    public static String getLogTraceId() {
        return MDC.get(REQUEST_ID);
    }

    public static void setFirmId(String firmId) {
        FIRM_ID.set(firmId);
    }

    public static void remove() {
        FIRM_ID.remove();
    }

}
