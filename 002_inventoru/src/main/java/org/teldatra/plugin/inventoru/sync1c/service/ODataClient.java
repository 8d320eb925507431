package org.teldatra.plugin.inventoru.sync1c.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.teldatra.plugin.inventoru.sync1c.model.Api1cStock;
import org.teldatra.plugin.inventoru.sync1c.model.Sync1cConnector;
import org.teldatra.util.Log;

/**
 * Reader of balances and barcodes from 1C over the standard OData interface.
 *
 * <p>{@link #fetchStocks} receives balances and item names (a second request
 * with {@code $select}), {@link #fetchBarcodes} - item barcodes.
 *
 * <p>Authorization is HTTP Basic with the credentials of the instance. The base URL,
 * resource paths and field names come from the settings.
 *
 * <p>Errors are not swallowed: an exception is thrown with the HTTP code and
 * the beginning of the response body.
 */
public class ODataClient {
    private static final Log log = Log.getLog();

    private static final int TIMEOUT_MS = 30_000;

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * One pooled HTTP client shared by all ODataClient instances.
     */
    private static final CloseableHttpClient HTTP_CLIENT;
    private static final RequestConfig REQUEST_CONFIG;

    static {
        // The pool allows 10 connections in all and 5 per host, shared by all instances through
        // the static client.
        PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager();
        connManager.setMaxTotal(10);
        connManager.setDefaultMaxPerRoute(5);

        HTTP_CLIENT = HttpClients.custom()
                .setConnectionManager(connManager)
                .build();

        // The same 30 s limit applies to getting a pooled connection, connecting and waiting for
        // data.
        REQUEST_CONFIG = RequestConfig.custom()
                .setConnectTimeout(TIMEOUT_MS)
                .setSocketTimeout(TIMEOUT_MS)
                .setConnectionRequestTimeout(TIMEOUT_MS)
                .build();
    }

    private final Sync1cConnector instance;
    private final String authHeader;

