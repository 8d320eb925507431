/*
 * Keeps model types in an in-memory snapshot: a map keyed by type id and a tree under an
 * artificial root with id 0 and title "root". Each snapshot comes from ModelTypeDAO's full list,
 * read by newInstance on a pooled connection. Callers reach it only through static methods that
 * read the CacheHolder instance, and inherited properties are computed over that map by
 * InheritingType.
 */
package org.teldatra.plugin.inventoru.cache;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.teldatra.app.cfg.Setup;
import org.teldatra.cache.Cache;
import org.teldatra.cache.CacheHolder;
import org.teldatra.plugin.inventoru.dao.ModelTypeDAO;
import org.teldatra.plugin.inventoru.model.InheritingType;
import org.teldatra.plugin.inventoru.model.ModelType;
import org.teldatra.plugin.inventoru.model.ModelTypeProperties;
import org.teldatra.util.Log;

public class ModelTypeCache extends Cache<ModelTypeCache> {
    private static final Log log = Log.getLog();

    private static final CacheHolder<ModelTypeCache> HOLDER = new CacheHolder<>(new ModelTypeCache());

    private Map<Integer, ModelType> typeMap;
    private ModelType treeRoot;

    public static Map<Integer, ModelType> getTypeMap() {
        return HOLDER.getInstance().typeMap;
    }

    public static ModelType getType(int id) {
        // Missing ids return null, so callers must check the result.
        return HOLDER.getInstance().typeMap.get(id);
    }

    /** Effective properties resolution — see {@link InheritingType#effective}. */
    public static ModelTypeProperties getEffectiveProperties(int typeId) {
        // Passing ModelTypeProperties::new lets the resolver create properties of the right class
        // for any type in the map.
        return InheritingType.effective(getTypeMap(), typeId, ModelTypeProperties::new);
    }

    public static ModelType getTreeRoot() {
        return HOLDER.getInstance().treeRoot;
    }

    public static void flush(Connection con) {
        HOLDER.flush(con);
    }

    @Override
    protected ModelTypeCache newInstance() {
        var result = new ModelTypeCache();
        try (var con = Setup.getSetup().getDBConnectionFromPool()) {
            // The full list is walked twice, once to fill the map and once to pick the top-level
            // types.
            List<ModelType> list = new ModelTypeDAO(con).getFullList();

            result.typeMap = new HashMap<>();
            for (var t : list) {
                // When ids repeat, the later entry replaces the earlier one.
                result.typeMap.put(t.getId(), t);
            }

            ModelType root = new ModelType();
            root.setId(0);
            root.setTitle("root");
            for (var t : list) {
                // Types whose parent id is positive are left off the root, and only top-level
                // types are added to it.
                if (t.getParentId() != null && t.getParentId() > 0)
                    continue;

                root.addChild(t);
            }
            result.treeRoot = root;
        } catch (Exception e) {
            log.error(e);

            // empty values if cache could not be updated
            result.typeMap = new HashMap<>();
            // On any failure the snapshot is empty: the map has no entries and the root has
            // nothing set here.
            result.treeRoot = new ModelType();
        }
        return result;
    }
}
