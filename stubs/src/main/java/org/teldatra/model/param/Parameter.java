// Stand-in for the host: a parameter definition (host table param_pref).
package org.teldatra.model.param;

public class Parameter {
    private int id;
    private String objectType;
    private String type;
    private String title;

    public Parameter(int id, String objectType, String type, String title) {
        this.id = id;
        this.objectType = objectType;
        this.type = type;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getObjectType() {
        return objectType;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }
}
