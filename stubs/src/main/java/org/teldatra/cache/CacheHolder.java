// Stand-in for the host: holds the current instance of a cache, built on first use and after each flush.
package org.teldatra.cache;

import java.sql.Connection;

public class CacheHolder<T extends Cache<T>> {
    private final T prototype;
    private volatile T instance;

    public CacheHolder(T prototype) {
        this.prototype = prototype;
    }

    public T getInstance() {
        T result = instance;
        if (result == null) {
            synchronized (this) {
                if (instance == null) {
                    instance = prototype.newInstance();
                }
                result = instance;
            }
        }
        return result;
    }

    /** The next getInstance() builds the cache anew, after the request's changes are committed. */
    public void flush(Connection con) {
        instance = null;
    }
}
