// Stand-in for the host: a link of a process to an object.
package ru.bgcrm.model;

public class CommonObjectLink {
    private final String linkObjectTitle;

    public CommonObjectLink(String linkObjectTitle) {
        this.linkObjectTitle = linkObjectTitle;
    }

    public String getLinkObjectTitle() {
        return linkObjectTitle;
    }
}
