// Base of the plug-ins' tests: starts the host stand-in once and calls its actions over HTTP as the
// shipped user.
package org.teldatra.test;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.teldatra.app.Launcher;
import org.teldatra.app.cfg.Setup;
import org.teldatra.util.sql.PreparedQuery;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public abstract class ActionTestBase {
    protected static final ObjectMapper MAPPER = new ObjectMapper();
    protected static final HttpClient HTTP = HttpClient.newHttpClient();
    protected static int port;

    @BeforeAll
    static void startHost() throws Exception {
        port = Launcher.start(0);
    }

    /** POST of "path.do" with name, value pairs, signed in as the shipped user. */
    protected static HttpResponse<String> call(String path, String... params) throws Exception {
        return callAs("admin:admin", path, params);
    }

    /** POST of "path.do" with name, value pairs, signed in with "login:password". */
    protected static HttpResponse<String> callAs(String credentials, String path, String... params) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(params[i], StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        HttpRequest request = request(path + ".do", credentials).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** A request of the URL path, signed in as the shipped user. */
    protected static HttpRequest.Builder request(String path) {
        return request(path, "admin:admin");
    }

    private static HttpRequest.Builder request(String path, String credentials) {
        String auth = Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).header("Authorization", "Basic " + auth);
    }

    /** The JSON answer of an action: status, data or message. */
    protected static JsonNode json(String path, String... params) throws Exception {
        return MAPPER.readTree(call(path, params).body());
    }

    /** The page an action renders. */
    protected static String page(String path, String... params) throws Exception {
        HttpResponse<String> response = call(path, params);
        if (response.statusCode() != 200) {
            throw new AssertionError("HTTP " + response.statusCode() + ": " + response.body());
        }
        return response.body();
    }

    /** A connection to arrange and check rows; autoCommit is off. */
    protected static Connection db() throws Exception {
        return Setup.getSetup().getDBConnectionFromPool();
    }

    /** Runs SQL with parameters and commits; answers the generated key, 0 without one. */
    protected static int sql(String sql, Object... params) throws Exception {
        try (Connection con = db(); var pq = new PreparedQuery(con, sql)) {
            int key = pq.addObjects(params).executeInsert();
            con.commit();
            return key;
        }
    }

    /** The first column of the first row, null without rows. */
    protected static String value(String sql, Object... params) throws Exception {
        try (Connection con = db(); var pq = new PreparedQuery(con, sql)) {
            var rs = pq.addObjects(params).executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
