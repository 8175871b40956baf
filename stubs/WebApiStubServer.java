/*
 * Stand-in for a WebAPI SQL server, for tests and trials only; it is not part of the library.
 * A JDK HTTP server on a loopback port that runs each posted {"sql": ..., "params": [...]} on one
 * SQLite database through sqlite-jdbc and answers {"rows": [...], "changes": N}, or HTTP 400 with
 * {"error": message}.
 *
 * Run: mvn -q test-compile exec:java -Dexec.mainClass=com.vallenex.common.dao.stubs.WebApiStubServer -Dexec.args="PORT DATABASE_FILE"
 */
package com.vallenex.common.dao.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.dbutils.handlers.MapListHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class WebApiStubServer {

    /** JSON numbers bind as Long when they are whole, else as Double; null cells are kept. */
    private static final Gson GSON = new GsonBuilder().serializeNulls()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private WebApiStubServer() {
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("WebAPI stand-in on http://localhost:" + server.getAddress().getPort() + "/");
    }

    /** Starts the server on the given loopback port (0 picks a free one) over a SQLite file. */
    public static HttpServer start(int port, String databaseFile) throws IOException, SQLException {
        Connection connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> handle(exchange, connection));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Connection connection) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        int status = 200;
        try {
            Request request = GSON.fromJson(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8), Request.class);
            List<Map<String, Object>> rows = new ArrayList<>();
            int changes;
            synchronized (connection) {
                try (PreparedStatement statement = connection.prepareStatement(request.sql)) {
                    for (int i = 0; i < request.params.size(); i++) {
                        statement.setObject(i + 1, request.params.get(i));
                    }
                    if (statement.execute()) {
                        try (ResultSet resultSet = statement.getResultSet()) {
                            rows = new MapListHandler().handle(resultSet);
                        }
                    }
                    changes = Math.max(statement.getUpdateCount(), 0);
                }
            }
            answer.put("rows", rows);
            answer.put("changes", changes);
        } catch (Exception e) {
            status = 400;
            answer.put("error", String.valueOf(e.getMessage()));
        }
        byte[] body = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static final class Request {
        String sql;
        List<Object> params = new ArrayList<>();
    }
}
