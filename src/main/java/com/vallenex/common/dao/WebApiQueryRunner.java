/*
 * Sends each statement as one HTTP POST and returns either the answer's rows or its changed-row
 * count. Both public methods share post, which builds the JSON body and sends it on one reused
 * HttpClient. It then parses the reply and turns I/O errors, interruption, a non-JSON body and a
 * non-2xx status into SQLException. Only updateEntity and queryEntityRows go over HTTP: the
 * inherited QueryRunner methods are not overridden, and this runner is built without a DataSource.
 */
package com.vallenex.common.dao;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberPolicy;
import org.apache.commons.dbutils.QueryRunner;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs SQL on a WebAPI source: each call POSTs {@code {"sql": ..., "params": [...]}} to the URL and
 * reads back {@code {"rows": [{column: value, ...}], "changes": N}}; a non-2xx answer carries
 * {@code {"error": message}}. Numbers are kept as their JSON text, so nothing passes through double.
 */
public class WebApiQueryRunner extends QueryRunner {

    /**
     * LAZILY_PARSED_NUMBER keeps a JSON number as its digits, so a long above 2^53 such as
     * 9007199254740993 reaches the caller unchanged instead of being rounded through double.
     */
    private static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER).create();

    private final HttpClient client = HttpClient.newHttpClient();

    private final URI url;

    public WebApiQueryRunner(String url) {
        this.url = URI.create(url);
    }

    /** Returns the changed-row count. */
    public int updateEntity(String sql, Object... params) throws SQLException {
        return post(sql, params).changes;
    }

    public List<Map<String, Object>> queryEntityRows(String sql, Object... params) throws SQLException {
        return post(sql, params).rows;
    }

    private Answer post(String sql, Object[] params) throws SQLException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("sql", sql);
        body.put("params", Arrays.asList(params));
        HttpRequest request = HttpRequest.newBuilder(url).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body))).build();
        HttpResponse<String> response;
        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new SQLException("WebAPI request failed: " + url, e);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets code further up see the interruption after it has
            // been turned into SQLException.
            Thread.currentThread().interrupt();
            throw new SQLException("WebAPI request interrupted: " + url, e);
        }
        Answer answer;
        try {
            // The body is parsed before the status is checked so that an error answer can supply
            // its message. A non-JSON body fails here whatever the status, and the message names
            // that status.
            answer = GSON.fromJson(response.body(), Answer.class);
        } catch (JsonParseException e) {
            throw new SQLException("WebAPI answered no JSON (HTTP " + response.statusCode() + ")", e);
        }
        // Integer division sorts statuses by class: 204 gives 2 and passes, while 400 gives 4 and
        // throws. The exception carries the answer's error text or, when there is none, the bare
        // status.
        if (response.statusCode() / 100 != 2) {
            throw new SQLException(answer == null || answer.error == null
                    ? "WebAPI answered HTTP " + response.statusCode() : answer.error);
        }
        return answer;
    }

    private static final class Answer {
        List<Map<String, Object>> rows;
        /**
         * Missing keys keep the field defaults: no changes key reads as 0 and no rows key as null.
         */
        int changes;
        String error;
    }
}
