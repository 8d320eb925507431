/*
 * Exercises the two ERP clients, the HTTP-service client and the OData client, against the test
 * server at HS_URL with known stock. Stock reads are checked as sums per product. A write-off is
 * checked by the stock it removes, and failures by the error text the clients return.
 * testConnection returns null on success and a message otherwise. getStocks throws for a warehouse
 * the server does not know.
 */
package org.teldatra.plugin.inventoru.sync1c;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.teldatra.plugin.inventoru.sync1c.model.Api1cStock;
import org.teldatra.plugin.inventoru.sync1c.service.Api1cClient;
import org.teldatra.plugin.inventoru.sync1c.service.ODataClient;

/**
 * The HTTP-service and OData clients against the 1C server stand-in.
 */
public class ClientsTest extends Sync1cTestBase {

    /**
     * Sums the stock of every row for the product, so serial rows add up, and gives zero when the
     * product has no row.
     */
    private static BigDecimal stock(List<Api1cStock> rows, String productId) {
        return rows.stream().filter(r -> r.getProductId().equals(productId)).map(Api1cStock::getStocks).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    @Test
    public void httpServiceStocksAndWriteoff() throws Exception {
        var client = new Api1cClient(hs());
        List<Api1cStock> main = client.getStocks("Main warehouse", "");
        // compareTo is used because BigDecimal.equals also compares scale, so 120 and 120.000
        // would differ.
        assertEquals(0, new BigDecimal("120").compareTo(stock(main, CABLE)));
        // The serialised product comes back as two rows that each carry a serial.
        assertEquals(2, main.stream().filter(r -> ONT.equals(r.getProductId()) && r.getSerial() != null).count());
        assertNull(client.testConnection("Main warehouse"));

        BigDecimal before = stock(client.getStocks("Field team", "Van 1"), PATCH);
        // sendWriteoff returns null on success; the field team's stock of the product then reads
        // one less than it did before.
        assertNull(client.sendWriteoff(7, FIELD, List.of(new Api1cClient.WriteoffItem(PATCH, null, BigDecimal.ONE)), Map.of()));
        assertEquals(0, before.subtract(BigDecimal.ONE).compareTo(stock(client.getStocks("Field team", ""), PATCH)));

        // Writing off 1000, more than is held, returns an error text instead of null.
        assertNotNull(client.sendWriteoff(7, FIELD, List.of(new Api1cClient.WriteoffItem(PATCH, null, new BigDecimal("1000"))), Map.of()));
        assertTrue(client.testConnection("Nowhere").contains("1С вернула ошибку"));
        assertThrows(Exception.class, () -> client.getStocks("Nowhere", ""));
    }

    @Test
    public void wrongCredentials() throws Exception {
        // The wrong password gives HTTP 401: the HTTP-service client returns a fixed message, and
        // the OData client returns a text starting with "OData HTTP 401".
        var hs = connector("hs", HS_URL, "wrong", "");
        assertEquals("HTTP 401 — проверьте логин и пароль", new Api1cClient(hs).testConnection("Main warehouse"));
        var odata = connector("odata", HS_URL + "/odata", "wrong", "");
        assertTrue(new ODataClient(odata).testConnection(odata.getODataBalancePath()).startsWith("OData HTTP 401"));
    }

    @Test
    public void odataBalancesAndBarcodes() throws Exception {
        // The last argument passes extra connector settings; here it sets the OData barcode
        // register path.
        var instance = connector("odata", HS_URL + "/odata", "erp-pass", "odata.barcodePath=InformationRegister_Штрихкоды");
        var client = new ODataClient(instance);
        List<Api1cStock> rows = client.fetchStocks(instance.getODataBalancePath(), instance.getODataCatalogPath(),
                instance.getODataItemKeyField(), instance.getODataQtyField(), instance.getODataWarehouseKeyField(), MAIN);
        // Filtered to the MAIN warehouse key, the balance has two rows, and the ONT rows add up to
        // 3.
        assertEquals(2, rows.size());
        assertEquals(0, new BigDecimal("3").compareTo(stock(rows, ONT)));

        // fetchBarcodes maps barcode to product id, so a known barcode resolves to the cable.
        assertEquals(CABLE, client.fetchBarcodes(instance.getODataBarcodePath(), instance.getODataBarcodeCodeField(),
                instance.getODataBarcodeItemKeyField()).get("4600000000011"));
        assertNull(client.testConnection(instance.getODataBalancePath()));
        // A catalog the server lacks answers 404 rather than a thrown exception.
        assertTrue(client.testConnection("Catalog_Nothing").startsWith("OData HTTP 404"));
    }
}
