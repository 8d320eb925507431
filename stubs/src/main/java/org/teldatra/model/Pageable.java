// Stand-in for the host: a page of search results, page and size from the parameters pageIndex and pageSize.
package org.teldatra.model;

import java.util.ArrayList;
import java.util.List;

import ru.bgcrm.struts.form.DynActionForm;

public class Pageable<T> {
    private final Page page;
    private final List<T> list = new ArrayList<>();

    public Pageable(DynActionForm form, int defaultPageSize) {
        int size = form.getParamInt("pageSize", defaultPageSize);
        page = new Page(Math.max(1, form.getParamInt("pageIndex", 1)), size > 0 ? size : defaultPageSize);
    }

    public Page getPage() {
        return page;
    }

    public List<T> getList() {
        return list;
    }
}
