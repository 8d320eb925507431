package org.teldatra.plugin.inventoru.service;

import java.sql.Connection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.teldatra.app.cfg.ConfigMap;
import org.teldatra.app.exception.BGMessageException;
import org.teldatra.cache.UserCache;
import org.teldatra.plugin.inventoru.dao.StoreAccessDAO;
import org.teldatra.plugin.inventoru.dao.StoreDAO;
import org.teldatra.plugin.inventoru.model.Store;

import ru.bgcrm.model.user.User;
import ru.bgcrm.struts.form.DynActionForm;
import ru.bgcrm.util.Utils;

/**
 * Resolves the warehouses available to a user for an action, by the options
 * of the action's permission. The warehouse administrator gets every warehouse.
 */
public class StoreAccessService {
    private static final String PERMISSION_ADMIN = "/admin/plugin/inventoru/store:accessList";

    public static final String PERMISSION_PARAM_UPDATE = "/user/plugin/inventoru/storeParam:update";

    /** Permission option: the warehouse scope, a {@link Scope} name. */
    public static final String OPTION_STORES = "stores";

    /** Permission option: a list of warehouse type ids. */
    public static final String OPTION_STORE_TYPES = "storeTypeIds";

    private StoreAccessService() {
    }

    /**
     * The warehouse ids available to the user, or {@code null} for the
     * administrator (every warehouse).
     */
    public static Set<Integer> accessibleStoreIds(Connection con, DynActionForm form) throws Exception {
        // the administrator sees every warehouse
        if (UserCache.getPerm(form.getUserId(), PERMISSION_ADMIN) != null) {
            // Null here means "no restriction", not "no warehouses"; callers must test for null
            // before using the set.
            return null;
        }

        return ownStoreIds(con, form);
    }

    /**
     * The working warehouses of the form's user, see {@link #workingStoreIds(Connection, User)}.
     */
    public static Set<Integer> ownStoreIds(Connection con, DynActionForm form) throws Exception {
        return workingStoreIds(con, form.getUser());
    }

    /**
     * The warehouses the user has any relation to: active access records of the
     * user or its groups, warehouses edited by its groups and owned ones.
     */
    public static Set<Integer> workingStoreIds(Connection con, User user) throws Exception {
        Set<Integer> groupIds = user.getGroupIds();
        // The returned set is extended in place below, so the DAO result must be mutable.
        Set<Integer> ids = new StoreAccessDAO(con).getActiveStoreIds(user.getId(), groupIds, new Date());
        ids.addAll(new StoreDAO(con).getIdsByEditGroupIds(groupIds));
        ids.addAll(new StoreDAO(con).getIdsByOwner(user.getId()));
        return ids;
    }

    /**
     * Read from the permission option by name, ignoring case and surrounding spaces; an unknown or
     * empty value falls back to the caller's default.
     */
    public enum Scope {
        /** The warehouses edited by groups of the user. */
        RUN,
        /** The working warehouses of the user. */
        WORK,
        /** Every warehouse, narrowed only by the type option. */
        ALL;

        static Scope of(String value, Scope defaultScope) {
            for (Scope scope : values()) {
                if (scope.name().equalsIgnoreCase(value.trim())) {
                    return scope;
                }
            }
            return defaultScope;
        }
    }

    /**
     * Warehouse ids offered for a user action.
     *
     * <p>Administrator - {@code null} (every warehouse). Other - resolved from
     * the options of the action's permission.</p>
     *
     * @param defaultScope the scope used when the permission does not state one
     */
    public static Set<Integer> storeIds(Connection con, DynActionForm form, String action, Scope defaultScope) throws Exception {
        if (isAdmin(form)) {
            return null;
        }

        return storeIds(con, form, UserCache.getPerm(form.getUserId(), action), defaultScope);
    }

    /**
     * The same as {@link #storeIds(Connection, DynActionForm, String, Scope)} but
     * by the already received permission options.
     */
    public static Set<Integer> storeIds(Connection con, DynActionForm form, ConfigMap perm, Scope defaultScope) throws Exception {
        if (isAdmin(form)) {
            return null;
        }

        return resolve(con, form.getUser(), perm, defaultScope);
    }

    /**
     * The warehouses a working action may touch: resolved from the action's
     * permission with {@link Scope#WORK} as the default scope.
     */
    public static Set<Integer> workStoreIds(Connection con, DynActionForm form, String action) throws Exception {
        // Unlike storeIds, the administrator is not short-circuited here and gets its own working
        // warehouses.
        return resolve(con, form.getUser(), UserCache.getPerm(form.getUserId(), action), Scope.WORK);
    }

