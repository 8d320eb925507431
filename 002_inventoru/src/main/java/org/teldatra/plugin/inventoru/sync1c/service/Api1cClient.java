/*
 * Sends JSON POST requests to a 1C HTTP service to read stock balances and to post item
 * write-offs, taking the base URL, credentials and operation paths from a Sync1cConnector. All
 * client objects share one pooled HTTP client and one request config, both built in the static
 * block; each object keeps its connector and a Basic authorization header made once. getStocks and
 * testConnection both post a StocksRequest and pass the answer through parseStocks, which checks
 * errorOf before reading the data array. sendWriteoff builds its body with writeoffBody and checks
 * a successful answer with writeoffError. getStocks rethrows failures, while testConnection and
 * sendWriteoff return an error message, or null on success.
 */
package org.teldatra.plugin.inventoru.sync1c.service;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.teldatra.plugin.inventoru.sync1c.model.Api1cStock;
import org.teldatra.plugin.inventoru.sync1c.model.Sync1cConnector;
import org.teldatra.util.Log;

/**
 * HTTP client for the 1C "hs" protocol (HTTP service of 1C).
 *
 * <ul>
 *   <li>Authorization is HTTP Basic</li>
 *   <li>A shared connection pool is reused across requests</li>
 * </ul>
 */
public class Api1cClient {

    private static final Log log = Log.getLog();

    /**
     * The same limit applies to connecting, to waiting for socket data and to waiting for a free
     * pooled connection.
     */
    private static final int TIMEOUT_MS = 30_000;
    /**
     * Unknown properties are ignored, so extra fields in 1C stock rows don't make deserialization
     * into Api1cStock fail.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private static final CloseableHttpClient HTTP_CLIENT;
    private static final RequestConfig REQUEST_CONFIG;

    static {
        // At most 20 open connections in total and 5 per host; further requests wait for a free
        // connection, up to the connection request timeout.
        var cm = new PoolingHttpClientConnectionManager();
        cm.setMaxTotal(20);
        cm.setDefaultMaxPerRoute(5);
        HTTP_CLIENT = HttpClients.custom().setConnectionManager(cm).build();

        REQUEST_CONFIG = RequestConfig.custom()
                .setConnectTimeout(TIMEOUT_MS)
                .setSocketTimeout(TIMEOUT_MS)
                .setConnectionRequestTimeout(TIMEOUT_MS)
                .build();
    }

    private final Sync1cConnector instance;
    private final String authHeader;

    public Api1cClient(Sync1cConnector instance) {
        this.instance = instance;
        String credentials = instance.getUsername() + ":" + instance.getPassword();
        // Computed once from "username:password" in UTF-8, so later changes to the connector's
        // credentials are not picked up. For example, "u:p" gives "Basic dTpw".
        this.authHeader = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Fetches balances for a given warehouse and location from 1C.
     */
    public List<Api1cStock> getStocks(String warehouseName, String locationName) throws Exception {
        String responseBody;
        String url = url(instance.getHsStocksPath());
        try {
            String jsonRequest = MAPPER.writeValueAsString(new StocksRequest(warehouseName, locationName));
            HttpPost request = new HttpPost(url);
            request.setConfig(REQUEST_CONFIG);
            request.setHeader("Authorization", authHeader);
            request.setHeader("Content-Type", "application/json; charset=UTF-8");
            request.setHeader("Accept", "application/json");
            request.setEntity(new StringEntity(jsonRequest, StandardCharsets.UTF_8));

            log.debug("1C getStocks: instance={}, warehouse={}, location={}", instance.getTitle(), warehouseName, locationName);
            try (CloseableHttpResponse response = HTTP_CLIENT.execute(request)) {
                int status = response.getStatusLine().getStatusCode();
                // The body is read before the status check so that the error message can quote it;
                // reading it also consumes the entity before the response is closed.
                responseBody = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                if (status >= 400) {
                    // The exception thrown here is caught below, logged and rethrown along with
                    // the JSON and business errors raised by parseStocks.
                    throw new Exception("1С ответила HTTP " + status + ": " + trim(responseBody));
                }
                List<Api1cStock> stocks = parseStocks(responseBody);
                log.info("1C getStocks: got {} items for warehouse={}", stocks.size(), warehouseName);
                return stocks;
            }
        } catch (Exception e) {
            log.error("1C getStocks failed: instance={}, warehouse={}, error={}", instance.getTitle(), warehouseName, e.getMessage(), e);
            // The exception is logged and rethrown unchanged, so callers receive every failure as
            // an exception.
            throw e;
        }
    }

