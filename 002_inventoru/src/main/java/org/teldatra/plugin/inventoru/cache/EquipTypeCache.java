/*
 * Holds an in-memory snapshot of all equipment types, read through static methods: a map from id
 * to type and a tree under a synthetic root with id 0. newInstance builds each snapshot from
 * EquipTypeDAO on its own pooled connection, and flush hands the rebuild to the shared
 * CacheHolder. Effective properties are resolved over the whole map by InheritingType.
 */
package org.teldatra.plugin.inventoru.cache;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.teldatra.app.cfg.Setup;
import org.teldatra.cache.Cache;
import org.teldatra.cache.CacheHolder;
import org.teldatra.plugin.inventoru.dao.EquipTypeDAO;
import org.teldatra.plugin.inventoru.model.EquipType;
import org.teldatra.plugin.inventoru.model.EquipTypeProperties;
import org.teldatra.plugin.inventoru.model.InheritingType;
import org.teldatra.util.Log;

public class EquipTypeCache extends Cache<EquipTypeCache> {
    private static final Log log = Log.getLog();

    private static final CacheHolder<EquipTypeCache> HOLDER = new CacheHolder<>(new EquipTypeCache());

    private Map<Integer, EquipType> typeMap;
    private EquipType treeRoot;

    public static Map<Integer, EquipType> getTypeMap() {
        return HOLDER.getInstance().typeMap;
    }

    public static EquipType getType(int id) {
        // The int is boxed for the lookup, and an unknown id gives null.
        return HOLDER.getInstance().typeMap.get(id);
    }

    /** Effective properties resolution — see {@link InheritingType#effective}.
        @param typeId id of the type to resolve */
    public static EquipTypeProperties getEffectiveProperties(int typeId) {
        // The constructor reference lets the resolver create an EquipTypeProperties wherever it
        // needs a new one.
        return InheritingType.effective(getTypeMap(), typeId, EquipTypeProperties::new);
    }

    public static EquipType getTreeRoot() {
        return HOLDER.getInstance().treeRoot;
    }

    public static void flush(Connection con) {
        HOLDER.flush(con);
    }

    @Override
    protected EquipTypeCache newInstance() {
        var result = new EquipTypeCache();
        try (var con = Setup.getSetup().getDBConnectionFromPool()) {
            List<EquipType> list = new EquipTypeDAO(con).getFullList();

            result.typeMap = new HashMap<>();
            for (var t : list) {
                result.typeMap.put(t.getId(), t);
            }

            EquipType root = new EquipType();
            root.setId(0);
            root.setTitle("root");
            for (var t : list) {
                // Only types with a null or non-positive parent id hang directly under the root.
                if (t.getParentId() != null && t.getParentId() > 0)
                    continue;

                root.addChild(t);
            }
            result.treeRoot = root;
        } catch (Exception e) {
            log.error(e);

            // empty values if cache could not be updated
            result.typeMap = new HashMap<>();
            // After a failure the map is empty, so getType returns null for every id, and no id,
            // title or children are set on this root here.
            result.treeRoot = new EquipType();
        }
        return result;
    }
}
