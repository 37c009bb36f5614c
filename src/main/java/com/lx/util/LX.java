/*
 * Static helpers used by the other classes and the tests. They cover emptiness checks across
 * strings, collections, maps and arrays, and JSON conversion through one shared Jackson mapper.
 * They also cover date formatting and exception shortcuts that turn a failed check into a
 * RuntimeException carrying a user-facing message. For request signing, createLinkString sorts
 * parameters into a query-like string and md5 hashes it; the tests pair these with the Base64 and
 * DES helpers to build signatures and keys.
 */
package com.lx.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lx.entity.Var;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.springframework.util.DigestUtils;

/**
 * 公共工具类
 */
public class LX {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Resolved once at class load; falls back to the loopback address when the local host name
     * cannot be resolved.
     */
    public static final String LOCALHOST_IP = localhostIp();

    private static String localhostIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return "127.0.0.1";
        }
    }

    public static boolean isEmpty(Object obj) {
        if (obj == null)
            return true;
        if (obj instanceof CharSequence)
            return ((CharSequence) obj).length() == 0;
        if (obj instanceof Collection)
            return ((Collection<?>) obj).isEmpty();
        if (obj instanceof Map)
            return ((Map<?, ?>) obj).isEmpty();
        // Any other non-array object, such as a number or boolean, counts as non-empty; a
        // zero-length array of any component type counts as empty.
        return obj.getClass().isArray() && Array.getLength(obj) == 0;
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

    /**
     * A new formatter per call, since SimpleDateFormat is not thread-safe; pattern "MM" gives the
     * two-digit current month.
     */
    public static String getDate(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    public static byte[] inputStreamToByteArray(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    public static String toJSONString(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (Exception e) {
            throw new RuntimeException("对象转JSON失败!", e);
        }
    }

    public static Var toMap(String json) {
        try {
            return MAPPER.readValue(json, Var.class);
        } catch (Exception e) {
            throw new RuntimeException("JSON格式错误!", e);
        }
    }

    /**
     * Throws with msg when obj is null or empty by the isEmpty rules, so an empty string or empty
     * list fails too.
     */
    public static void exObj(Object obj, String msg) {
        exMsg(isEmpty(obj), msg);
    }

    public static void exMsg(String msg) {
        throw new RuntimeException(msg);
    }

    public static void exMsg(boolean condition, String msg) {
        if (condition)
            exMsg(msg);
    }

    public static String md5(String str) {
        return DigestUtils.md5DigestAsHex(str.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 按key排序拼接成 key=value&key=value 形式,不含sign和空值
     */
    public static String createLinkString(Map<String, Object> map) {
        // TreeMap orders keys ascending, so {timestamp=5, nonce=n5, sign=x, a=""} gives
        // "nonce=n5&timestamp=5": sign and empty values are dropped.
        return new TreeMap<>(map).entrySet().stream()
                .filter(e -> !"sign".equals(e.getKey()) && isNotEmpty(e.getValue()))
                .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("&"));
    }

    public static byte[] base64Decode(String data) {
        return Base64.getDecoder().decode(data);
    }

    public static String desEncrypt(String data, String key) {
        try {
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes(StandardCharsets.UTF_8))));
            return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new RuntimeException("DES加密失败!", e);
        }
    }

}
