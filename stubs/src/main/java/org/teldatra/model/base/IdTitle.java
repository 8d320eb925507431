// Stand-in for the host: an id with a title.
package org.teldatra.model.base;

public class IdTitle {
    protected int id;
    protected String title;

    public IdTitle() {
    }

    public IdTitle(int id, String title) {
        this.id = id;
        this.title = title;
    }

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
}
