/*
 * Keeps all item types in memory as an id map plus a tree whose root is a synthetic type with id 0
 * titled "root". A snapshot is built by newInstance from ItemTypeDAO's full list on a pooled
 * connection of its own, not the one given to flush. Static readers always go through the holder's
 * current instance, and properties inheritance is delegated to InheritingType.
 */
package org.teldatra.plugin.inventoru.cache;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.teldatra.app.cfg.Setup;
import org.teldatra.cache.Cache;
import org.teldatra.cache.CacheHolder;
import org.teldatra.plugin.inventoru.dao.ItemTypeDAO;
import org.teldatra.plugin.inventoru.model.InheritingType;
import org.teldatra.plugin.inventoru.model.ItemType;
import org.teldatra.plugin.inventoru.model.ItemTypeProperties;
import org.teldatra.util.Log;

public class ItemTypeCache extends Cache<ItemTypeCache> {
    private static final Log log = Log.getLog();

    private static final CacheHolder<ItemTypeCache> HOLDER = new CacheHolder<>(new ItemTypeCache());

    private Map<Integer, ItemType> typeMap;
    private ItemType treeRoot;

    public static Map<Integer, ItemType> getTypeMap() {
        return HOLDER.getInstance().typeMap;
    }

    public static ItemType getType(int id) {
        // An id absent from the snapshot gives null, not an exception.
        return HOLDER.getInstance().typeMap.get(id);
    }

    /** Effective properties resolution — see {@link InheritingType#effective}. */
    public static ItemTypeProperties getEffectiveProperties(int typeId) {
        // The whole type map is handed over so the resolver can follow parents, and
        // ItemTypeProperties::new supplies new property objects.
        return InheritingType.effective(getTypeMap(), typeId, ItemTypeProperties::new);
    }

    public static ItemType getTreeRoot() {
        return HOLDER.getInstance().treeRoot;
    }

    public static void flush(Connection con) {
        HOLDER.flush(con);
    }

    @Override
    protected ItemTypeCache newInstance() {
        var result = new ItemTypeCache();
        try (var con = Setup.getSetup().getDBConnectionFromPool()) {
            List<ItemType> list = new ItemTypeDAO(con).getFullList();

            result.typeMap = new HashMap<>();
            for (var t : list) {
                // A duplicate id in the list is overwritten by its later entry.
                result.typeMap.put(t.getId(), t);
            }

            ItemType root = new ItemType();
            root.setId(0);
            root.setTitle("root");
            for (var t : list) {
                // A type with a positive parent id is skipped here, so only top-level types are
                // attached to the root.
                if (t.getParentId() != null && t.getParentId() > 0)
                    continue;

                root.addChild(t);
            }
            result.treeRoot = root;
        } catch (Exception e) {
            log.error(e);

            // empty values if cache could not be updated
            result.typeMap = new HashMap<>();
            // A load failure is only logged, and the resulting snapshot has an empty map and a
            // bare root with nothing set here.
            result.treeRoot = new ItemType();
        }
        return result;
    }
}
