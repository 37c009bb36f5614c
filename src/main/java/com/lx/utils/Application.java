/*
 * Spring Boot entry point that also registers the security filter as a bean built around the login
 * checker.
 */
package com.lx.utils;

import com.lx.utils.web.AuthUtil;
import com.lx.utils.web.SecurityFilter;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

@SpringBootApplication
public class Application {

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }

    /**
     * 注册安全过滤器,拦截所有请求
     */
    @Bean
    public SecurityFilter securityFilter(AuthUtil authUtil) {
        // Spring injects AuthUtil here and it is handed to the filter through its constructor.
        return new SecurityFilter(authUtil);
    }

}
