// Stand-in for the host: a process (host table process).
package ru.bgcrm.model.process;

public class Process {
    private final int id;
    private final int typeId;
    private final int statusId;

    public Process(int id, int typeId, int statusId) {
        this.id = id;
        this.typeId = typeId;
        this.statusId = statusId;
    }

    public int getId() {
        return id;
    }

    public int getTypeId() {
        return typeId;
    }

    public int getStatusId() {
        return statusId;
    }
}
