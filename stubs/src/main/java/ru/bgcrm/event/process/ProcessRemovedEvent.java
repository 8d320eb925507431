// Stand-in for the host: fired when a process is deleted.
package ru.bgcrm.event.process;

import ru.bgcrm.model.process.Process;
import ru.bgcrm.struts.form.DynActionForm;

public class ProcessRemovedEvent {
    private final DynActionForm form;
    private final Process process;

    public ProcessRemovedEvent(DynActionForm form, Process process) {
        this.form = form;
        this.process = process;
    }

    public DynActionForm getForm() {
        return form;
    }

    public Process getProcess() {
        return process;
    }
}
