package org.teldatra.plugin.inventoru.sync1c.service;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.teldatra.dao.param.ParamValueDAO;
import org.teldatra.plugin.inventoru.dao.StoreDAO;
import org.teldatra.plugin.inventoru.model.Store;
import org.teldatra.plugin.inventoru.sync1c.dao.EngineerWarehouseDAO;
import org.teldatra.plugin.inventoru.sync1c.dao.InstanceDAO;
import org.teldatra.plugin.inventoru.sync1c.model.EngineerWarehouse;
import org.teldatra.plugin.inventoru.sync1c.model.Sync1cConnector;
import org.teldatra.util.Log;

import ru.bgcrm.util.Utils;

/**
 * Identification of a store for synchronization - from the parameters of the store.
 *
 * <p>The 1C identifier, name and location of the warehouse are kept in store parameters
 * configured in the instance.
 *
 * <h3>The mapping is derived from the parameters</h3>
 *
 * The {@code engineer_warehouse} mapping is created or updated from the store parameters.
 */
public class StoreSync {
    private static final Log log = Log.getLog();

    private final Connection con;

    /**
     * Identification of the store for synchronization - directly from its parameters.
     *
     * @param storeId  TELDATRA store ID
     * @param guid     identifier of the 1C warehouse
     * @param name     name of the 1C warehouse
     * @param location 1C location
     */
    public record Identity(int storeId, String guid, String name, String location) {
        public boolean hasGuid() {
            return Utils.notBlankString(guid);
        }

        public boolean hasName() {
            return Utils.notBlankString(name);
        }
    }

    public StoreSync(Connection con) {
        this.con = con;
    }

    /**
     * Parameters of the store for synchronization, read anew on every call.
     */
    public Identity identity(Sync1cConnector instance, int storeId) throws SQLException {
        ParamValueDAO paramDAO = new ParamValueDAO(con);

        return new Identity(storeId,
                value(paramDAO, storeId, instance.getStoreGuidParamId()),
                value(paramDAO, storeId, instance.getStoreNameParamId()),
                value(paramDAO, storeId, instance.getStoreLocationParamId()));
    }

    private String value(ParamValueDAO paramDAO, int storeId, int paramId) throws SQLException {
        // A parameter ID of zero or less means not configured, read as empty.
        if (paramId <= 0)
            return "";

        String value = paramDAO.getParamText(storeId, paramId);
        // Values are trimmed and never null, so Identity fields compare with equals without null
        // checks.
        return value == null ? "" : value.trim();
    }

    /**
     * Stores for synchronization of the instance - with the 1C identifier parameter filled,
     * plus existing stores mapped in {@code engineer_warehouse} of the instance.
     */
    public Set<Integer> storeIds(Sync1cConnector instance) throws SQLException {
        LinkedHashSet<Integer> result = new LinkedHashSet<>();
        StoreDAO storeDAO = new StoreDAO(con);

        Map<Integer, String> withGuid = storeDAO.getByParamNotEmpty(instance.getStoreGuidParamId());
        result.addAll(withGuid.keySet());

        /* Two stores with the same 1C identifier are a configuration defect; only a warning is logged. */
        HashMap<String, Integer> seen = new HashMap<>();
        for (Map.Entry<Integer, String> e : withGuid.entrySet()) {
            Integer other = seen.put(e.getValue(), e.getKey());
            if (other != null) {
                log.warn("Stores {} and {} carry the same 1C id '{}' in parameter {} of instance {}",
                        other, e.getKey(), e.getValue(), instance.getStoreGuidParamId(), instance.getId());
            }
        }

        // Mapped stores are added only if present in the store list, so mappings to removed stores
        // are left out.
        Set<Integer> live = storeDAO.getList(false).stream().map(Store::getId).collect(Collectors.toSet());
        for (EngineerWarehouse ew : new EngineerWarehouseDAO(con).getListByInstance(instance.getId())) {
            if (ew.getStoreId() > 0 && live.contains(ew.getStoreId()))
                result.add(ew.getStoreId());
        }

        return result;
    }

    /**
     * Ensure that {@code engineer_warehouse} has a row for the store with the identity
     * from the store parameters. Creates the row or updates its identity.
     *
     * @return the existing or created mapping
     */
    public EngineerWarehouse mapping(Sync1cConnector instance, int storeId, int userId) throws SQLException {
        EngineerWarehouseDAO ewDAO = new EngineerWarehouseDAO(con);
        Identity identity = identity(instance, storeId);
        Store store = new StoreDAO(con).get(storeId);

        /* Without a 1C identifier a manual one, derived from the store ID, is used. */
        String warehouseId = identity.hasGuid() ? identity.guid() : "manual:" + storeId;
        // The name falls back to the store title, and to an empty string if the store is not
        // found.
        String warehouseName = identity.hasName() ? identity.name()
                : store != null ? store.getTitle() : "";

        EngineerWarehouse existing = ewDAO.getByStoreId(instance.getId(), storeId);

        if (existing != null) {
            // The row is written only when an identity field differs, so repeated calls cause no
            // updates.
            if (!warehouseId.equals(existing.getWarehouseId())
                    || !warehouseName.equals(existing.getWarehouseName())
                    || !identity.location().equals(existing.getLocationName())) {
                ewDAO.updateIdentity(existing.getId(), warehouseId, warehouseName, identity.location());

                existing.setWarehouseId(warehouseId);
                existing.setWarehouseName(warehouseName);
                existing.setLocationName(identity.location());

                log.debug("Mapping {} refreshed from the parameters of store {}", existing.getId(), storeId);
            }

            return existing;
        }

        EngineerWarehouse ew = new EngineerWarehouse();
        ew.setInstanceId(instance.getId());
        ew.setUserId(userId);
        ew.setWarehouseId(warehouseId);
        ew.setWarehouseName(warehouseName);
        ew.setLocationName(identity.location());

        ewDAO.create(ew);
        // The store ID is set by a separate update after create, using the ID create assigned.
        ewDAO.updateStoreId(ew.getId(), storeId);
        ew.setStoreId(storeId);

        log.info("Mapping created from the parameters of store {}: instance={}, warehouseId='{}'",
                storeId, instance.getId(), warehouseId);
        return ew;
    }

    /**
     * Instances in which the store has the 1C identifier parameter filled.
     */
    public List<Sync1cConnector> instancesOf(int storeId) throws SQLException {
        ArrayList<Sync1cConnector> result = new ArrayList<>();
        ParamValueDAO paramDAO = new ParamValueDAO(con);

        // Each instance is checked through its own GUID parameter; an instance without one
        // configured never matches.
        for (Sync1cConnector instance : new InstanceDAO(con).getList(true)) {
            if (Utils.notBlankString(value(paramDAO, storeId, instance.getStoreGuidParamId())))
                result.add(instance);
        }

        return result;
    }
}
