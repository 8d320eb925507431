/*
 * User-defined queue or report: which entity it selects from, its raw config text, the parsed
 * QueueProperties, and the user and group IDs allowed to use it.
 */
package org.teldatra.plugin.inventoru.model.queue;

import java.util.HashSet;
import java.util.Set;

import org.teldatra.model.base.IdTitle;

import ru.bgcrm.model.LastModify;

/**
 * Пользовательская настройка очереди/отчёта.
 */
public class Queue extends IdTitle {

    /**
     * STORE unless setEntity picks another entity.
     */
    private QueueEntity entity = QueueEntity.STORE;
    private String config = "";
    /**
     * Null until setProperties is called; nothing here derives it from config, so the caller
     * builds it, for example with new QueueProperties(config, entity).
     */
    private QueueProperties properties;
    private LastModify lastModify = new LastModify();

    /** Пользователи, могущие использовать очередь. */
    private Set<Integer> userIds = new HashSet<>();

    /** Группы, могущие использовать очередь. */
    private Set<Integer> groupIds = new HashSet<>();

    public QueueEntity getEntity() {
        return entity;
    }

    public void setEntity(QueueEntity entity) {
        this.entity = entity;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    /** Разобранный конфиг — колонки, фильтры, сортировка. */
    public QueueProperties getProperties() {
        return properties;
    }

    public void setProperties(QueueProperties properties) {
        this.properties = properties;
    }

    public Set<Integer> getUserIds() {
        return userIds;
    }

    public void setUserIds(Set<Integer> userIds) {
        // A null argument becomes an empty set, so getUserIds never returns null; setGroupIds does
        // the same for groupIds.
        this.userIds = userIds != null ? userIds : new HashSet<>();
    }

    public Set<Integer> getGroupIds() {
        return groupIds;
    }

    public void setGroupIds(Set<Integer> groupIds) {
        this.groupIds = groupIds != null ? groupIds : new HashSet<>();
    }

    public LastModify getLastModify() {
        return lastModify;
    }

    public void setLastModify(LastModify lastModify) {
        this.lastModify = lastModify;
    }
}
