/*
 * Integration tests that boot the whole application on a random port and drive it over real HTTP.
 * The app runs against an in-memory H2 database seeded from test-data.sql, an in-process GreenMail
 * SMTP server and a small local HTTP server standing in for Elasticsearch. They cover job
 * scheduling at startup, insert and update, failure mails, the monthly log key, CORS and login
 * filtering, and signed requests. All tests share one context and the static scheduler state, and
 * setUp reinstalls the session token and a fresh override map before every test.
 */
package com.lx.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.lx.entity.Result;
import com.lx.entity.Var;
import com.lx.util.LX;
import com.lx.utils.constant.DefaultBaseConstant;
import com.lx.utils.job.LXJob;
import com.lx.utils.job.LxJobTask;
import com.lx.utils.job.LxJobTaskDao;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Mail settings point the app at GreenMail's test SMTP port 3025, with the user and password that
 * GreenMail is configured with below.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.datasource.url=jdbc:h2:mem:lx;MODE=MySQL;DB_CLOSE_DELAY=-1", "spring.datasource.username=sa",
        "spring.datasource.password=", "spring.sql.init.data-locations=classpath:test-data.sql",
        "email.sendMember=lx@localhost", "email.smtpPassword=secret", "email.smtpHost=127.0.0.1", "email.smtpPort=3025"})
public class ApplicationTest {

    private static final String TOKEN = "test-token";

    private static final HttpClient HTTP = HttpClient.newHttpClient();

