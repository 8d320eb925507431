package org.teldatra.plugin.inventoru.sync1c.model;

import java.math.BigDecimal;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Balance of a 1C item on a warehouse, one serial unit when serial is set; the JSON names are those
 * of the 1C HTTP service.
 */
public class Api1cStock {
    /**
     * The JSON names come from the annotations, so the Java fields can be renamed freely but the
     * annotation values cannot.
     */
    @JsonProperty("product_id")
    private String productId;
    @JsonProperty("product_name")
    private String productName;
    @JsonProperty("warehouse_id")
    private String warehouseId;
    /**
     * BigDecimal keeps a fractional balance exact, with no double rounding.
     */
    @JsonProperty("stocks")
    private BigDecimal stocks;
    /**
     * Has a getter only; Jackson fills it through the annotated field.
     */
    @JsonProperty("serial")
    private String serial;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setWarehouseId(String warehouseId) {
        this.warehouseId = warehouseId;
    }

    public BigDecimal getStocks() {
        return stocks;
    }

    public void setStocks(BigDecimal stocks) {
        this.stocks = stocks;
    }

    public String getSerial() {
        return serial;
    }
}
