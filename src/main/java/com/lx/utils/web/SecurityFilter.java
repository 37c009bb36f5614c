/*
 * Servlet filter that answers CORS preflights and passes exempt URLs straight through. For every
 * other request it logs the caller and the parameters, optionally checks a timestamp, nonce and
 * sign on a POST/PUT body and replaces that body with its data field. It then buffers the
 * downstream response so the response can be logged before it is copied to the real output. The
 * body is read once into a byte array and replayed through WrappedHttpServletRequest, because the
 * container stream cannot be read twice. Exceptions become a JSON Result with code 20001. The
 * finally block removes MDC's requestId, calls OS.remove and clears PageHelper's page.
 */
package com.lx.utils.web;

import com.github.pagehelper.PageHelper;
import com.lx.entity.Result;
import com.lx.entity.UserInfo;
import com.lx.entity.Var;
import com.lx.util.LX;
import com.lx.utils.OS;
import com.lx.utils.constant.DefaultBaseConstant;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

public class SecurityFilter implements Filter {


    private Logger log = LoggerFactory.getLogger(SecurityFilter.class);

    /**
     * Methods whose body is logged as text and, when enabled, signature-checked; the request
     * method is upper-cased before comparison.
     */
    private static final List<String> POST_METHOD = Arrays.asList("POST", "PUT");

    public static final String APPLICATION_JSON = "application/json";

    private AuthUtil authUtil;

