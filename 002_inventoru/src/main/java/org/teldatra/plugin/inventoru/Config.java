package org.teldatra.plugin.inventoru;

import java.util.Set;

import org.teldatra.app.cfg.ConfigMap;
import org.teldatra.app.cfg.SimpleConfigMap;

import ru.bgcrm.util.Utils;

/**
 * Plugin settings read from keys under the "inventoru:" prefix; every value has a default, so the
 * config is always available.
 */
public class Config extends org.teldatra.app.cfg.Config {

    private static final String CONFIG_DEVICE_MAIN_STORE_ID = "device.mainStoreId";
    private static final String CONFIG_PROCESS_PREFIX = "process.";
    private static final String CONFIG_RESERVE_STATUS_IDS = ".reserveStatusIds";
    private static final String CONFIG_SYNC1C_WRITEOFF_STATUS_IDS = ".sync1cWriteoffStatusIds";

    private final ConfigMap config;

    protected Config(ConfigMap config) throws InitStopException {
        super(null);
        this.config = config != null ? config.sub("inventoru:") : SimpleConfigMap.of();
    }

    /**
     * Store a decommissioned device is moved to; 0 or less disables the move.
     */
    public int getDeviceMainStoreId() {
        return config.getInt(CONFIG_DEVICE_MAIN_STORE_ID, 0);
    }

    /**
     * Whether processes of the type have statuses that send their write-offs to 1C.
     */
    public boolean hasSync1cWriteoffStatus(int processTypeId) {
        return !Utils.toIntegerSet(config.get(CONFIG_PROCESS_PREFIX + processTypeId + CONFIG_SYNC1C_WRITEOFF_STATUS_IDS, "")).isEmpty();
    }

    /**
     * Statuses of processes of the type in which their materials may be edited; empty for no limit.
     */
    public Set<Integer> getReserveStatusIds(int processTypeId) {
        return Utils.toIntegerSet(config.get(CONFIG_PROCESS_PREFIX + processTypeId + CONFIG_RESERVE_STATUS_IDS, ""));
    }
}
