/*
 * Holds one store status row, with its id, title and display color string, each with a getter and
 * a setter and no validation.
 */
package org.teldatra.plugin.inventoru.model;

/**
 * Status of a store (table inventoru_store_status).
 */
public class StoreStatus {
    private int id;
    private String title;
    private String color;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