    public SecurityFilter(AuthUtil authUtil) {
        this.authUtil = authUtil;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) {
        //解决跨域问题
        //对于 application/json的请求，浏览器会发送一个options请求进行预检，所以要send返回
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        long startTime = System.currentTimeMillis();
        String url = request.getServletPath();
        try {
            // Echoes the caller's Origin, set before the OPTIONS check so that preflight replies
            // carry it too; browsers reject "*" when Allow-Credentials is true.
            response.setHeader("Access-Control-Allow-Origin", request.getHeader("origin"));
            response.setHeader("Access-Control-Allow-Credentials", "true");
            response.setHeader("Access-Control-Allow-Methods", "GET, HEAD, POST, PUT, PATCH, DELETE, OPTIONS");
            response.setHeader("Access-Control-Max-Age", "86400");
            response.setHeader("Access-Control-Allow-Headers", "*");
            //如果请求类型是options，代表这是一次试探性请求，只需要返回状态码204即可
            if (HttpMethod.OPTIONS.toString().equals(request.getMethod())) {
                response.setStatus(HttpStatus.NO_CONTENT.value());
                return;
            }
            OS.setLogTraceId();
            OS.setFirmId(request.getHeader(DefaultBaseConstant.FIRM_ID));
            String notAuthAndEncryption = OS.getProperty(DefaultBaseConstant.SERVER_NOTAUTHANDENCRYPTION);
            // && binds tighter than ||, so this reads as (configured pattern set and matching) or
            // default regex matching; /doc.html passes through the default even when no property
            // is set.
            if (LX.isNotEmpty(notAuthAndEncryption) && url.matches(notAuthAndEncryption)
                    || url.matches(DefaultBaseConstant.DEFAULT_SERVER_NOTAUTHANDENCRYPTION_URL)) {
                try {
                    // Exempt requests get the raw request and response: no body buffering, no
                    // parameter or response logging, no timing.
                    filterChain.doFilter(request, response);
                } catch (Exception e) {
                    log.error("过滤器错误:", e);
                    setReturnInfo(response, new Result(20001,
                            e.getCause() == null ? e.getMessage() : e.getCause().getMessage()));
                }
                return;
            }
            // Within this method userInfo is used only in the log lines below.
            UserInfo userInfo = authUtil.getUserInfo(request);

            //先解析表单参数,body被读取后容器不再解析
            request.getParameterMap();
            // After this read the original stream is exhausted, so everything downstream must read
            // the body through the wrapper.
            byte[] requestBody = LX.inputStreamToByteArray(request.getInputStream());

            WrappedHttpServletRequest wrappedRequest;
            if (POST_METHOD.contains(request.getMethod().toUpperCase())) {
                String dataJson = new String(requestBody, StandardCharsets.UTF_8);
                // Bodies longer than 5000 characters are replaced by a placeholder rather than
                // cut; a non-empty Authorization header is masked.
                log.info("url==>{} [用户信息:{} ][firmId:{} Authorization:{}] POST接口参数:{}", url, LX.toJSONString(userInfo), request.getHeader(DefaultBaseConstant.FIRM_ID),
                        maskToken(request.getHeader(DefaultBaseConstant.AUTHORIZATION)),
                        dataJson.length() > 5000 ? "body参数过长" : dataJson
                );
                // Signing applies only when the property is exactly "true"; then the downstream
                // body is what checkSign returns, not the posted JSON.
                if (DefaultBaseConstant.Boolean.YES.equals(OS.getProperty(DefaultBaseConstant.SERVEANR_ENCRYPTION_AUTHENTICATION, DefaultBaseConstant.Boolean.NO)))
                    wrappedRequest = new WrappedHttpServletRequest(request, checkSign(request, dataJson));
                else
                    wrappedRequest = new WrappedHttpServletRequest(request, requestBody);
            } else {
                // Non-POST/PUT requests log their parameters as JSON, but their body is still
                // wrapped, so a downstream reader can read it.
                String paraStr = LX.toJSONString(request.getParameterMap());
                log.info("url==>{} [用户信息:{}][firmId:{} Authorization:{}] [url参数:{} ]", url, LX.toJSONString(userInfo), request.getHeader(DefaultBaseConstant.FIRM_ID),
                        maskToken(request.getHeader(DefaultBaseConstant.AUTHORIZATION)), paraStr.length() > 5000 ? "参数过长" : paraStr);
                wrappedRequest = new WrappedHttpServletRequest(request, requestBody);
            }

            // Only output written through getOutputStream is buffered; getWriter is not overridden
            // and goes to the wrapped response directly.
            ResponseWrapper wrapperResponse = new ResponseWrapper(response);
            filterChain.doFilter(wrappedRequest, wrapperResponse);
            //取出输出内容
            byte[] content = wrapperResponse.getContent();
            // An empty buffer skips the copy; only JSON responses are logged, cut to their first
            // 5000 characters, while every non-empty body is copied to the client.
            if (content.length > 0) {
                String contentType = wrapperResponse.getContentType();
                if (contentType != null && contentType.contains(APPLICATION_JSON)) {
                    String outBody = new String(content, "UTF-8");
                    if (outBody != null && outBody.length() > 5000) {
                        log.info("响应参数:{}", outBody.substring(0, 5000));
                    } else {
                        log.info("响应参数:{}", outBody);
                    }
                }
                ServletOutputStream out = response.getOutputStream();
                out.write(content);
                out.flush();
            }

            long interval = System.currentTimeMillis() - startTime;
            // Requests over 3000 ms log the warning text, still at info level.
            if (interval > 3000) {
                log.info("url==>{} ,请求完成警告,耗时  {}  毫秒", url, interval);
            } else {
                log.info("url==>{} ,请求完成,耗时  {}  毫秒", url, interval);
            }
        } catch (Exception e) {
            // Any exception thrown above ends here; the reply carries code 20001 and the message
            // of the cause if there is one, else of the exception itself.
            log.error("过滤器错误:", e);
            setReturnInfo(response, new Result(20001,
                    e.getCause() == null ? e.getMessage() : e.getCause().getMessage()));
        } finally {
            // Runs on every exit, including the OPTIONS and exempt-URL returns, so this request's
            // MDC and PageHelper state is cleared before the thread serves another.
            MDC.remove("requestId");
            OS.remove();
            PageHelper.clearPage();
        }
    }

