/*
 * Answers GET /serverlog/query by passing the query, index, size and from values to
 * ElasticLowerClient, but only when the caller's key equals one computed from configuration; any
 * other caller gets "{}".
 */
package com.lx.utils.es;

import com.lx.util.LX;
import com.lx.utils.OS;
import com.lx.utils.constant.DefaultBaseConstant;

import lombok.extern.slf4j.Slf4j;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import springfox.documentation.annotations.ApiIgnore;

@Slf4j
@ApiIgnore
@RestController
@RequestMapping("/serverlog")
public class ServerLogController {

    @GetMapping("/query")
    public String query(String queryStr, String index, String size, String from, String key) {
        // Recomputed on each request from the configured or default log key plus LX.getDate("MM"),
        // so the accepted key changes whenever that value does.
        String dkey = LX.desEncrypt(OS.getProperty(DefaultBaseConstant.SERVER_LOG_USER_KEY, DefaultBaseConstant.DEFAULT_SERVER_LOG_USER_KEY)
                + LX.getDate("MM"), "CHANGEME");
        // A null or wrong key, or an unset es.esHosts property, falls through to "{}".
        if (dkey.equals(key) && LX.isNotEmpty(OS.getProperty("es.esHosts")))
            return ElasticLowerClient.getInstance(OS.getProperty("es.esHosts"), OS.getProperty("es.username", ""),
                    OS.getProperty("es.password", "")).query(queryStr, index, size, from);
        return "{}";
    }

}
