// Stand-in for the host: one sort option of a queue.
package ru.bgcrm.model.process.queue;

public class SortMode {
    private String title;
    private boolean desc;
    private String orderExpression;
    private int columnPos;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDesc(boolean desc) {
        this.desc = desc;
    }

    public void setOrderExpression(String orderExpression) {
        this.orderExpression = orderExpression;
    }

    public void setColumnPos(int columnPos) {
        this.columnPos = columnPos;
    }

    /** The ORDER BY part of this mode. */
    public String getOrder() {
        return (orderExpression != null ? orderExpression : String.valueOf(columnPos)) + (desc ? " DESC" : "");
    }
}