    /**
     * 日志中隐藏令牌内容
     */
    private String maskToken(String token) {
        // Returns the token itself when LX.isEmpty holds for it, so an absent header still shows
        // as absent; any other value becomes six asterisks.
        return LX.isEmpty(token) ? token : "******";
    }

    /**
     * Writes through getWriter on the raw response and leaves the status as it is; if the output
     * stream was already obtained, getWriter throws IllegalStateException, which is caught and
     * only logged.
     */
    private void setReturnInfo(HttpServletResponse response, Result info) {
        try {
            response.setCharacterEncoding("UTF-8");
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(LX.toJSONString(info));
        } catch (Exception e) {
            log.error("过滤器拦截失败!", e);
        }
    }


    private boolean isDev(HttpServletRequest request) {
        // True only when OS.isDev() holds and the Authorization header is exactly "0".
        return OS.isDev() && "0".equals(request.getHeader(DefaultBaseConstant.AUTHORIZATION));
    }

    @Override
    public void destroy() {

    }

    /**
     * For a repeated header name only the first value is kept, since getHeader returns the first.
     */
    private Map<String, String> getHeadersInfo(HttpServletRequest request) {

        Map<String, String> map = new HashMap<>();

        Enumeration<String> headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String key = headerNames.nextElement();
            String value = request.getHeader(key);
            map.put(key, value);
        }

