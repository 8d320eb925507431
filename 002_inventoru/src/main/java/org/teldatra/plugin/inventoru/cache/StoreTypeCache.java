/*
 * Loads store types and store statuses from the database into one cache object and serves them
 * through static getters. Each getter reads whichever instance the holder currently returns.
 * newInstance builds that object: it indexes types by id, hangs top-level types under a virtual
 * root with id 0, and indexes statuses by id. flush passes a connection to the holder's flush. If
 * loading fails, the new object still gets empty collections and a bare root, so the getters
 * return empty data instead of null fields.
 */
package org.teldatra.plugin.inventoru.cache;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.teldatra.app.cfg.Setup;
import org.teldatra.cache.Cache;
import org.teldatra.cache.CacheHolder;
import org.teldatra.plugin.inventoru.dao.StoreStatusDAO;
import org.teldatra.plugin.inventoru.dao.StoreTypeDAO;
import org.teldatra.plugin.inventoru.model.InheritingType;
import org.teldatra.plugin.inventoru.model.StoreStatus;
import org.teldatra.plugin.inventoru.model.StoreType;
import org.teldatra.plugin.inventoru.model.StoreTypeProperties;
import org.teldatra.util.Log;

public class StoreTypeCache extends Cache<StoreTypeCache> {
    private static final Log log = Log.getLog();
    private static final CacheHolder<StoreTypeCache> HOLDER = new CacheHolder<>(new StoreTypeCache());

    private Map<Integer, StoreType> typeMap;
    private StoreType treeRoot;
    private List<StoreStatus> statusList;
    private Map<Integer, StoreStatus> statusMap;

    public static Map<Integer, StoreType> getTypeMap() {
        return HOLDER.getInstance().typeMap;
    }

    public static StoreType getType(int id) {
        return HOLDER.getInstance().typeMap.get(id);
    }

    public static StoreTypeProperties getEffectiveProperties(int typeId) {
        // The merging itself is done by InheritingType.effective; this passes it the current type
        // map, the requested id and a constructor for new StoreTypeProperties objects.
        return InheritingType.effective(getTypeMap(), typeId, StoreTypeProperties::new);
    }

    public static StoreType getTreeRoot() {
        return HOLDER.getInstance().treeRoot;
    }

    public static List<StoreStatus> getStatusList() {
        return HOLDER.getInstance().statusList;
    }

    public static Map<Integer, StoreStatus> getStatusMap() {
        return HOLDER.getInstance().statusMap;
    }

    public static void flush(Connection con) {
        HOLDER.flush(con);
    }

    @Override
    protected StoreTypeCache newInstance() {
        // Fills a separate object rather than this one; the getters only see it once the holder
        // returns it.
        var result = new StoreTypeCache();

        // One pooled connection serves both DAOs and is closed by try-with-resources when loading
        // ends or fails.
        try (var con = Setup.getSetup().getDBConnectionFromPool()) {
            var typeDAO = new StoreTypeDAO(con);
            var list = typeDAO.getFullList();

            result.typeMap = new HashMap<>();
            for (var type : list) result.typeMap.put(type.getId(), type);

            // Build virtual root node with top-level categories as children.
            // Top-level = parentId == null OR parentId <= 0.
            var root = new StoreType();
            root.setId(0);
            root.setTitle("root");
            for (var type : list) {
                // A type with parentId null, 0 or negative goes under the root; a type with
                // parentId 5, for example, is skipped here.
                if (type.getParentId() != null && type.getParentId() > 0) continue;
                root.addChild(type);
            }
            result.treeRoot = root;

            // Cache store statuses
            result.statusList = new StoreStatusDAO(con).getList();
            result.statusMap = new HashMap<>();
            for (var s : result.statusList) result.statusMap.put(s.getId(), s);
        } catch (Exception e) {
            log.error(e);
            result.typeMap = new HashMap<>();
            result.treeRoot = new StoreType();
            result.statusList = List.of();
            result.statusMap = new HashMap<>();
        }

        return result;
    }
}
