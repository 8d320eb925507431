/*
 * Gives the plug-in's tests short helpers that insert rows directly through SQL, drive admin
 * actions through their JSON and page answers, and read results back. The creation helpers answer
 * the new row's id, and later helpers take those ids. So a test builds item types, items, stores,
 * users and processes before it moves stock with move and checks it with balance. Unique titles
 * and logins come from System.nanoTime, so repeated calls in one database do not clash.
 */
package org.teldatra.plugin.inventoru;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;

import org.teldatra.cache.UserCache;
import org.teldatra.plugin.inventoru.cache.ItemTypeCache;
import org.teldatra.plugin.inventoru.dao.MovementDAO;
import org.teldatra.plugin.inventoru.model.Movement;
import org.teldatra.test.ActionTestBase;

import com.fasterxml.jackson.databind.JsonNode;

import ru.bgcrm.struts.form.DynActionForm;

/**
 * Rows of the plug-in that the tests start from.
 */
public abstract class InventoruTestBase extends ActionTestBase {

    protected static int itemType(boolean serialTracked) throws Exception {
        int id = sql("INSERT INTO inventoru_item_type (title, data, config) VALUES ('Type', ?, '')",
                "serial.tracked=" + (serialTracked ? "1" : "0") + "\n");
        // Flushed after the insert so that later reads through the cache see the new type.
        ItemTypeCache.flush(null);
        return id;
    }

    protected static int item(String title, int itemTypeId) throws Exception {
        // The characteristic is empty and the unit is fixed, so only the title and the type vary
        // between items.
        return sql("INSERT INTO inventoru_item (title, characteristic, unit, item_type_id, created_at) VALUES (?, '', 'шт', ?, NOW())",
                title, itemTypeId);
    }

    protected static int store(String title, int userId, int editGroupId) throws Exception {
        // The store type is always 0 here.
        return sql("INSERT INTO inventoru_store (title, user_id, store_type_id, edit_group_id, created_at) VALUES (?, ?, 0, ?, NOW())",
                title, userId, editGroupId);
    }

    /** A process of type 1 in status 1; answers its id. */
    protected static String process() throws Exception {
        return String.valueOf(sql("INSERT INTO process (title, type_id, status_id) VALUES ('Install', 1, 1)"));
    }

    /** A user of its own with the given groups and no permission. */
    protected static int user(String login, int... groupIds) throws Exception {
        // The login gets a nanoTime suffix so that two users made with the same name get distinct
        // logins, while the title stays the plain name; with no group ids, no link rows are
        // written.
        int id = sql("INSERT INTO user (title, login, pswd) VALUES (?, ?, 'x')", login, login + System.nanoTime());
        for (int groupId : groupIds) {
            sql("INSERT INTO user_group_link (user_id, group_id) VALUES (?, ?)", id, groupId);
        }
        return id;
    }

    /** The data of a JSON answer that the action accepted. */
    protected static JsonNode ok(String path, String... params) throws Exception {
        JsonNode answer = json(path, params);
        // The whole answer serves as the failure message, so a failed check shows what the action
        // returned.
        assertEquals("ok", answer.get("status").asText(), answer.toString());
        return answer.get("data");
    }

    /** The message of an answer the action refused. */
    protected static String refused(String path, String... params) throws Exception {
        JsonNode answer = json(path, params);
        assertEquals("error", answer.get("status").asText(), answer.toString());
        return answer.get("message").asText();
    }

    /** Creates a type through its tree screens, renames it and answers its id. */
    protected static String typeTree(String path, String table) throws Exception {
        String title = "Type " + System.nanoTime();
        // The order matters. The id can only be found by its unique title after creation, and the
        // rename step then checks that the edit form reads the new title back.
        assertTrue(page(path, "action", "typeGet").contains("name=\"title\""));
        ok(path, "action", "typeUpdate", "title", title, "parentId", "0");
        String id = value("SELECT id FROM " + table + " WHERE title=?", title);
        assertTrue(page(path).contains(title));
        ok(path, "action", "typeUpdate", "id", id, "title", title + "+", "parentId", "0");
        assertTrue(page(path, "action", "typeGet", "id", id).contains(title + "+"));
        return id;
    }

    /** A queue of the entity for the shipped user. */
    protected static int queue(String entity, String config) throws Exception {
        String title = entity + " queue " + System.nanoTime();
        // Created first for user 1 and then found by its title, because the config call needs the
        // id.
        ok("/admin/plugin/inventoru/queue", "action", "queueUpdate", "title", title, "entity", entity, "user", "1");
        int id = Integer.parseInt(value("SELECT id FROM inventoru_queue WHERE title=?", title));
        ok("/admin/plugin/inventoru/queue", "action", "configUpdate", "id", String.valueOf(id), "config", config);
        return id;
    }

    protected static void grant(int userId, String action, String options) throws Exception {
        // REPLACE removes any row that clashes on a unique key before inserting, so a second call
        // can overwrite an earlier grant instead of adding another.
        sql("REPLACE INTO user_permission (user_id, action, config) VALUES (?, ?, ?)", userId, action, options);
    }

    protected static DynActionForm form(int userId) throws Exception {
        // The connection is closed as soon as the user is loaded.
        try (Connection con = db()) {
            return new DynActionForm(UserCache.getUser(con, userId));
        }
    }

    /** Appends a movement as the program does and commits. */
    protected static Movement move(String type, int itemId, int storeId, String quantity, int processId, String serial) throws Exception {
        Movement m = new Movement();
        m.setType(type);
        m.setItemId(itemId);
        m.setStoreId(storeId);
        m.setQuantity(new BigDecimal(quantity));
        m.setProcessId(processId);
        // Always user 1; comment and extRef are empty strings rather than null.
        m.setUserId(1);
        m.setSerialNumber(serial);
        m.setComment("");
        m.setExtRef("");
        try (Connection con = db()) {
            new MovementDAO(con).append(m);
            // Committed before the connection closes, so the movement stays stored for the checks
            // that follow.
            con.commit();
        }
        return m;
    }

    protected static String balance(String column, int storeId, int itemId) throws Exception {
        // Trailing zeros are stripped and plain notation is kept, so 5.000 reads "5", 0.500 reads
        // "0.5" and 10.000 reads "10" rather than 1E+1.
        return new BigDecimal(value("SELECT " + column + " FROM inventoru_balance WHERE store_id=? AND item_id=?", storeId, itemId))
                .stripTrailingZeros().toPlainString();
    }
}
