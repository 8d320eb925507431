/*
 * Test base for 1C synchronization. Once per test class, a static setup adds two text parameter
 * definitions, one for items and one for stores, and keeps their ids. connector saves an enabled
 * connector whose item and store code fields point at those ids. codedItem and codedStore write
 * codes as param_text rows under the same ids, so the connector and the data share them. All
 * helpers depend on codeParameters having run first, which the BeforeAll annotation ensures.
 */
package org.teldatra.plugin.inventoru.sync1c;

import java.sql.Connection;

import org.junit.jupiter.api.BeforeAll;
import org.teldatra.plugin.inventoru.InventoruTestBase;
import org.teldatra.plugin.inventoru.sync1c.dao.InstanceDAO;
import org.teldatra.plugin.inventoru.sync1c.model.Sync1cConnector;

/**
 * Connectors to the 1C server stand-in and stores and items that carry its codes (onec-data.json).
 */
public abstract class Sync1cTestBase extends InventoruTestBase {
    protected static final String MAIN = "8a2f0c61-3b9e-4d2a-9f10-6c1e2b7d4a01";
    protected static final String FIELD = "8a2f0c61-3b9e-4d2a-9f10-6c1e2b7d4a02";
    protected static final String CABLE = "c41d7e20-5a6b-4f83-8e21-0b9f3c5d6e01";
    protected static final String ONT = "c41d7e20-5a6b-4f83-8e21-0b9f3c5d6e02";
    protected static final String PATCH = "c41d7e20-5a6b-4f83-8e21-0b9f3c5d6e03";
    protected static final String HS_URL = "http://127.0.0.1:8092/1c";

    /**
     * Set by codeParameters and read by connector, codedItem and codedStore. JUnit runs the
     * inherited BeforeAll for each test class, so every class inserts fresh parameter rows and
     * overwrites these fields.
     */
    protected static int itemParam;
    protected static int storeParam;

    @BeforeAll
    static void codeParameters() throws Exception {
        itemParam = sql("INSERT INTO param_pref (object, type, title) VALUES ('item', 'text', '1C code')");
        storeParam = sql("INSERT INTO param_pref (object, type, title) VALUES ('store', 'text', '1C warehouse')");
    }

    /** An enabled connector saved through its DAO. */
    protected static Sync1cConnector connector(String protocol, String url, String password, String config) throws Exception {
        Sync1cConnector c = new Sync1cConnector();
        c.setTitle("1C " + protocol);
        c.setApiUrl(url);
        c.setUsername("erp");
        c.setPassword(password);
        c.setEnabled(true);
        c.setItemExtIdParamId(itemParam);
        c.setStoreExtIdParamId(storeParam);
        c.setProtocol(protocol);
        c.setConfig(config);
        // The save is committed on this connection before it closes.
        try (Connection con = db()) {
            new InstanceDAO(con).update(c);
            con.commit();
        }
        return c;
    }

    protected static Sync1cConnector hs() throws Exception {
        return connector("hs", HS_URL, "erp-pass", "");
    }

    protected static int codedItem(String title, int typeId, String code) throws Exception {
        int id = item(title, typeId);
        // A null code gives an item with no param_text row, so it carries no 1C code.
        if (code != null) {
            sql("INSERT INTO param_text (id, param_id, value) VALUES (?, ?, ?)", id, itemParam, code);
        }
        return id;
    }

    protected static int codedStore(String title, String guid) throws Exception {
        int id = store(title, 1, 0);
        sql("INSERT INTO param_text (id, param_id, value) VALUES (?, ?, ?)", id, storeParam, guid);
        return id;
    }
}