    /**
     * Extracts stock items from 1C response, breaking on a business error or a structure that doesn't match the expected format.
     */
    static List<Api1cStock> parseStocks(String responseBody) throws Exception {
        // Invalid JSON makes readTree throw, and that exception reaches the caller.
        JsonNode root = MAPPER.readTree(responseBody);
        // The error check runs before the data check, so an answer that carries both an error and
        // data is rejected.
        var errorText = errorOf(root);
        if (errorText != null)
            throw new Exception("1С вернула ошибку: " + errorText);
        var data = root.get("data");
        if (data == null || data.isNull())
            throw new Exception("в ответе 1С нет поля data: " + trim(responseBody));
        if (!data.isArray())
            throw new Exception("поле data в ответе 1С — не массив: " + trim(responseBody));
        // An empty data array yields an empty list rather than an error.
        return MAPPER.readValue(data.traverse(), new TypeReference<List<Api1cStock>>() {});
    }

    /**
     * Business-level error of a 1C answer: a true "error" flag or a non-blank "error" text.
     * The text is taken from "errorText", or else from "error".
     *
     * @return the error text, {@code null} if there is no error.
     */
    static String errorOf(JsonNode root) {
        // path() returns a missing node instead of null, so an answer with no "error" field counts
        // as success. {"error":true} and {"error":"bad"} count as errors; {"error":false} and
        // {"error":""} do not.
        var flag = root.path("error");
        if (!flag.asBoolean(false) && (!flag.isTextual() || flag.asText().isBlank()))
            return null;
        var text = root.path("errorText").asText("");
        // When the flag is boolean true and there is no errorText, the flag's own text is
        // returned, which is "true".
        return !text.isBlank() ? text : flag.asText("");
    }

    /** A short prefix of a 1C answer for messages. */
    private static String trim(String body) {
        if (body == null)
            return "";
        var s = body.strip();
        // Keeps at most 300 characters after stripping: a 1000-character body becomes its first
        // 300 characters followed by an ellipsis.
        return s.length() > 300 ? s.substring(0, 300) + "…" : s;
    }

    /** Full URL (base + operation path). */
    private String url(String path) {
        return instance.getApiUrl().replaceAll("/$", "") + path;
    }