        return map;
    }

    /**
     * 验证签名
     */
    private byte[] checkSign(HttpServletRequest request, String dataJson) throws Exception {
        // In that dev case the whole posted JSON, not its data field, is passed on; getBytes uses
        // the platform charset.
        if (isDev(request))
            return dataJson.getBytes();
        LX.exObj(dataJson, "签名验证失败,没有入参");
        // The body must be a JSON object carrying timestamp, nonce and sign, plus data for the
        // real payload.
        if (!dataJson.startsWith("{"))
            LX.exMsg("POST参数需要加密时 body消息需要是json对象形式!");
        Var map = LX.toMap(dataJson);
        String timestamp = map.getStr("timestamp");
        LX.exObj(timestamp, "timestamp不能为空!");
        // timestamp is compared with currentTimeMillis, so it is in epoch milliseconds; integer
        // division gives whole minutes, so a skew of 15 min 59 s gives 15 and passes, while 16 min
        // fails; non-numeric text throws NumberFormatException.
        boolean forMoreThan = Math.abs(System.currentTimeMillis() - Long.parseLong(timestamp)) / (1000 * 60) > 15;
        LX.exMsg(forMoreThan, "时间大于15分钟,不能调用接口");

        String nonce = map.getStr("nonce");
        LX.exObj(nonce, "nonce不能为空!");

        String token = request.getHeader(DefaultBaseConstant.AUTHORIZATION);
        // The Authorization header is put in as token before the sign is computed, replacing any
        // token field from the body; a missing header puts null.
        map.put("token", token);

        // Both sides are upper-cased, so the hex case of the client's sign does not matter.
        String sign = map.getStr("sign").toUpperCase();
        String expectedSign = LX.md5(LX.createLinkString(map)).toUpperCase();
        // The sign is checked before the nonce is stored, so a bad sign does not use up a nonce;
        // the whole-minute test above accepts just under 16 minutes either side of timestamp,
        // about 32 in all, and the 32-minute nonce TTL covers that window.
        LX.exMsg(!sign.equals(expectedSign), "方法签名认证失败!");
        //timestamp前后15分钟内有效,nonce在此期间只能用一次
        LX.exMsg(!OS.getBean(StringRedisTemplate.class).opsForValue().setIfAbsent("nonce:" + nonce, timestamp, 32, TimeUnit.MINUTES),
                "nonce已使用,不能重复调用接口");
        // Only the data field becomes the downstream body; timestamp, nonce and sign are dropped.
        return parseData(map.getStr("data"), request);
    }

    private byte[] parseData(String data, HttpServletRequest request) {
        // A missing or empty data field yields null, which WrappedHttpServletRequest turns into an
        // empty body.
        if (LX.isEmpty(data))
            return null;
        byte[] reqBodyBytes = LX.base64Decode(data);
        log.info("url==>{} 实际请求参数:{}", request.getServletPath(), reqBodyBytes.length > 5000 ? "参数过长" : new String(reqBodyBytes, StandardCharsets.UTF_8));
        return reqBodyBytes;
    }

    /**
     * 模拟HttpServletRequest的行为
     */
    class WrappedHttpServletRequest extends HttpServletRequestWrapper {

        private byte[] bytes;
        private WrappedServletInputStream wrappedServletInputStream;

        /**
         * Null bytes become an empty array, so neither the stream nor getRequestParams ever sees
         * null.
         */
        public WrappedHttpServletRequest(HttpServletRequest request, byte[] bytes) throws IOException {
            super(request);
            if (bytes == null)
                bytes = new byte[0];
            this.bytes = bytes;
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
            wrappedServletInputStream = new WrappedServletInputStream(byteArrayInputStream);
            reWriteInputStream(bytes);
        }

        //重写inputstream方法, 让ServletInputStream读取这里复制的字节组数,以循环读取
        public void reWriteInputStream(byte[] bytes) {
            wrappedServletInputStream.setStream(new ByteArrayInputStream(bytes != null ? bytes : new byte[0]));
        }

        @Override
        public ServletInputStream getInputStream() throws IOException {
            // Each call returns the same stream object, so a second reader continues where the
            // first stopped unless reWriteInputStream is called.
            return wrappedServletInputStream;
        }

        @Override
        public BufferedReader getReader() throws IOException {
            // InputStreamReader here uses the platform default charset, not the request's
            // encoding.
            return new BufferedReader(new InputStreamReader(wrappedServletInputStream));
        }

        public String getRequestParams() throws IOException {
            // If the request declares no encoding, getCharacterEncoding returns null and this
            // String constructor throws.
            return new String(bytes, this.getCharacterEncoding());
        }

        private class WrappedServletInputStream extends ServletInputStream {

            private InputStream stream;


            public void setStream(InputStream stream) {
                this.stream = stream;
            }

            public WrappedServletInputStream(InputStream stream) {
                this.stream = stream;
            }

            @Override
            public int read() throws IOException {
                return stream.read();
            }

            @Override
            public boolean isFinished() {
                // Reports finished and ready unconditionally and ignores read listeners; read
                // itself returns -1 at the end of the bytes.
                return true;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {

            }
        }
    }

    /**
     * 模拟HttpServletResponse的行为
     */
    class ResponseWrapper extends HttpServletResponseWrapper {
        /**
         * Collects everything the downstream chain writes through getOutputStream until getContent
         * copies it out.
         */
        private ByteArrayOutputStream buffer;
        private ServletOutputStream out;

        public ResponseWrapper(HttpServletResponse httpServletResponse) {
            super(httpServletResponse);
            buffer = new ByteArrayOutputStream();
            out = new WrapperOutputStream(buffer);
        }

        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            return out;
        }

        @Override
        public void flushBuffer() throws IOException {
            if (out != null) {
                out.flush();
            }
        }

        /**
         * Flushes, then returns a new array with every byte written so far; calling it twice
         * returns the same content again.
         */
        public byte[] getContent() throws IOException {
            flushBuffer();
            return buffer.toByteArray();
        }

        class WrapperOutputStream extends ServletOutputStream {
            private ByteArrayOutputStream bos;

            public WrapperOutputStream(ByteArrayOutputStream bos) {
                this.bos = bos;
            }

            @Override
            public void write(int b) throws IOException {
                // Only the single-byte write is overridden; the inherited array writes loop over
                // it, so every byte lands in bos.
                bos.write(b);
            }

            @Override
            public boolean isReady() {
                return false;
            }

            @Override
            public void setWriteListener(WriteListener arg0) {
            }
        }
    }
}
