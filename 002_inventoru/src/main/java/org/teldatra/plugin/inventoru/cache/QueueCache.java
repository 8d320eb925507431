/*
 * Keeps every queue in memory, both by id and in load order, and filters queues by entity and by
 * the user's access. A queue is open to a user who is listed in its user ids or who shares at
 * least one group with it. newInstance loads queues through QueueDAO and builds each queue's
 * properties from its config and entity once, at load time.
 */
package org.teldatra.plugin.inventoru.cache;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.teldatra.app.cfg.Setup;
import org.teldatra.cache.Cache;
import org.teldatra.cache.CacheHolder;
import org.teldatra.plugin.inventoru.dao.queue.QueueDAO;
import org.teldatra.plugin.inventoru.model.queue.Queue;
import org.teldatra.plugin.inventoru.model.queue.QueueEntity;
import org.teldatra.plugin.inventoru.model.queue.QueueProperties;
import org.teldatra.util.Log;

import ru.bgcrm.model.user.User;

public class QueueCache extends Cache<QueueCache> {
    private static final Log log = Log.getLog();

    private static final CacheHolder<QueueCache> HOLDER = new CacheHolder<>(new QueueCache());

    private Map<Integer, Queue> queueMap;
    private List<Queue> queueList;

    public static Queue getQueue(int queueId) {
        return HOLDER.getInstance().queueMap.get(queueId);
    }

    public static Queue getUserQueue(User user, int queueId, QueueEntity from) {
        Queue q = getQueue(queueId);

        // Null comes back alike for an unknown id, a queue of another entity and a queue the user
        // may not see.
        if (q != null && q.getEntity() == from) {
            if (q.getUserIds().contains(user.getId()) || !Collections.disjoint(q.getGroupIds(), user.getGroupIds())) {
                return q;
            }
        }

        return null;
    }

    public static List<Queue> getAll() {
        // This is the cached list itself, not a copy.
        return HOLDER.getInstance().queueList;
    }

    public static List<Queue> getUserQueues(User user, QueueEntity from) {
        List<Queue> result = new ArrayList<>();

        // Results keep the order in which QueueDAO returned the queues.
        for (Queue q : HOLDER.getInstance().queueList) {
            if (q.getEntity() == from) {
                if (q.getUserIds().contains(user.getId()) || !Collections.disjoint(q.getGroupIds(), user.getGroupIds())) {
                    result.add(q);
                }
            }
        }

        return result;
    }

    public static void flush(Connection con) {
        HOLDER.flush(con);
    }

    @Override
    protected QueueCache newInstance() {
        var result = new QueueCache();

        // The collections exist before the query, so after a failure the snapshot keeps whatever
        // queues were loaded before the error, possibly none.
        result.queueMap = new HashMap<>();
        result.queueList = new ArrayList<>();

        try (var con = Setup.getSetup().getDBConnectionFromPool()) {
            for (var q : new QueueDAO(con).getAll()) {
                q.setProperties(new QueueProperties(q.getConfig(), q.getEntity()));

                result.queueMap.put(q.getId(), q);
                result.queueList.add(q);
            }
        } catch (Exception e) {
            log.error(e);
        }

        return result;
    }
}
