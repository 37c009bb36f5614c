/*
 * Lazily created, process-wide client for the Elasticsearch REST API that runs URI-search queries
 * and returns the raw JSON response body. Hosts, credentials and index come from the caller, and
 * optional query parameters are sent only when non-empty.
 */
package com.lx.utils.es;

import com.lx.util.LX;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;

/**
 * Elasticsearch 低级客户端
 */
public class ElasticLowerClient {

    private static ElasticLowerClient instance;

    private final RestClient restClient;

    private ElasticLowerClient(String hosts, String username, String password) {
        // Hosts is a comma-separated list, each entry trimmed and parsed by HttpHost.create, so
        // "a:9200, b:9200" gives two hosts.
        RestClientBuilder builder = RestClient.builder(Arrays.stream(hosts.split(",")).map(h -> HttpHost.create(h.trim())).toArray(HttpHost[]::new));
        if (LX.isNotEmpty(username)) {
            // The Basic auth header is added only when a username is set, and then goes on every
            // request.
            String auth = Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
            builder.setDefaultHeaders(new Header[]{new BasicHeader("Authorization", "Basic " + auth)});
        }
        restClient = builder.build();
    }

    /**
     * The first call's arguments win; later calls get the same instance even if their hosts or
     * credentials differ.
     */
    public static synchronized ElasticLowerClient getInstance(String hosts, String username, String password) {
        if (instance == null)
            instance = new ElasticLowerClient(hosts, username, password);
        return instance;
    }

    public String query(String queryStr, String index, String size, String from) {
        Request request = new Request("GET", "/" + index + "/_search");
        if (LX.isNotEmpty(queryStr))
            request.addParameter("q", queryStr);
        if (LX.isNotEmpty(size))
            request.addParameter("size", size);
        if (LX.isNotEmpty(from))
            request.addParameter("from", from);
        try {
            // Error statuses make performRequest throw, and that is rewrapped with the
            // query-failure message.
            return EntityUtils.toString(restClient.performRequest(request).getEntity(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException("查询日志失败!", e);
        }
    }

}
