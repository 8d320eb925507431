/*
 * Fires host events through EventProcessor as the host would and checks what the plug-in's
 * listeners do. When a process is removed, its reserves are released. When a store parameter
 * changes, the user must hold the right and manage that store. Each event runs in its own
 * committed ConnectionSet, so the database effects can be read afterwards. A refusal surfaces as
 * the exception thrown out of processEvent.
 */
package org.teldatra.plugin.inventoru.event;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.teldatra.app.event.EventProcessor;
import org.teldatra.app.exception.BGMessageException;
import org.teldatra.model.param.Parameter;
import org.teldatra.plugin.inventoru.InventoruTestBase;

import ru.bgcrm.event.ParamChangingEvent;
import ru.bgcrm.event.process.ProcessRemovedEvent;
import ru.bgcrm.model.process.Process;
import ru.bgcrm.util.sql.ConnectionSet;

/**
 * The listeners that the plug-in's start class creates, fired as the host fires its events.
 */
public class ListenerTest extends InventoruTestBase {

    /**
     * The commit makes the listeners' writes visible to the balance and value queries that follow.
     * If a listener throws, try-with-resources skips the commit and the exception reaches the
     * caller's assertThrows.
     */
    private static void fire(Object event) throws Exception {
        try (ConnectionSet conSet = new ConnectionSet()) {
            EventProcessor.processEvent(event, conSet);
            conSet.commit();
        }
    }

    @Test
    public void removedProcessReleasesItsReserves() throws Exception {
        int itemId = item("Cable", itemType(false));
        int storeId = store("Main", 0, 0);
        int processId = sql("INSERT INTO process (title) VALUES ('Connection')");
        move("receipt", itemId, storeId, "10", 0, "");
        // A receipt of 10 then a reserve of 4 tied to the process leaves reserved at 4. The
        // reserve movement is kept so its id can find the reversing movement through
        // ref_movement_id.
        var reserve = move("reserve", itemId, storeId, "4", processId, "");
        assertEquals("4", balance("reserved", storeId, itemId));

        // Removing the process takes reserved from 4 to 0 by writing an unreserve movement that
        // points back at the reserve.
        fire(new ProcessRemovedEvent(form(1), new Process(processId, 0, 0)));

        assertEquals("0", balance("reserved", storeId, itemId));
        assertEquals("unreserve", value("SELECT type FROM inventoru_movement WHERE ref_movement_id=?", reserve.getId()));
    }

    @Test
    public void storeParametersNeedRights() throws Exception {
        int groupId = sql("INSERT INTO user_group (title) VALUES ('Engineers')");
        int userId = user("engineer", groupId);
        int ownStore = store("Van", 0, groupId);
        int otherStore = store("Depot", 0, 0);
        // A parameter whose object is "store" is the kind the listener guards; the one with object
        // "item" below is let through.
        Parameter storeParam = new Parameter(1, "store", "text", "Address");

        // Even on the user's own store, one whose group is the user's group, the change is refused
        // while the user holds no permission.
        var refused = assertThrows(BGMessageException.class, () -> fire(new ParamChangingEvent(form(userId), storeParam, ownStore)));
        assertEquals("No permission to edit warehouse parameters", refused.getMessage());

        // With the update permission granted, the own store passes. The store with group 0 is
        // still refused, so the right alone does not open every store.
        grant(userId, "/user/plugin/inventoru/storeParam:update", "stores=RUN");
        assertDoesNotThrow(() -> fire(new ParamChangingEvent(form(userId), storeParam, ownStore)));
        var other = assertThrows(BGMessageException.class, () -> fire(new ParamChangingEvent(form(userId), storeParam, otherStore)));
        assertEquals("No right to manage this store", other.getMessage());

        // parameters of other objects are not guarded
        assertDoesNotThrow(() -> fire(new ParamChangingEvent(form(userId), new Parameter(2, "item", "text", "Color"), otherStore)));
    }
}
