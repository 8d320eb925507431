// Stand-in for the 1C accounting server on 127.0.0.1: answers the HTTP-service calls of the
// plug-in's Api1cClient (POST <base>/stocks, POST <base>/writeoff) and the OData calls of its
// ODataClient (GET <base>/odata/<resource>: the balance register, the item catalogue and the
// barcode register, with $filter on the warehouse and $top) from the warehouses, items, serials and
// balances of onec-data.json. Every call needs the data file's user and password (HTTP Basic); a
// write-off lowers the balances it names and takes its serials off.
package org.teldatra.stub;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class OneCServer {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern WAREHOUSE_FILTER = Pattern.compile("Склад_Key eq guid'([^']*)'");

    private final JsonNode data;

    public OneCServer() throws IOException {
        try (InputStream in = OneCServer.class.getResourceAsStream("/onec-data.json")) {
            data = MAPPER.readTree(in);
        }
    }

    public void start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/1c/", this::handle);
        server.start();
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String credentials = data.path("user").asText() + ":" + data.path("password").asText();
            if (!("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
                    .equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                answer(ex, 401, Map.of("error", true, "errorText", "wrong user or password"));
                return;
            }
            String path = ex.getRequestURI().getPath().substring("/1c".length());
            if (path.equals("/stocks") && "POST".equals(ex.getRequestMethod())) {
                answer(ex, 200, stocks(MAPPER.readTree(ex.getRequestBody())));
            } else if (path.equals("/writeoff") && "POST".equals(ex.getRequestMethod())) {
                answer(ex, 200, writeoff(MAPPER.readTree(ex.getRequestBody())));
            } else if (path.startsWith("/odata/")) {
                List<Object> rows = odata(path.substring("/odata/".length()), query(ex.getRequestURI().getRawQuery()));
                if (rows == null) {
                    answer(ex, 404, Map.of("error", "unknown resource " + path));
                } else {
                    answer(ex, 200, Map.of("value", rows));
                }
            } else {
                answer(ex, 404, Map.of("error", true, "errorText", "unknown operation " + path));
            }
        }
    }

    /** Rows of a warehouse found by name and location: one per serial unit, one for the rest. */
    private Map<String, Object> stocks(JsonNode request) {
        JsonNode warehouse = null;
        for (JsonNode w : data.path("warehouses")) {
            if (w.path("name").asText().equals(request.path("warehouse_name").asText())
                    && (request.path("location_name").asText("").isBlank()
                            || w.path("location").asText().equals(request.path("location_name").asText()))) {
                warehouse = w;
            }
        }
        if (warehouse == null) {
            return Map.of("error", true, "errorText", "warehouse not found: " + request.path("warehouse_name").asText());
        }
        List<Object> rows = new ArrayList<>();
        for (JsonNode b : balances(warehouse.path("id").asText())) {
            BigDecimal rest = b.path("quantity").decimalValue();
            for (JsonNode serial : b.path("serials")) {
                rows.add(stock(b, BigDecimal.ONE, serial.asText()));
                rest = rest.subtract(BigDecimal.ONE);
            }
            if (rest.signum() > 0) {
                rows.add(stock(b, rest, null));
            }
        }
        return Map.of("data", rows);
    }

    private Map<String, Object> stock(JsonNode balance, BigDecimal quantity, String serial) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("product_id", balance.path("item").asText());
        row.put("product_name", item(balance.path("item").asText()).path("name").asText());
        row.put("warehouse_id", balance.path("warehouse").asText());
        row.put("stocks", quantity);
        if (serial != null) {
            row.put("serial", serial);
        }
        return row;
    }

    /** Checks every line of the write-off first, then lowers the balances. */
    private Map<String, Object> writeoff(JsonNode request) {
        String warehouseId = request.path("warehouse_id").asText();
        List<ObjectNode> balances = new ArrayList<>();
        for (JsonNode line : request.path("items")) {
            ObjectNode balance = null;
            for (JsonNode b : balances(warehouseId)) {
                if (b.path("item").asText().equals(line.path("product_id").asText())) {
                    balance = (ObjectNode) b;
                }
            }
            BigDecimal quantity = line.path("quantity").decimalValue();
            String serial = line.path("serial").asText("");
            if (balance == null || balance.path("quantity").decimalValue().compareTo(quantity) < 0) {
                return Map.of("error", true, "errorText", "not enough of " + line.path("product_id").asText() + " on " + warehouseId);
            }
            if (!serial.isEmpty() && !serialIndex(balance, serial).isPresent()) {
                return Map.of("error", true, "errorText", "serial " + serial + " is not on " + warehouseId);
            }
            balances.add(balance);
        }
        int i = 0;
        for (JsonNode line : request.path("items")) {
            ObjectNode balance = balances.get(i++);
            balance.put("quantity", balance.path("quantity").decimalValue().subtract(line.path("quantity").decimalValue()));
            String serial = line.path("serial").asText("");
            if (!serial.isEmpty()) {
                ((ArrayNode) balance.path("serials")).remove(serialIndex(balance, serial).getAsInt());
            }
        }
        return Map.of("error", false, "document", "writeoff of process " + request.path("process_id").asInt());
    }

    private static OptionalInt serialIndex(JsonNode balance, String serial) {
        JsonNode serials = balance.path("serials");
        for (int i = 0; i < serials.size(); i++) {
            if (serials.get(i).asText().equals(serial)) {
                return OptionalInt.of(i);
            }
        }
        return OptionalInt.empty();
    }

    /** Rows of an OData resource, null for an unknown one. */
    private List<Object> odata(String resource, Map<String, String> query) {
        List<Object> rows = new ArrayList<>();
        switch (resource) {
            case "AccumulationRegister_ЗапасыНаСкладах/Balance()" -> {
                // Only a Склад_Key equality found anywhere in $filter narrows this resource, and
                // the catalogue and barcode resources read no $filter at all. An OData service
                // evaluates the whole filter expression, but here a second condition joined by
                // and, or a filter on any other field, has no effect.
                Matcher m = WAREHOUSE_FILTER.matcher(query.getOrDefault("$filter", ""));
                String warehouseId = m.find() ? m.group(1) : null;
                for (JsonNode b : data.path("balances")) {
                    if (warehouseId == null || warehouseId.equals(b.path("warehouse").asText())) {
                        rows.add(Map.of("Номенклатура_Key", b.path("item").asText(), "Склад_Key", b.path("warehouse").asText(),
                                "КоличествоBalance", b.path("quantity").decimalValue()));
                    }
                }
            }
            case "Catalog_Номенклатура" -> data.path("items")
                    .forEach(i -> rows.add(Map.of("Ref_Key", i.path("id").asText(), "Description", i.path("name").asText())));
            case "InformationRegister_Штрихкоды" -> data.path("items")
                    .forEach(i -> rows.add(Map.of("Штрихкод", i.path("barcode").asText(), "Номенклатура_Key", i.path("id").asText())));
            default -> {
                return null;
            }
        }
        // $top caps the list here, but other standard OData query options such as $skip, $orderby
        // and $select are ignored, unlike an OData service, which applies them. Rows keep every
        // field and the order of the data file.
        int top = Integer.parseInt(query.getOrDefault("$top", String.valueOf(rows.size())));
        return rows.subList(0, Math.min(top, rows.size()));
    }

    private List<JsonNode> balances(String warehouseId) {
        List<JsonNode> result = new ArrayList<>();
        data.path("balances").forEach(b -> {
            if (b.path("warehouse").asText().equals(warehouseId)) {
                result.add(b);
            }
        });
        return result;
    }

    private JsonNode item(String id) {
        for (JsonNode i : data.path("items")) {
            if (i.path("id").asText().equals(id)) {
                return i;
            }
        }
        return MAPPER.createObjectNode();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                result.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return result;
    }

    private static void answer(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
