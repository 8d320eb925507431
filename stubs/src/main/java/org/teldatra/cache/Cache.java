// Stand-in for the host: a cache built whole by newInstance().
package org.teldatra.cache;

public abstract class Cache<T extends Cache<T>> {
    protected abstract T newInstance();
}
