/*
 * Map that parsed JSON objects land in; getStr yields null for missing or null values, otherwise
 * the value's toString.
 */
package com.lx.entity;

import java.util.HashMap;

/**
 * JSON 对象
 */
public class Var extends HashMap<String, Object> {

    public String getStr(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

}
