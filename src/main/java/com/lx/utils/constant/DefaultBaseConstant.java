/*
 * Shared string keys, configuration property names, default exempt URL patterns and flag values,
 * read by the security filter, the server log endpoint and the job scheduler; it holds no logic.
 */
package com.lx.utils.constant;

/**
 * utils 常量类
 *
 **/
public class DefaultBaseConstant {

    /**
     * common 权限请求串标识
     */
    public static final String REQAUTHSTRING = "REQAUTHSTRING";

    /**
     * 用户信息(userInfo)标识
     */
    public static final String USER_INFO = "USER_INFO";

    public static final String USER_ID = "USER_ID";

    /**
     * 权限认证信息标识
     */
    public static final String AUTH_INFO = "AuthInfo";

    /**
     * Request header name that SecurityFilter reads and hands to OS.setFirmId.
     */
    public static final String FIRM_ID = "firmId";

    public static final String VERSION = "version";
    
    public static final String CLIENT_TYPE = "clientType";
    
    public static final String CUSTOM_DB_INFO = "CUSTOM_DB_INFO";

    /**
     * 服务端进行加密认证
     * 默认 false
     */
    public static final String SERVEANR_ENCRYPTION_AUTHENTICATION = "serveanr.encryptionAuthentication";

    public static final String SERVER_NOTAUTH = "server.notAuth.url.pattern";

    /**
     * 服务端接口不验证签名不验证登录
     */
    public static final String SERVER_NOTAUTHANDENCRYPTION = "server.notAuthAndEncryption.url.pattern";

    /**
     * Used with String.matches, so it must match the whole servlet path: /error and
     * /api/webjars/a.js match, but /errors does not.
     */
    public static final String DEFAULT_SERVER_NOTAUTHANDENCRYPTION_URL = "^((.*/swagger-resources.*)|(.*/webjars/.*)|(.*/v2/.*)|(.*/doc.html.*)|(/error)|(.*/favicon.ico)|(.*/serverlog/.*))$";

    public static final String[] DEFAULT_SERVER_NOTAUTHANDENCRYPTION_URLS = new String[]{
            "/swagger-resources/**", "/webjars/**", "/v2/**", "/swagger-ui.html/**", "/doc.html/**", "/serverlog/**", "/error", "/favicon.ico"};

    public static final String SERVER_AT_SAME_TIME_LOGIN = "server.atSameTimeLogin";

    public static final String SERVER_TOKEN_TIMEOUT_MINUTES = "server.token.timeout.minutes";

    public static final String SERVER_LOG_USER_KEY = "server.log.user.key";

    public static final String DEFAULT_SERVER_LOG_USER_KEY = "YOUR_LOG_KEY";

    public static final String AUTHORIZATION = "Authorization";

    /**
     * Flags are stored as the strings "1" and "0"; LXJob compares isEnabled and isOpen with YES.
     */
    public static interface Enabled {
        public static final String YES = "1";
        public static final String NO = "0";
    }

    /**
     * Inside this class the name Boolean refers to this interface, not java.lang.Boolean;
     * SecurityFilter turns signing on only for the exact text "true".
     */
    public static interface Boolean {
        public static final String YES = "true";
        public static final String NO = "false";
    }

}