    // withPerMethodLifecycle(false) keeps one mail server for the whole class, so mails from
    // earlier tests can remain in the inbox.
    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP)
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("lx@localhost", "secret")).withPerMethodLifecycle(false);

    // Method and URI of the last request the fake Elasticsearch server received, read back by the
    // log test.
    static String esRequest;

    @DynamicPropertySource
    static void elasticsearch(DynamicPropertyRegistry registry) throws Exception {
        // Port 0 lets the OS pick a free port; it is published as es.esHosts before the Spring
        // context starts.
        HttpServer es = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        es.createContext("/", exchange -> {
            esRequest = exchange.getRequestMethod() + " " + exchange.getRequestURI();
            // Every request gets the same canned empty search result, which the log test expects
            // back verbatim.
            byte[] body = "{\"hits\":{\"total\":{\"value\":0}}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        es.start();
        registry.add("es.esHosts", () -> "127.0.0.1:" + es.getAddress().getPort());
    }

    @TestConfiguration
    static class Targets {
        @Bean
        JobTarget jobTarget() {
            return new JobTarget();
        }

        @Bean
        FormTarget formTarget() {
            return new FormTarget();
        }
    }

    @RestController
    public static class FormTarget {
        @PostMapping("/test/form")
        public Result<String> form(@RequestParam String name) { return Result.ok(name); }
    }

    public static class JobTarget {
        /**
         * Counters expose runs made on scheduler threads; each method is a target selected by a
         * task's methodName.
         */
        final AtomicInteger startup = new AtomicInteger(), added = new AtomicInteger(), updated = new AtomicInteger();

        public void startup() { startup.incrementAndGet(); }

        public void added() { added.incrementAndGet(); }

        public void updated() { updated.incrementAndGet(); }

        public void fail() { throw new IllegalStateException("故意失败"); }
    }

    @LocalServerPort
    int port;

    @Autowired
    JobTarget jobTarget;

    @Autowired
    LxJobTaskDao lxJobTaskDao;

    @Autowired
    ConfigurableEnvironment environment;

    @Autowired
    StringRedisTemplate redis;

    /** 测试中临时改的配置 */
    final Map<String, Object> settings = new HashMap<>();

    @BeforeEach
    void setUp() {
        // addFirst replaces any earlier source of the same name, and JUnit makes a new instance
        // per test, so each test starts with an empty override map.
        environment.getPropertySources().addFirst(new MapPropertySource("testSettings", settings));
        redis.opsForValue().set(TOKEN, "{\"userId\":\"u1\",\"userName\":\"测试\"}");
    }

    private HttpResponse<String> send(String method, String path, String token, String body) throws Exception {
        // A fixed Origin goes on every request; the CORS test expects it back in
        // Access-Control-Allow-Origin.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .header("Content-Type", "application/json").header("Origin", "http://web.test");
        if (token != null)
            request.header(DefaultBaseConstant.AUTHORIZATION, token);
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private Var call(String method, String path, String token, Object body) throws Exception {
        // Sends body as JSON and parses the reply into a Var, so numeric fields such as code are
        // compared as strings via getStr.
        return LX.toMap(send(method, path, token, body == null ? null : LX.toJSONString(body)).body());
    }

    private static LxJobTask task(String ljtId, String methodName, String isOpen) {
        LxJobTask task = new LxJobTask();
        task.setLjtId(ljtId);
        task.setTaskName("测试任务");
        // Six-field cron firing every second, so a 2.5-second sleep sees at least one run.
        task.setTaskCycle("* * * * * ?");
        task.setClassName("jobTarget");
        task.setMethodName(methodName);
        task.setEmail("ops@example.com,dev@example.com");
        task.setIsOpen(isOpen);
        task.setIsEnabled(DefaultBaseConstant.Enabled.YES);
        return task;
    }

    @Test
    void startSchedulesOpenAndEnabledTasks() throws Exception {
        // Waits for the tasks loaded at startup to run; t1 must be scheduled and t3 must not.
        Thread.sleep(2500);
        assertTrue(jobTarget.startup.get() > 0);
        assertTrue(LXJob.scheduledChannel.contains("t1"));
        assertFalse(LXJob.scheduledChannel.contains("t3"));
    }

    @Test
    void listGivesEnabledTasks() throws Exception {
        // Quoted ids keep "t1" from matching inside a longer id; t3 must be left out of the list.
        String data = LX.toJSONString(call("GET", "/lxjob/queryLxJobTaskListPage", TOKEN, null).get("data"));
        assertTrue(data.contains("\"t1\"") && data.contains("\"t2\""), data);
        assertFalse(data.contains("\"t3\""), data);
    }

    @Test
    void insertStoresAndSchedules() throws Exception {
        // A null id makes the insert generate one, which the next assertion expects to be 12
        // characters long.
        assertEquals("20000", call("POST", "/lxjob/insertLxJobTask", TOKEN, task(null, "added", "1")).getStr("code"));
        LxJobTask probe = new LxJobTask();
        probe.setMethodName("added");
        assertEquals(12, lxJobTaskDao.selectOne(probe).getLjtId().length());
        Thread.sleep(2500);
        assertTrue(jobTarget.added.get() > 0);

        // A closed task with no email must still be stored but kept off the schedule.
        LxJobTask closed = task(null, "closed", "0");
        closed.setEmail(null);
        call("POST", "/lxjob/insertLxJobTask", TOKEN, closed);
        probe.setMethodName("closed");
        assertFalse(LXJob.scheduledChannel.contains(lxJobTaskDao.selectOne(probe).getLjtId()));
    }

    @Test
    void updateStopsAndReschedules() throws Exception {
        // Repeating the same update three times checks that rescheduling an already scheduled task
        // succeeds each time.
        for (int i = 0; i < 3; i++)
            assertEquals("20000", call("POST", "/lxjob/updateLxJobTask", TOKEN, task("t4", "updated", "1")).getStr("code"));
        // A partial body with only id and name must also succeed and leave the task running, as
        // the following wait confirms.
        assertEquals("20000", call("POST", "/lxjob/updateLxJobTask", TOKEN, Map.of("ljtId", "t4", "taskName", "只改名称")).getStr("code"));
        int before = jobTarget.updated.get();
        Thread.sleep(2500);
        assertTrue(jobTarget.updated.get() > before);
        // Setting isOpen to 0 must persist and stop the runs, so the counter stays unchanged over
        // the next wait.
        assertEquals("20000", call("POST", "/lxjob/updateLxJobTask", TOKEN, task("t4", "updated", "0")).getStr("code"));
        assertEquals("0", lxJobTaskDao.selectByPrimaryKey("t4").getIsOpen());
        before = jobTarget.updated.get();
        Thread.sleep(2500);
        assertEquals(before, jobTarget.updated.get());
    }

    @Test
    void failingTaskMailsItsAddresses() throws Exception {
        // Pointing t2 at the throwing method makes it fail every second; both of its
        // comma-separated addresses should receive a mail.
        call("POST", "/lxjob/updateLxJobTask", TOKEN, task("t2", "fail", "1"));
        try {
            assertTrue(greenMail.waitForIncomingEmail(5000, 2));
        } finally {
            // Closes t2 even if the wait fails, so it does not keep failing and mailing during
            // later tests.
            call("POST", "/lxjob/updateLxJobTask", TOKEN, task("t2", "fail", "0"));
        }
        MimeMessage mail = greenMail.getReceivedMessages()[0];
        assertTrue(mail.getSubject().contains("任务执行失败!==>t2"), mail.getSubject());
        String content = (String) mail.getContent();
        // The body must be the exception message followed by text ending in " : " and 32 hex
        // digits, the shape of OS's dashless trace id.
        assertTrue(content.matches("(?s)故意失败\\s+.* : [0-9a-f]{32}\\s*"), content);
    }

    @Test
    void serverLogNeedsThisMonthsKey() throws Exception {
        // The expected key is DES over a fixed prefix plus the current two-digit month,
        // Base64-encoded, so it changes every month.
        String key = LX.desEncrypt("YOUR_LOG_KEY" + LX.getDate("MM"), "CHANGEME");
        String query = "/serverlog/query?queryStr=level:ERROR&index=logs-*&size=5&from=10&key=";
        // A wrong key gets an empty JSON object, not an error status.
        assertEquals("{}", send("GET", query + "wrong", null, null).body());
        // The Base64 key is URL-encoded because it can contain "+", "/" and "=".
        assertEquals("{\"hits\":{\"total\":{\"value\":0}}}", send("GET", query + URLEncoder.encode(key, StandardCharsets.UTF_8), null, null).body());
        // The forwarded request must carry the index path, the URL-encoded q, size and from.
        assertTrue(esRequest.startsWith("GET /logs-*/_search?") && esRequest.contains("q=level%3AERROR")
                && esRequest.contains("size=5") && esRequest.contains("from=10"), esRequest);
    }

    @Test
    void filterAnswersCorsAndChecksLogin() throws Exception {
        // A preflight OPTIONS without a token must get 204 and have its Origin echoed.
        HttpResponse<String> options = send("OPTIONS", "/lxjob/queryLxJobTaskListPage", null, null);
        assertEquals(204, options.statusCode());
        assertEquals("http://web.test", options.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
        // No token yields the login message; an unknown token yields code 20001.
        assertEquals("请先登录!", call("GET", "/lxjob/queryLxJobTaskListPage", null, null).getStr("msg"));
        Var noSession = call("GET", "/lxjob/queryLxJobTaskListPage", "no-such-token", null);
        assertEquals("20001", noSession.getStr("code"));
        // Once the path matches the no-auth regex, the same call succeeds without a token.
        settings.put(DefaultBaseConstant.SERVER_NOTAUTH, ".*/queryLxJobTaskListPage");
        assertEquals("20000", call("GET", "/lxjob/queryLxJobTaskListPage", null, null).getStr("code"));

        // A form-encoded POST with a non-ASCII value must reach the controller with the value
        // decoded.
        HttpRequest form = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/test/form"))
                .header("Content-Type", "application/x-www-form-urlencoded").header(DefaultBaseConstant.AUTHORIZATION, TOKEN)
                .POST(HttpRequest.BodyPublishers.ofString("name=" + URLEncoder.encode("张三", StandardCharsets.UTF_8))).build();
        assertEquals("张三", LX.toMap(HTTP.send(form, HttpResponse.BodyHandlers.ofString()).body()).getStr("data"));
    }

    // Builds a signed envelope: the task becomes Base64 JSON in data, and nonce is derived from
    // timestamp. sign is the MD5 of the sorted link string with the token included, e.g.
    // "data=…&nonce=n123&timestamp=123&token=test-token". The token is then removed from the body,
    // so the signature matches only when the server supplies the same token from the request.
    private Map<String, Object> signed(LxJobTask task, long timestamp, String token) {
        Map<String, Object> body = new HashMap<>();
        body.put("timestamp", timestamp);
        body.put("nonce", "n" + timestamp);
        body.put("data", Base64.getEncoder().encodeToString(LX.toJSONString(task).getBytes(StandardCharsets.UTF_8)));
        body.put("token", token);
        body.put("sign", LX.md5(LX.createLinkString(body)));
        body.remove("token");
        return body;
    }

    @Test
    void signedRequestsReachTheEndpointDecoded() throws Exception {
        // Turns on signed-request mode for this test only; the next test's setUp replaces the
        // override map.
        settings.put(DefaultBaseConstant.SERVEANR_ENCRYPTION_AUTHENTICATION, "true");
        LxJobTask task = task("t3", "disabled", "1");
        task.setIsEnabled(DefaultBaseConstant.Enabled.NO);
        task.setTaskName("签名修改");
        long now = System.currentTimeMillis();
        // A fresh signature is accepted, and data is decoded before the endpoint stores the new
        // name.
        assertEquals("20000", call("POST", "/lxjob/updateLxJobTask", TOKEN, signed(task, now, TOKEN)).getStr("code"));
        assertEquals("签名修改", lxJobTaskDao.selectByPrimaryKey("t3").getTaskName());
        // Replaying the same timestamp, and so the same nonce, is refused.
        assertEquals("nonce已使用,不能重复调用接口", call("POST", "/lxjob/updateLxJobTask", TOKEN, signed(task, now, TOKEN)).getStr("msg"));
        // A timestamp 17 minutes ahead is rejected, so the 15-minute window applies in both
        // directions.
        assertEquals("时间大于15分钟,不能调用接口", call("POST", "/lxjob/updateLxJobTask", TOKEN, signed(task, now + 17 * 60 * 1000, TOKEN)).getStr("msg"));

        // This reuses the already-spent nonce, yet the reply is the signature failure, so the sign
        // is checked before the nonce.
        assertEquals("方法签名认证失败!", call("POST", "/lxjob/updateLxJobTask", TOKEN, signed(task, now, "other")).getStr("msg"));
        assertEquals("时间大于15分钟,不能调用接口", call("POST", "/lxjob/updateLxJobTask", TOKEN, signed(task, now - 16 * 60 * 1000, TOKEN)).getStr("msg"));

        // Session stored under token "0" for the dev-profile path below.
        redis.opsForValue().set("0", "{\"userId\":\"dev\"}");
        // With dev active, an unsigned body sent with token "0" is accepted even though signing is
        // on; the finally block clears the profiles so later tests do not run as dev.
        environment.setActiveProfiles("dev");
        try {
            task.setTaskName("开发直传");
            assertEquals("20000", call("POST", "/lxjob/updateLxJobTask", "0", task).getStr("code"));
            assertEquals("开发直传", lxJobTaskDao.selectByPrimaryKey("t3").getTaskName());
        } finally {
            environment.setActiveProfiles();
        }
    }

}
