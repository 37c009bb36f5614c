/*
 * Logged-in user identity, filled by deserializing the JSON session that AuthUtil reads from
 * Redis.
 */
package com.lx.entity;

import lombok.Data;

/**
 * 登录用户信息
 */
@Data
public class UserInfo {

    private String userId;

    private String userName;

}
