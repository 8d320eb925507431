/*
 * Covers the queue admin and the queue screens of items, manufacturers, models, stores and
 * movements. Each queue has a config text of numbered column, filter and sort keys, and the screen
 * helper walks a queue from its link on the list page, through the filter form, to the results
 * that the assertions read. Results depend on filters and on who calls: deleted items stay hidden
 * unless a filter asks for them, and a plain user sees only the stores of their group.
 */
package org.teldatra.plugin.inventoru.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.teldatra.plugin.inventoru.InventoruTestBase;

/**
 * The queue admin and the queue screens of each entity: list, filter form and results.
 */
public class QueueScreensTest extends InventoruTestBase {
    private static final String ADMIN = "/admin/plugin/inventoru/queue";

    /** Opens the screen, the filter form and the results of the queue; answers the results page. */
    private static String screen(String path, int queueId, String... filters) throws Exception {
        // The list page must link to this queue's filter, and the filter form must lead on to
        // queueShow.
        assertTrue(page(path).contains("?action=queueFilter&queueId=" + queueId));
        assertTrue(page(path, "action", "queueFilter", "queueId", String.valueOf(queueId)).contains("queueShow"));
        // Four slots come before the filters: with filters filterTitle and x, params reads action,
        // queueShow, queueId, the id, filterTitle, x.
        String[] params = new String[filters.length + 4];
        params[0] = "action";
        params[1] = "queueShow";
        params[2] = "queueId";
        params[3] = String.valueOf(queueId);
        System.arraycopy(filters, 0, params, 4, filters.length);
        return page(path, params);
    }

    @Test
    public void queueAdmin() throws Exception {
        // queue makes a queue for an entity with the given config text and returns its id.
        int id = queue("item", "column.1.value=title\ncolumn.1.title=Name");
        assertTrue(page(ADMIN).contains("item queue"));
        assertTrue(page(ADMIN, "action", "queueGet", "id", String.valueOf(id)).contains("value=\"1\""));
        assertTrue(page(ADMIN, "action", "config", "id", String.valueOf(id)).contains("column.1.title=Name"));

        // A blank title is refused before the entity is checked.
        assertEquals("Наименование не может быть пустым", refused(ADMIN, "action", "queueUpdate", "title", " ", "entity", "item"));
        // An unknown entity name is refused.
        assertEquals("Не указана сущность очереди", refused(ADMIN, "action", "queueUpdate", "title", "Q", "entity", "nothing"));
        assertEquals("Очередь не найдена", refused(ADMIN, "action", "configUpdate", "id", "999999", "config", ""));

        ok(ADMIN, "action", "queueDelete", "id", String.valueOf(id));
        // Once the queue is deleted, the item screen no longer links to it.
        assertFalse(page("/user/plugin/inventoru/item").contains("queueId=" + id + "\""));
    }

    @Test
    public void itemsQueueHidesDeletedUnlessFiltered() throws Exception {
        int typeId = itemType(false);
        int live = item("Live fiber " + typeId, typeId);
        int gone = item("Gone fiber " + typeId, typeId);
        // The item is soft-deleted directly through SQL.
        sql("UPDATE inventoru_item SET deleted_at=NOW() WHERE id=?", gone);
        int queueId = queue("item", "column.1.value=title\ncolumn.1.title=Name\nfilter.1.type=title\nfilter.2.type=deleted");

        // The title filter matches both items through the shared type id, and the deleted one is
        // hidden.
        String shown = screen("/user/plugin/inventoru/item", queueId, "filterTitle", "fiber " + typeId);
        assertTrue(shown.contains("Live fiber") && !shown.contains("Gone fiber"), shown);
        assertTrue(shown.contains("item.do?action=show&id=" + live));
        // filterDeleted=1 brings the deleted item back into the results.
        assertTrue(screen("/user/plugin/inventoru/item", queueId, "filterTitle", "fiber " + typeId, "filterDeleted", "1").contains("Gone fiber"));
    }

    @Test
    public void manufacturersQueue() throws Exception {
        String title = "Maker " + System.nanoTime();
        sql("INSERT INTO inventoru_manufacturer (title, country) VALUES (?, 'CN')", title);
        int queueId = queue("manufacturer", "column.1.value=title\ncolumn.1.title=Name\ncolumn.2.value=country\ncolumn.2.title=Country");
        assertTrue(screen("/user/plugin/inventoru/manufacturer", queueId).contains(title));
    }

    @Test
    public void modelsQueue() throws Exception {
        String title = "Model " + System.nanoTime();
        sql("INSERT INTO inventoru_device_type (model) VALUES (?)", title);
        int queueId = queue("model", "column.1.value=title\ncolumn.1.title=Model");
        assertTrue(screen("/user/plugin/inventoru/model", queueId).contains(title));
    }

    @Test
    public void storesQueueShowsOnlyAccessibleStores() throws Exception {
        int groupId = sql("INSERT INTO user_group (title) VALUES ('Keepers')");
        int userId = user("keeper", groupId);
        String login = value("SELECT login FROM user WHERE id=?", userId);
        String mine = "Mine " + System.nanoTime();
        // Only this store belongs to the user's group; the other store has no group.
        store(mine, 0, groupId);
        String foreign = "Foreign " + System.nanoTime();
        store(foreign, 0, 0);
        String config = "column.1.value=title\ncolumn.1.title=Name\nfilter.1.type=title\nsort.combo.count=1\nsort.mode.1.title=By name\n"
                + "sort.mode.1.columnId=1";
        // The queue is inserted directly and bound to the user through inventoru_queue_user; its
        // config is then saved again through configUpdate.
        sql("INSERT INTO inventoru_queue (entity, title, config) VALUES ('store', 'Stores of keeper', ?)", config);
        int queueId = Integer.parseInt(value("SELECT MAX(id) FROM inventoru_queue"));
        sql("INSERT INTO inventoru_queue_user (queue_id, user_id) VALUES (?, ?)", queueId, userId);
        ok(ADMIN, "action", "configUpdate", "id", String.valueOf(queueId), "config", config);

        // As the keeper, the results list only stores of the keeper's group, sorted by name
        // through sort1.
        String shown = callAs(login + ":x", "/user/plugin/inventoru/store", "action", "queueShow", "queueId", String.valueOf(queueId),
                "sort1", "1").body();
        // Checking the Foreign prefix rules out any foreign store, including those left by earlier
        // runs.
        assertTrue(shown.contains(mine) && !shown.contains("Foreign "), shown);
        // the warehouse administrator sees every store
        assertTrue(screen("/user/plugin/inventoru/store", queue("store", config), "filterTitle", foreign).contains(foreign));
    }

    @Test
    public void movementsQueue() throws Exception {
        int itemId = item("Splitter", itemType(false));
        int storeId = store("Hub", 0, 0);
        move("receipt", itemId, storeId, "3", 0, "");
        int queueId = queue("movement", "column.1.value=item_id\ncolumn.1.title=Item\ncolumn.2.value=type\ncolumn.2.title=Type\n"
                + "filter.1.type=type\nfilter.2.type=store");
        // Filtering by movement type and store narrows the results to this run's receipt.
        String shown = screen("/user/plugin/inventoru/movement", queueId, "type", "receipt", "filterStore", String.valueOf(storeId));
        assertTrue(shown.contains("Splitter") && shown.contains("receipt"), shown);
    }
}
