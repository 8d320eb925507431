// Stand-in for the host: who changed a row last and when.
package ru.bgcrm.model;

import java.util.Date;

public class LastModify {
    private int userId;
    private Date time;

    public LastModify() {
    }

    public LastModify(int userId, Date time) {
        this.userId = userId;
        this.time = time;
    }
}