    public ODataClient(Sync1cConnector instance) {
        this.instance = instance;

        // The header is built once per instance; changed credentials need a new client.
        String credentials = instance.getUsername() + ":" + instance.getPassword();
        this.authHeader = "Basic " + Base64.getEncoder()
                .encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Load balances and convert them to the Api1cStock list.
     *
     * @param balancePath   balance resource path relative to the base URL
     * @param catalogPath   item catalog path for names; may be blank - then name = item key
     * @param itemKeyField  balance field with the item key (Ref_Key of the catalog)
     * @param qtyField      balance quantity field
     * @param warehouseKeyField warehouse field in the balance
     * @param warehouseGuid    warehouse GUID to filter by; blank - no filter
     */
    public List<Api1cStock> fetchStocks(String balancePath, String catalogPath, String itemKeyField,
            String qtyField, String warehouseKeyField, String warehouseGuid) throws Exception {
        String url = buildUrl(balancePath) + "?$format=json";
        // The GUID is trimmed and quoted as an OData guid literal, e.g. Warehouse_Key eq
        // guid'...'.
        if (!warehouseGuid.isBlank())
            url += "&$filter=" + encodeQuery(warehouseKeyField + " eq guid'" + warehouseGuid.trim() + "'");

        JsonNode balanceRows = getValueArray(url);
        Map<String, String> names = new HashMap<>();
        if (!catalogPath.isBlank()) {
            // Only Ref_Key and Description are requested to keep the catalog response small.
            String catalogUrl = buildUrl(catalogPath) + "?$format=json"
                    + "&$select=" + encodeQuery("Ref_Key,Description");
            for (JsonNode item : getValueArray(catalogUrl))
                names.put(item.path("Ref_Key").asText(), item.path("Description").asText());
        }

        List<Api1cStock> result = parseBalanceRows(balanceRows, names, itemKeyField, qtyField, warehouseKeyField);

        log.info("OData fetchStocks: instance={}, path={}, rows={}", instance.getTitle(), balancePath, result.size());
        return result;
    }

    /**
     * Parsing of balance rows into Api1cStock.
     *
     * <p>A row without the item key is skipped. A row without the quantity field,
     * or with it being null, is a settings error and an exception is thrown.
     * A non-numeric quantity is an error too.
     *
     * @param balanceRows  balance rows
     * @param names        Ref_Key → name from the catalog (missing - name = key)
     */
    static List<Api1cStock> parseBalanceRows(Iterable<JsonNode> balanceRows, Map<String, String> names,
            String itemKeyField, String qtyField, String warehouseKeyField) throws Exception {
        ArrayList<Api1cStock> result = new ArrayList<>();

        for (JsonNode rec : balanceRows) {
            String itemKey = rec.path(itemKeyField).asText();
            // asText gives an empty string for a missing or null field, so both count as no key.
            if (itemKey.isEmpty()) {
                // a row without the item key is skipped, the rest are processed
                log.warn("OData balance row without '{}' field, skipped: {}", itemKeyField, rec);
                continue;
            }

            JsonNode qtyNode = rec.path(qtyField);
            // A missing quantity is thrown, not skipped: a wrong qtyField would otherwise make
            // every row silently disappear.
            if (qtyNode.isMissingNode() || qtyNode.isNull()) {
                throw new Exception("В строках остатков 1С нет поля «" + qtyField + "» (настройка "
                        + "odata.qtyField): проверьте имя поля, пришло " + fieldNames(rec));
            }

            Api1cStock stock = new Api1cStock();
            stock.setProductId(itemKey);
            // Without a catalog name the key itself is shown as the name.
            stock.setProductName(names.getOrDefault(itemKey, itemKey));
            stock.setWarehouseId(rec.path(warehouseKeyField).asText());
            try {
                // The default "0" applies only to a node without a text value; a numeric node
                // gives its number as text.
                stock.setStocks(new BigDecimal(qtyNode.asText("0")));
            } catch (NumberFormatException e) {
                throw new Exception("Поле «" + qtyField + "» в строке остатков 1С — не число: " + qtyNode.asText());
            }

            result.add(stock);
        }

        return result;
    }

    /**
     * Field names of a row, comma separated, for an error message.
     */
    private static String fieldNames(JsonNode row) {
        ArrayList<String> names = new ArrayList<>();
        row.fieldNames().forEachRemaining(names::add);
        return String.join(", ", names);
    }

    /**
     * Download barcodes into the map "barcode -> item Ref_Key".
     *
     * @param barcodePath    path to the barcodes resource
     * @param codeField      field with the barcode itself
     * @param itemKeyField   field with the item reference (Ref_Key of the item catalog)
     */
    public Map<String, String> fetchBarcodes(String barcodePath, String codeField, String itemKeyField)
            throws Exception {
        HashMap<String, String> result = new HashMap<>();

        String url = buildUrl(barcodePath) + "?$format=json";
        for (JsonNode item : getValueArray(url)) {
            String code = item.path(codeField).asText();
            String itemKey = item.path(itemKeyField).asText();
            // Rows with an empty code or item are dropped; a repeated barcode keeps the last item
            // read.
            if (!code.isEmpty() && !itemKey.isEmpty())
                result.put(code, itemKey);
        }

        log.info("OData fetchBarcodes: instance={}, path={}, rows={}", instance.getTitle(), barcodePath, result.size());
        return result;
    }

    /** Test of the connection - one row from the specified resource. null - ok. */
    public String testConnection(String balancePath) {
        try {
            getValueArray(buildUrl(balancePath) + "?$format=json&$top=1");
            return null;
        } catch (Exception e) {
            // Some exceptions carry no message, so the class name is returned to keep a non-null
            // result meaning failure.
            return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
        }
    }

    /** GET by the URL, returning the array of {"value":[...]}. */
    private JsonNode getValueArray(String url) throws Exception {
        HttpGet httpGet = new HttpGet(url);
        httpGet.setConfig(REQUEST_CONFIG);
        httpGet.setHeader("Authorization", authHeader);
        httpGet.setHeader("Accept", "application/json");

        log.debug("OData GET: {}", url);
        try (CloseableHttpResponse response = HTTP_CLIENT.execute(httpGet)) {
            int status = response.getStatusLine().getStatusCode();
            // The body is read before the status check so the error can quote it.
            String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);

            if (status >= 400)
                throw new Exception("OData HTTP " + status + ": "
                        + (body.length() > 300 ? body.substring(0, 300) : body));

            JsonNode root = MAPPER.readTree(body);
            JsonNode value = root.get("value");
            if (value == null || !value.isArray())
                throw new Exception("OData response has no 'value' array — is the URL a standard.odata resource?");

            return value;
        }
    }

    /**
     * Assemble the URL: base URL without a trailing slash + resource path without a leading slash.
     * Each path segment is URL-encoded, parentheses are kept as they are.
     */
    private String buildUrl(String resourcePath) {
        StringBuilder url = new StringBuilder(instance.getApiUrl().replaceAll("/$", ""));

        for (String segment : resourcePath.replaceAll("^/", "").split("/"))
            url.append('/').append(URLEncoder.encode(segment, StandardCharsets.UTF_8)
                    .replace("+", "%20").replace("%28", "(").replace("%29", ")"));

        return url.toString();
    }

    private static String encodeQuery(String value) {
        // Spaces become %20 for the same reason as in paths.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
