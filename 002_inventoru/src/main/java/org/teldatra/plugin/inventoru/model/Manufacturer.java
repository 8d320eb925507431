/*
 * Holds one manufacturer row as plain mutable fields with a getter and a setter for each; no field
 * is checked or derived.
 */
package org.teldatra.plugin.inventoru.model;

/**
 * Equipment manufacturer (table inventoru_manufacturer).
 */
public class Manufacturer {
    /**
     * Both id and manufacturerTypeId are primitive ints, so unset values read as 0 rather than
     * null.
     */
    private int id;
    private String title;
    /**
     * slug and country are stored exactly as set, with no format or uniqueness check here.
     */
    private String slug;
    private String country;
    private int manufacturerTypeId;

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

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public int getManufacturerTypeId() {
        return manufacturerTypeId;
    }

    public void setManufacturerTypeId(int manufacturerTypeId) {
        this.manufacturerTypeId = manufacturerTypeId;
    }
}
