package org.teldatra.plugin.inventoru.model.queue;

import java.util.ArrayList;
import java.util.List;

/** Состояние построения SELECT: queue и накопленные JOIN/WHERE части + параметры плейсхолдеров. */
public class QueueSelectParams {

    /**
     * Builder state for one SELECT; join and where placeholders are kept in separate lists so
     * parameters stay in the order the parts are assembled.
     */
    public Queue queue;
    public StringBuilder joinPart = new StringBuilder();
    public StringBuilder wherePart = new StringBuilder();
    public List<Object> joinParams = new ArrayList<>();
    public List<Object> whereParams = new ArrayList<>();
}
