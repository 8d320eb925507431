package org.teldatra.plugin.inventoru.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.teldatra.test.ActionTestBase;

import com.fasterxml.jackson.databind.JsonNode;

public class ModelTypeActionTest extends ActionTestBase {
    private static final String PATH = "/admin/plugin/inventoru/modelType";

    private static int create(String title, int parentId) throws Exception {
        JsonNode answer = json(PATH, "action", "typeUpdate", "title", title, "parentId", String.valueOf(parentId));
        assertEquals("ok", answer.get("status").asText(), answer.toString());
        return Integer.parseInt(value("SELECT MAX(id) FROM inventoru_model_type WHERE title=?", title));
    }

    @Test
    public void createListEditDelete() throws Exception {
        int id = create("Routers", 0);
        assertTrue(page(PATH).contains("Routers"));
        assertTrue(page(PATH, "action", "typeGet", "id", String.valueOf(id)).contains("value=\"Routers\""));

        json(PATH, "action", "typeUpdate", "id", String.valueOf(id), "title", "Core routers", "parentId", "0");
        assertEquals("Core routers", value("SELECT title FROM inventoru_model_type WHERE id=?", id));

        assertEquals("ok", json(PATH, "action", "typeDelete", "id", String.valueOf(id)).get("status").asText());
        assertNull(value("SELECT id FROM inventoru_model_type WHERE id=?", id));
    }

    @Test
    public void propertiesKeepParametersAndConfig() throws Exception {
        sql("INSERT INTO param_pref (object, type, title) VALUES ('device_type', 'text', 'Firmware')");
        int paramId = Integer.parseInt(value("SELECT MAX(id) FROM param_pref"));
        int id = create("Switches", 0);

        assertTrue(page(PATH, "action", "properties", "id", String.valueOf(id)).contains("Firmware"));
        json(PATH, "action", "propertiesUpdate", "id", String.valueOf(id), "param", String.valueOf(paramId), "config", "a=1");

        assertEquals("param.ids=" + paramId + "\n", value("SELECT data FROM inventoru_model_type WHERE id=?", id));
        assertTrue(page(PATH, "action", "properties", "id", String.valueOf(id)).contains("checked"));
    }

    @Test
    public void rulesOfTheTree() throws Exception {
        assertEquals("error", json(PATH, "action", "typeUpdate", "title", " ").get("status").asText());

        int parent = create("Access", 0);
        int child = create("Access ONT", parent);
        // a type cannot move under its own descendant
        JsonNode loop = json(PATH, "action", "typeUpdate", "id", String.valueOf(parent), "title", "Access", "parentId",
                String.valueOf(child));
        assertEquals("error", loop.get("status").asText());
        assertEquals("0", value("SELECT parent_id FROM inventoru_model_type WHERE id=?", parent));

        // a type with subtypes or models stays
        assertEquals("error", json(PATH, "action", "typeDelete", "id", String.valueOf(parent)).get("status").asText());
        sql("INSERT INTO inventoru_device_type (model, model_type_id) VALUES ('X1', ?)", child);
        assertEquals("error", json(PATH, "action", "typeDelete", "id", String.valueOf(child)).get("status").asText());
        assertEquals(String.valueOf(child), value("SELECT id FROM inventoru_model_type WHERE id=?", child));
    }
}
