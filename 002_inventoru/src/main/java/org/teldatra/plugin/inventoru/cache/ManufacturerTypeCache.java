/*
 * Caches manufacturer types for the static lookups: by id through a HashMap, and as a tree through
 * a synthetic root with id 0. newInstance reads every type with ManufacturerTypeDAO on a
 * connection taken from the pool and closed by try-with-resources. flush only delegates to
 * CacheHolder, and getEffectiveProperties resolves inherited properties over the current map.
 */
package org.teldatra.plugin.inventoru.cache;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.teldatra.app.cfg.Setup;
import org.teldatra.cache.Cache;
import org.teldatra.cache.CacheHolder;
import org.teldatra.plugin.inventoru.dao.ManufacturerTypeDAO;
import org.teldatra.plugin.inventoru.model.InheritingType;
import org.teldatra.plugin.inventoru.model.ManufacturerType;
import org.teldatra.plugin.inventoru.model.ManufacturerTypeProperties;
import org.teldatra.util.Log;

public class ManufacturerTypeCache extends Cache<ManufacturerTypeCache> {
    private static final Log log = Log.getLog();

    private static final CacheHolder<ManufacturerTypeCache> HOLDER = new CacheHolder<>(new ManufacturerTypeCache());

    private Map<Integer, ManufacturerType> typeMap;
    private ManufacturerType treeRoot;

    public static Map<Integer, ManufacturerType> getTypeMap() {
        return HOLDER.getInstance().typeMap;
    }

    public static ManufacturerType getType(int id) {
        // Lookups read whatever snapshot the holder holds at that moment, and an unknown id yields
        // null.
        return HOLDER.getInstance().typeMap.get(id);
    }

    /** Effective properties resolution — see {@link InheritingType#effective}. */
    public static ManufacturerTypeProperties getEffectiveProperties(int typeId) {
        // The resolver receives the full map and a way to create an empty
        // ManufacturerTypeProperties.
        return InheritingType.effective(getTypeMap(), typeId, ManufacturerTypeProperties::new);
    }

    public static ManufacturerType getTreeRoot() {
        return HOLDER.getInstance().treeRoot;
    }

    public static void flush(Connection con) {
        HOLDER.flush(con);
    }

    @Override
    protected ManufacturerTypeCache newInstance() {
        var result = new ManufacturerTypeCache();
        // The connection passed to flush is not used here, because the snapshot opens its own
        // pooled connection.
        try (var con = Setup.getSetup().getDBConnectionFromPool()) {
            List<ManufacturerType> list = new ManufacturerTypeDAO(con).getFullList();

            result.typeMap = new HashMap<>();
            for (var t : list) {
                // Indexing finishes before the tree is built, and a repeated id keeps the last
                // type read.
                result.typeMap.put(t.getId(), t);
            }

            ManufacturerType root = new ManufacturerType();
            root.setId(0);
            root.setTitle("root");
            for (var t : list) {
                // A parent id that is null or not positive marks a top-level type, which becomes a
                // direct child of the root.
                if (t.getParentId() != null && t.getParentId() > 0)
                    continue;

                root.addChild(t);
            }
            result.treeRoot = root;
        } catch (Exception e) {
            log.error(e);

            // empty values if cache could not be updated
            result.typeMap = new HashMap<>();
            // When loading fails the error is logged, the map stays empty and the root is a plain
            // ManufacturerType.
            result.treeRoot = new ManufacturerType();
        }
        return result;
    }
}
