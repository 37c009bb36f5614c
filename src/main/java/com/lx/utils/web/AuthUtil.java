/*
 * Resolves the logged-in user for a request: the Authorization header value is looked up as a
 * Redis key whose value is the user's JSON session.
 */
package com.lx.utils.web;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lx.entity.UserInfo;
import com.lx.util.LX;
import com.lx.utils.OS;
import com.lx.utils.constant.DefaultBaseConstant;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * 登录认证:令牌(Authorization)对应Redis中的会话
 */
@Component
public class AuthUtil {

    @Autowired
    private StringRedisTemplate redisTemplate;

    @Autowired
    private ObjectMapper objectMapper;

    public UserInfo getUserInfo(HttpServletRequest request) throws Exception {
        String notAuth = OS.getProperty(DefaultBaseConstant.SERVER_NOTAUTH);
        // When the whole servlet path matches the configured regex, login is skipped and null is
        // returned, so callers must handle a null user.
        if (LX.isNotEmpty(notAuth) && request.getServletPath().matches(notAuth))
            return null;
        String token = request.getHeader(DefaultBaseConstant.AUTHORIZATION);
        // A missing or empty token, and a token with no session, each throw a RuntimeException
        // with the user-facing message.
        LX.exObj(token, "请先登录!");
        String session = redisTemplate.opsForValue().get(token);
        LX.exObj(session, "登录已失效,请重新登录!");
        return objectMapper.readValue(session, UserInfo.class);
    }

}
