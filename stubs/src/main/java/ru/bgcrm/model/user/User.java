// Stand-in for the host: a user with its groups.
package ru.bgcrm.model.user;

import java.util.Set;

public class User {
    private final int id;
    private final String title;
    private final int status;
    private final Set<Integer> groupIds;

    public User(int id, String title, int status, Set<Integer> groupIds) {
        this.id = id;
        this.title = title;
        this.status = status;
        this.groupIds = groupIds;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getStatus() {
        return status;
    }

    public Set<Integer> getGroupIds() {
        return groupIds;
    }
}
