/*
 * Response envelope pairing a numeric status code and message with an optional typed payload.
 */
package com.lx.entity;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 接口返回结果
 */
@Data
@NoArgsConstructor
public class Result<T> {

    private int code;

    private String msg;

    private T data;

    public Result(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    /**
     * Always sets code 20000; ok() passes null data.
     */
    public static <T> Result<T> ok(T data) {
        Result<T> result = new Result<>(20000, "成功");
        result.setData(data);
        return result;
    }

    public static <T> Result<T> ok() {
        return ok(null);
    }

}
