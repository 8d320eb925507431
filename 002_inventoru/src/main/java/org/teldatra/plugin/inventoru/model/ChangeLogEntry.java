/*
 * Holds one change-log record for an object and turns its before and after JSON snapshots into
 * readable difference lines. getDiffLines parses both snapshots, compares them key by key and
 * shows known field names through FIELD_LABELS.
 */
package org.teldatra.plugin.inventoru.model;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Запись в журнале изменений. */
public class ChangeLogEntry {

    /**
     * One shared ObjectMapper parses the snapshots for every entry.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private int id;
    private String objectType;
    private int objectId;
    private String action;
    /**
     * Both snapshots are JSON object texts; either may be null, which is read as an empty map.
     */
    private String preChange;
    private String postChange;
    private int changedBy;
    private Date changedAt;
    private String changeReason;

    /** Поле → читаемое название для отображения в журнале. */
    private static final Map<String, String> FIELD_LABELS = new LinkedHashMap<>();
    static {
        // Keys missing from this map are shown under their raw name.
        FIELD_LABELS.put("equipTypeId", "Тип оборудования");
        FIELD_LABELS.put("storeId", "Склад");
        FIELD_LABELS.put("deviceTypeId", "Модель оборудования");
        FIELD_LABELS.put("name", "Наименование");
        FIELD_LABELS.put("serialNumber", "Серийный номер");
        FIELD_LABELS.put("macAddress", "MAC-адрес");
        FIELD_LABELS.put("assetTag", "Инвентарный номер");
        FIELD_LABELS.put("swVersion", "Версия ПО");
        FIELD_LABELS.put("ip", "IP-адрес");
        FIELD_LABELS.put("login", "Логин");
        FIELD_LABELS.put("parentDeviceId", "Родительское оборудование");
        FIELD_LABELS.put("slotPosition", "Позиция в шасси");
        FIELD_LABELS.put("uplinkPort", "Uplink-порт");
        FIELD_LABELS.put("replacesDeviceId", "Заменяет оборудование");
        FIELD_LABELS.put("decommissionReason", "Причина вывода из эксплуатации");
        FIELD_LABELS.put("vendorAttrs", "Атрибуты вендора");
        FIELD_LABELS.put("zabbixHostId", "ID хоста Zabbix");
        FIELD_LABELS.put("status", "Статус");
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getObjectType() { return objectType; }
    public void setObjectType(String objectType) { this.objectType = objectType; }

    public int getObjectId() { return objectId; }
    public void setObjectId(int objectId) { this.objectId = objectId; }

    public String getAction() { return action; }
    public void setAction(String action) { this.action = action; }

    public String getPreChange() { return preChange; }
    public void setPreChange(String preChange) { this.preChange = preChange; }

    public String getPostChange() { return postChange; }
    public void setPostChange(String postChange) { this.postChange = postChange; }

    public int getChangedBy() { return changedBy; }
    public void setChangedBy(int changedBy) { this.changedBy = changedBy; }

    public Date getChangedAt() { return changedAt; }
    public void setChangedAt(Date changedAt) { this.changedAt = changedAt; }

    public String getChangeReason() { return changeReason; }
    public void setChangeReason(String changeReason) { this.changeReason = changeReason; }

    /** Разница предыдущих и текущих значений в формате списка "поле: старое → новое". */
    public List<String> getDiffLines() {
        var result = new ArrayList<String>();
        try {
            // A null snapshot becomes an empty map, so an entry with no pre-state lists every post
            // field as "null → value".
            var pre = preChange != null ? (Map<String, Object>) MAPPER.readValue(preChange, Map.class) : Map.<String, Object>of();
            var post = postChange != null ? (Map<String, Object>) MAPPER.readValue(postChange, Map.class) : Map.<String, Object>of();
            // The key union keeps pre keys first, in the order the parsed map returns them, then
            // keys found only in post.
            var keys = new LinkedHashSet<String>();
            keys.addAll(pre.keySet());
            keys.addAll(post.keySet());
            for (var key : keys) {
                var oldValue = pre.get(key);
                var newValue = post.get(key);
                // A key missing on one side compares as null. Example: pre {"status":"A","ip":"1"}
                // and post {"status":"B"} give "Статус: A → B" and "IP-адрес: 1 → null".
                if (!Objects.equals(oldValue, newValue)) {
                    var label = FIELD_LABELS.getOrDefault(key, key);
                    result.add(label + ": " + oldValue + " → " + newValue);
                }
            }
        } catch (Exception e) {
            // When parsing fails, the result ends with the action name wrapped in parentheses.
            result.add("(" + action + ")");
        }
        return result;
    }
}
