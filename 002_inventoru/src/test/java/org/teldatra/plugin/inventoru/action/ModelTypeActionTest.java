/*
 * Checks the admin tree of model types: saving properties that select device_type parameters, and
 * the tree rules that refuse blank titles, moves under a descendant and deletes of types with
 * subtypes or models. Tests build types through the typeUpdate action and read results straight
 * from inventoru_model_type.
 */
package org.teldatra.plugin.inventoru.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.teldatra.plugin.inventoru.InventoruTestBase;

public class ModelTypeActionTest extends InventoruTestBase {
    private static final String PATH = "/admin/plugin/inventoru/modelType";

    /**
     * Creates a model type without an id and finds it as the highest id with that title, so when
     * titles repeat the newest row is taken.
     */
    private static int create(String title, int parentId) throws Exception {
        ok(PATH, "action", "typeUpdate", "title", title, "parentId", String.valueOf(parentId));
        // The action's answer is not used; the id comes only from this query.
        return Integer.parseInt(value("SELECT MAX(id) FROM inventoru_model_type WHERE title=?", title));
    }

    @Test
    public void propertiesKeepParametersAndConfig() throws Exception {
        // A parameter for the device_type object becomes a choice in the properties form below.
        sql("INSERT INTO param_pref (object, type, title) VALUES ('device_type', 'text', 'Firmware')");
        // The highest param_pref id right after the insert is taken as the new parameter's id.
        int paramId = Integer.parseInt(value("SELECT MAX(id) FROM param_pref"));
        int id = create("Switches", 0);

        assertTrue(page(PATH, "action", "properties", "id", String.valueOf(id)).contains("Firmware"));
        json(PATH, "action", "propertiesUpdate", "id", String.valueOf(id), "param", String.valueOf(paramId), "config", "a=1");

        // Only the chosen parameter id goes into data as param.ids; config a=1 is not part of it.
        assertEquals("param.ids=" + paramId + "\n", value("SELECT data FROM inventoru_model_type WHERE id=?", id));
        // After the save, the parameter's checkbox is shown as checked.
        assertTrue(page(PATH, "action", "properties", "id", String.valueOf(id)).contains("checked"));
    }

    @Test
    public void rulesOfTheTree() throws Exception {
        // A title of a single space counts as empty.
        assertEquals("Наименование не может быть пустым", refused(PATH, "action", "typeUpdate", "title", " "));

        int parent = Integer.parseInt(typeTree(PATH, "inventoru_model_type"));
        int child = create("Access ONT", parent);
        // a type cannot move under its own descendant
        assertEquals("Тип не может быть вложен сам в себя", refused(PATH, "action", "typeUpdate", "id", String.valueOf(parent),
                "title", "Access", "parentId", String.valueOf(child)));
        // parent_id is still 0, the level create uses for top types, so the refused move changed
        // nothing.
        assertEquals("0", value("SELECT parent_id FROM inventoru_model_type WHERE id=?", parent));

        // a type with subtypes or models stays
        assertEquals("Нельзя удалить тип, у которого есть подтипы", refused(PATH, "action", "typeDelete", "id", String.valueOf(parent)));
        // A device model of the child type blocks deleting the child, counted as 1.
        sql("INSERT INTO inventoru_device_type (model, model_type_id) VALUES ('X1', ?)", child);
        assertEquals("Тип используется моделями оборудования (1), удаление невозможно",
                refused(PATH, "action", "typeDelete", "id", String.valueOf(child)));
        sql("DELETE FROM inventoru_device_type WHERE model_type_id=?", child);
        // The child goes first; after that the parent has no subtypes and can be deleted.
        ok(PATH, "action", "typeDelete", "id", String.valueOf(child));
        ok(PATH, "action", "typeDelete", "id", String.valueOf(parent));
        assertNull(value("SELECT id FROM inventoru_model_type WHERE id=?", parent));
    }
}
