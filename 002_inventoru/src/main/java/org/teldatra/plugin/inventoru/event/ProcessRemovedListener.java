/*
 * Listens for process removal and, for each reserve movement linked to the removed process,
 * appends an opposite unreserve movement, so stock held for that process is released.
 */
package org.teldatra.plugin.inventoru.event;

import java.sql.Connection;

import org.teldatra.app.event.EventProcessor;
import org.teldatra.plugin.inventoru.dao.MovementDAO;
import org.teldatra.plugin.inventoru.model.Movement;
import org.teldatra.util.Log;

import ru.bgcrm.event.process.ProcessRemovedEvent;
import ru.bgcrm.util.sql.ConnectionSet;

/**
 * При удалении процесса снимает все резервы,
 * привязанные к этому процессу.
 */
public class ProcessRemovedListener {

    private static final Log log = Log.getLog();

    public ProcessRemovedListener() {
        // Subscribing in the constructor makes the listener active as soon as an instance is
        // created.
        EventProcessor.subscribe((e, conSet) -> onProcessRemoved(e, conSet), ProcessRemovedEvent.class);
    }

    private void onProcessRemoved(ProcessRemovedEvent e, ConnectionSet conSet) throws Exception {
        Connection con = conSet.getConnection();
        var movDAO = new MovementDAO(con);
        int processId = e.getProcess().getId();
        int userId = e.getForm().getUserId();

        // Only movements of type reserve get a counter-movement; other types on the process are
        // skipped.
        for (var reserve : movDAO.getListByProcess(processId)) {
            if (!"reserve".equals(reserve.getType())) {
                continue;
            }

            log.info("ProcessRemovedListener: releasing reserve movementId={} for deleted processId={}",
                    reserve.getId(), processId);

            // The unreserve copies item, store and quantity from the reserve, is attributed to the
            // user on the removal event's form, and links back to the reserve through
            // refMovementId.
            var m = new Movement();
            m.setType("unreserve");
            m.setItemId(reserve.getItemId());
            m.setStoreId(reserve.getStoreId());
            m.setQuantity(reserve.getQuantity());
            m.setProcessId(processId);
            m.setUserId(userId);
            m.setSerialNumber("");
            m.setComment("Автоматическое снятие резерва — процесс удалён");
            m.setExtRef("");
            m.setRefMovementId(reserve.getId());

            movDAO.append(m);
        }
    }
}