    /**
     * Checks credentials and connectivity with a stocks request for the given warehouse
     * and a 30-second timeout. Returns {@code null} on success or an error message.
     */
    public String testConnection(String warehouseName) {
        String url = url(instance.getHsStocksPath());
        try {
            // The location name is sent empty, so only the warehouse name drives the test query.
            String jsonRequest = MAPPER.writeValueAsString(new StocksRequest(warehouseName, ""));
            HttpPost request = new HttpPost(url);
            request.setConfig(REQUEST_CONFIG);
            request.setHeader("Authorization", authHeader);
            request.setHeader("Content-Type", "application/json; charset=UTF-8");
            request.setHeader("Accept", "application/json");
            request.setEntity(new StringEntity(jsonRequest, StandardCharsets.UTF_8));

            try (CloseableHttpResponse response = HTTP_CLIENT.execute(request)) {
                int status = response.getStatusLine().getStatusCode();
                String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                // 401 is checked before the general 4xx/5xx case so that the user gets a hint
                // about the login and password.
                if (status == 401) return "HTTP 401 — проверьте логин и пароль";
                if (status >= 400) return "HTTP " + status + " по адресу " + url + ": " + trim(body);
                // a successful status without a proper 'data' array is still a failure
                List<Api1cStock> stocks = parseStocks(body);
                log.info("1C testConnection: instance={}, warehouse='{}', items={}", instance.getTitle(), warehouseName, stocks.size());
                return null;
            }
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * Sends an item write-off to 1C.
     *
     * @return {@code null} on success, otherwise an error message.
     */
    public String sendWriteoff(int processId, String warehouseId, List<WriteoffItem> items, Map<String, String> fields) {
        String url = url(instance.getHsWriteoffPath());
        try {
            // The document date is today's date in the JVM's default time zone.
            String jsonRequest = writeoffBody(instance, processId, LocalDate.now(), warehouseId, items, fields);

            HttpPost request = new HttpPost(url);
            request.setConfig(REQUEST_CONFIG);
            request.setHeader("Authorization", authHeader);
            request.setHeader("Content-Type", "application/json; charset=UTF-8");
            request.setHeader("Accept", "application/json");
            request.setEntity(new StringEntity(jsonRequest, StandardCharsets.UTF_8));

            log.debug("1C sendWriteoff: instance={}, processId={}, warehouseId={}, items={}", instance.getTitle(), processId, warehouseId,
                    items.size());
            try (CloseableHttpResponse response = HTTP_CLIENT.execute(request)) {
                int status = response.getStatusLine().getStatusCode();
                String responseBody = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                if (status >= 400) {
                    log.error("1C writeoff API error: instance={}, status={}, body={}", instance.getTitle(), status, responseBody);
                    // Unlike testConnection, this message carries the whole body, not a trimmed
                    // prefix.
                    return "HTTP " + status + ": " + responseBody;
                }
                // a successful status may still carry an error in the body
                String errorText = writeoffError(responseBody, instance.getTitle());
                if (errorText != null) {
                    log.error("1C writeoff returned error: instance={}, errorText={}", instance.getTitle(), errorText);
                    return errorText;
                }
                log.debug("1C sendWriteoff OK: instance={}, processId={}", instance.getTitle(), processId);
                return null;
            }
        } catch (Exception e) {
            log.error("1C sendWriteoff failed: instance={}, processId={}, error={}", instance.getTitle(), processId, e.getMessage(), e);
            return e.getMessage();
        }
    }

    /**
     * Body of the writeoff request.
     *
     * @param extra fields of a particular 1C document to be put into the root.
     */
    static String writeoffBody(Sync1cConnector instance, int processId, LocalDate date, String warehouseId, List<WriteoffItem> items,
            Map<String, String> extra) throws Exception {
        var request = new WriteoffRequest(processId, date, warehouseId, items);
        var serialField = instance.getHsWriteoffSerialField();
        // Serial values are moved to another key only when the configured field name differs from
        // "serial".
        var rename = !"serial".equals(serialField);

        // With nothing to add and nothing to rename, the request object is serialized directly,
        // without building a tree.
        if (extra.isEmpty() && !rename) {
            return MAPPER.writeValueAsString(request);
        }

        // WriteoffRequest serializes to a JSON object, so the tree root is an ObjectNode that can
        // take extra keys.
        var node = (ObjectNode) MAPPER.valueToTree(request);
        if (rename) {
            for (var itemNode : node.path("items")) {
                var item = (ObjectNode) itemNode;
                // Items without a serial have no "serial" key, because of NON_EMPTY, so remove
                // returns null and no renamed field is added. With serialField "SerialNumber",
                // {"serial":"A1"} becomes {"SerialNumber":"A1"}.
                var value = item.remove("serial");
                if (value != null) {
                    item.set(serialField, value);
                }
            }
        }
        // Extra fields go into the root as strings after the renaming; a key that matches a
        // standard field such as "date" replaces its value.
        extra.forEach(node::put);

        return MAPPER.writeValueAsString(node);
    }

    /**
     * Error of a writeoff answer, {@code null} if 1C accepted it. An empty body or
     * a body that is not JSON is taken as accepted; a blank error text yields the body itself.
     */
    static String writeoffError(String body, String instance) {
        // A blank body after a 2xx status is taken as success.
        if (body == null || body.isBlank())
            return null;
        JsonNode root;
        try {
            root = MAPPER.readTree(body);
        } catch (Exception e) {
            log.error("1C writeoff answered 2xx with a body that is not JSON, taken as accepted: instance={}, body={}", instance, trim(body));
            return null;
        }
        // For a JSON body, the errorOf rules decide whether the answer is an error.
        var errorText = errorOf(root);
        return errorText != null && errorText.isBlank() ? trim(body) : errorText;
    }

    /**
     * One line of a write-off; gtd_id is left out when null and quantity is written as a JSON
     * number.
     */
    public static class WriteoffItem {
        @JsonProperty("product_id") public final String productId;
        @JsonProperty("gtd_id") @JsonInclude(JsonInclude.Include.NON_NULL) public final String gtdId;
        @JsonProperty("quantity") public final BigDecimal quantity;
        // serial number, omitted when empty
        @JsonProperty("serial") @JsonInclude(JsonInclude.Include.NON_EMPTY) public final String serial;

        /**
         * Makes an item with no serial, so the serial key is left out of the JSON.
         */
        public WriteoffItem(String productId, String gtdId, BigDecimal quantity) {
            this(productId, gtdId, quantity, null);
        }

        public WriteoffItem(String productId, String gtdId, BigDecimal quantity, String serial) {
            this.productId = productId;
            this.gtdId = gtdId;
            this.quantity = quantity;
            this.serial = serial;
        }
    }

    /**
     * Serialized as {"warehouse_name":…, "location_name":…}; null values are still written as JSON
     * null.
     */
    private static class StocksRequest {
        @JsonProperty("warehouse_name") public final String warehouseName;
        @JsonProperty("location_name") public final String locationName;

        StocksRequest(String warehouseName, String locationName) {
            this.warehouseName = warehouseName;
            this.locationName = locationName;
        }
    }

    private static class WriteoffRequest {
        @JsonProperty("process_id") final int processId;
        @JsonProperty("date") final String date;
        @JsonProperty("warehouse_id") final String warehouseId;
        @JsonProperty("items") final List<WriteoffItem> items;

        WriteoffRequest(int processId, LocalDate date, String warehouseId, List<WriteoffItem> items) {
            this.processId = processId;
            this.date = date.toString();
            this.warehouseId = warehouseId;
            this.items = items;
        }
    }

}