    /**
     * The warehouse ids from permission options: the scope of the offered
     * warehouses ({@link Scope}) and, optionally, a warehouse type restriction —
     * the option {@value #OPTION_STORE_TYPES} of comma-separated warehouse type ids.
     */
    public static Set<Integer> resolve(Connection con, User user, ConfigMap perm, Scope defaultScope) throws Exception {
        if (perm == null) {
            // Without the action's permission the user gets an empty set, so nothing is offered at
            // all.
            return new HashSet<>();
        }

        Set<Integer> ids = switch (Scope.of(perm.get(OPTION_STORES, ""), defaultScope)) {
            case RUN -> runStoreIds(con, user);
            case WORK -> workingStoreIds(con, user);
            // ALL yields null (every warehouse) unless the type option narrows it below.
            case ALL -> null;
        };

        // The type filter uses only non-deleted warehouses, so with ALL plus types a deleted
        // warehouse never appears in the result.
        Set<Integer> typeIds = Utils.toIntegerSet(perm.get(OPTION_STORE_TYPES, ""));

        if (!typeIds.isEmpty()) {
            Set<Integer> ofTypes = new StoreDAO(con).getList(false).stream()
                    .filter(s -> typeIds.contains(s.getStoreTypeId()))
                    .map(Store::getId)
                    .collect(Collectors.toSet());
            if (ids == null) {
                ids = ofTypes;
            } else {
                // Intersection changes the set built by the scope step; it is a fresh set from the
                // DAO calls.
                ids.retainAll(ofTypes);
            }
        }

        return ids;
    }

    /**
     * Whether an action may act with the warehouse.
     * The administrator ({@code null} ids) may act on every, otherwise only on
     * the warehouses of its scope.
     */
    public static boolean allowed(Connection con, DynActionForm form, String action, Scope defaultScope, Store store) throws Exception {
        if (store == null) {
            return false;
        }

        Set<Integer> ids = storeIds(con, form, action, defaultScope);
        if (ids == null || ids.contains(store.getId())) {
            return true;
        }

        // a deleted warehouse may be missing in the resolved ids,
        // so it is checked directly against the permission options
        if (!store.isDeleted()) {
            return false;
        }

        ConfigMap perm = UserCache.getPerm(form.getUserId(), action);
        if (perm == null) {
            return false;
        }

        Set<Integer> typeIds = Utils.toIntegerSet(perm.get(OPTION_STORE_TYPES, ""));
        if (!typeIds.isEmpty() && !typeIds.contains(store.getStoreTypeId())) {
            return false;
        }

        return switch (Scope.of(perm.get(OPTION_STORES, ""), defaultScope)) {
            case RUN -> isEditGroupMember(form, store);
            // The direct check covers ownership and edit-group membership but not the access
            // records used for WORK in workingStoreIds.
            case WORK -> store.getUserId() == form.getUserId()
                    || isEditGroupMember(form, store);
            case ALL -> true;
        };
    }

    /**
     * Whether an action may act with the warehouse of the given id.
     * Same as {@link #allowed(Connection, DynActionForm, String, Scope, Store)}
     * but loads a deleted warehouse by its id.
     */
    public static boolean allowed(Connection con, DynActionForm form, String action, Scope defaultScope, int storeId) throws Exception {
        Set<Integer> ids = storeIds(con, form, action, defaultScope);
        if (ids == null || ids.contains(storeId)) {
            return true;
        }

        // Ids of zero or below are not loaded and are refused.
        Store store = storeId > 0 ? new StoreDAO(con).get(storeId) : null;
        // Delegating repeats the storeIds resolution; it is reached only for a deleted warehouse.
        return store != null && store.isDeleted() && allowed(con, form, action, defaultScope, store);
    }

    /** The warehouse scope of the action under the user's permission. */
    public static Scope scope(DynActionForm form, String action, Scope defaultScope) {
        if (isAdmin(form)) {
            return Scope.ALL;
        }

        ConfigMap perm = UserCache.getPerm(form.getUserId(), action);
        // Without a permission the default scope is returned, although resolve gives no warehouses
        // for the same case.
        return perm == null ? defaultScope : Scope.of(perm.get(OPTION_STORES, ""), defaultScope);
    }

    /** Warehouses edited by groups of the user. */
    public static Set<Integer> runStoreIds(Connection con, User user) throws Exception {
        return new StoreDAO(con).getIdsByEditGroupIds(user.getGroupIds());
    }

    /** Whether the user is a member of the warehouse's edit group. */
    public static boolean isEditGroupMember(DynActionForm form, Store store) {
        // An edit group id of zero or below means the warehouse has no edit group.
        return store != null && store.getEditGroupId() > 0
                && form.getUser().getGroupIds().contains(store.getEditGroupId());
    }

    /** Whether the user may edit the parameters of warehouses. */
    public static boolean canEditParams(DynActionForm form) {
        return UserCache.getPerm(form.getUserId(), PERMISSION_PARAM_UPDATE) != null;
    }

    /** Whether the user is the warehouse administrator. */
    public static boolean isAdmin(DynActionForm form) {
        return UserCache.getPerm(form.getUserId(), PERMISSION_ADMIN) != null;
    }

    /** Fails when the user may not administer the warehouse access. */
    public static void checkAdmin(DynActionForm form) throws BGMessageException {
        if (UserCache.getPerm(form.getUserId(), PERMISSION_ADMIN) == null) {
            throw new BGMessageException("Access to warehouses is managed by the warehouse administrator");
        }
    }
}
