// Stand-in for the host: fired before a parameter value of an object changes.
package ru.bgcrm.event;

import org.teldatra.model.param.Parameter;

import ru.bgcrm.struts.form.DynActionForm;

public class ParamChangingEvent {
    private final DynActionForm form;
    private final Parameter parameter;
    private final int objectId;

    public ParamChangingEvent(DynActionForm form, Parameter parameter, int objectId) {
        this.form = form;
        this.parameter = parameter;
        this.objectId = objectId;
    }

    public DynActionForm getForm() {
        return form;
    }

    public Parameter getParameter() {
        return parameter;
    }

    public int getObjectId() {
        return objectId;
    }
}
