/*
 * Base for list screens built on user queues. A subclass supplies the entity, the screen title,
 * the optional show action and the optional toolbar JSP. queueScreen lists the current user's
 * queues for that entity, queueFilterScreen builds the filter form with lookup lists chosen by
 * entity and by the filters configured in the queue, and queueShowScreen saves the selected
 * filters to personalization and runs a paged search limited by the entity's access restriction.
 * Both queue-specific screens look the queue up by id through QueueCache.getUserQueue and return
 * empty JSON when it is not found for this user and entity.
 */
package org.teldatra.plugin.inventoru.action;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.struts.action.ActionForward;
import org.teldatra.action.base.BaseAction;
import org.teldatra.app.l10n.Localization;
import org.teldatra.cache.UserCache;
import org.teldatra.model.Pageable;
import org.teldatra.model.base.IdTitle;
import org.teldatra.model.base.tree.TreeItem;
import org.teldatra.plugin.inventoru.cache.EquipTypeCache;
import org.teldatra.plugin.inventoru.cache.ItemTypeCache;
import org.teldatra.plugin.inventoru.cache.ManufacturerTypeCache;
import org.teldatra.plugin.inventoru.cache.ModelTypeCache;
import org.teldatra.plugin.inventoru.cache.QueueCache;
import org.teldatra.plugin.inventoru.cache.StoreTypeCache;
import org.teldatra.plugin.inventoru.dao.ItemDAO;
import org.teldatra.plugin.inventoru.dao.ManufacturerDAO;
import org.teldatra.plugin.inventoru.dao.StoreDAO;
import org.teldatra.plugin.inventoru.dao.queue.QueueDAO;
import org.teldatra.plugin.inventoru.model.queue.Queue;
import org.teldatra.plugin.inventoru.model.queue.QueueEntity;

import ru.bgcrm.servlet.ActionServlet;
import ru.bgcrm.struts.form.DynActionForm;
import ru.bgcrm.util.sql.ConnectionSet;

/**
 * Основа страниц списков с очередями плагина: отображение привязанных к пользователю очередей,
 * форма фильтра очереди, форма результатов.
 */
public abstract class QueueScreenAction extends BaseAction {
    private static final String PATH_JSP = "/WEB-INF/jspf/user/plugin/inventoru/queue";

    protected abstract QueueEntity getEntity();

    protected abstract String getScreenTitle( DynActionForm form );

    /** Действие открытия элемента списка, может быть null */
    protected abstract String getShowAction();

    /** JSP с дополнительными элементами панели инструментов, может быть null */
    protected String getToolbarJsp()
    {
        return null;
    }

    protected ActionForward queueScreen( DynActionForm form, ConnectionSet conSet ) throws Exception
    {
        // Only queues available to the current user for the subclass's entity are listed.
        form.setResponseData( "queueList", QueueCache.getUserQueues( form.getUser(), getEntity() ) );

        form.setResponseData( "screenTitle", getScreenTitle( form ) );
        form.setResponseData( "toolbarJsp", getToolbarJsp() );

        form.setResponseData( "filterAction", getFilterAction() );

        return html( conSet, form, PATH_JSP + "/list.jsp" );
    }

    private String getFilterAction()
    {
        ActionServlet.Action action = getClass().getAnnotation( ActionServlet.Action.class );
        // The filter URL is built from the subclass's own annotation: path
        // "/admin/plugin/inventoru/movement" gives "/admin/plugin/inventoru/movement:queueFilter".
        // Without the annotation the result is null.
        return action == null ? null : action.path() + ":queueFilter";
    }

    protected ActionForward queueFilterScreen( DynActionForm form, ConnectionSet conSet ) throws Exception
    {
        int queueId = form.getParamInt( "queueId", 0 );

        Queue queue = QueueCache.getUserQueue( form.getUser(), queueId, getEntity() );
        // An unknown queue id, or a queue not available to this user for this entity, yields an
        // empty JSON response.
        if( queue == null )
        {
            return json( conSet, form );
        }

        form.setResponseData( "queue", queue );

        if( getEntity() == QueueEntity.STORE )
        {
            form.setResponseData( "statusList", StoreTypeCache.getStatusList() );
            form.setResponseData( "statusMap", StoreTypeCache.getStatusMap() );
        }

        // A store list is offered only for entities that define a store_id field expression. It is
        // narrowed to the user's permitted stores unless the restriction is null.
        if( getEntity().getFieldExpression( "store_id" ) != null )
        {
            var userRestriction = getEntity().accessRestriction( conSet.getConnection(), form );
            var storeList = new StoreDAO( conSet.getConnection() ).getList( true );

            form.setResponseData( "storeList", userRestriction == null ? storeList : storeList.stream().filter( s -> userRestriction.contains( s.getId() ) ).toList() );
        }

        if( getEntity() == QueueEntity.STORE )
        {
            form.setResponseData( "storeTypeList", byTitle( StoreTypeCache.getTypeMap() ) );
        }

        if( getEntity() == QueueEntity.MANUFACTURER )
        {
            form.setResponseData( "manufacturerTypeList", byTitle( ManufacturerTypeCache.getTypeMap() ) );
        }

        // Фильтр "Номенклатура" — если он включён в очереди
        if( hasFilter( queue, "item" ) )
        {
            // The item list is loaded only when the queue's configured filters include one of type
            // "item". Entries are titled with their characteristic.
            form.setResponseData( "itemFilterList",
                new ItemDAO( conSet.getConnection() ).getList( false ).stream()
                    .map( item -> new IdTitle( item.getId(), item.getTitleWithCharacteristic() ) )
                    .toList() );
        }

        // Фильтр "Производитель" — если он включён в очереди
        if( hasFilter( queue, "manufacturer" ) )
        {
            // The manufacturer list is likewise loaded only for a configured "manufacturer"
            // filter.
            form.setResponseData( "manufacturerFilterList",
                new ManufacturerDAO( conSet.getConnection() ).getList().stream()
                    .map( m -> new IdTitle( m.getId(), m.getTitle() ) )
                    .toList() );
        }

        if( getEntity() == QueueEntity.MODEL )
        {
            form.setResponseData( "modelTypeList", byTitle( ModelTypeCache.getTypeMap() ) );
        }

        // The user filter applies to STORE and MOVEMENT. For STORE, an entry with id 0 ("General
        // warehouse") is placed first.
        if( USER_FILTER_ENTITIES.contains( getEntity() ) )
        {
            ArrayList<IdTitle> userList = new ArrayList<>();

            if( getEntity() == QueueEntity.STORE )
            {
                userList.add( new IdTitle( 0, Localization.getLocalizer( Localization.getLang(), "inventoru" ).l( "General warehouse" ) ) );
            }

            // Users with status 1 are left out of the list.
            UserCache.getUserList().stream()
                .filter( user -> user.getStatus() != 1 )
                .forEach( user -> userList.add( new IdTitle( user.getId(), user.getTitle() ) ) );

            form.setResponseData( "userList", userList );
        }

        if( getEntity() == QueueEntity.DEVICE )
        {
            form.setResponseData( "equipTypeList", byTitle( EquipTypeCache.getTypeMap() ) );
        }
        else if( getEntity() == QueueEntity.ITEM )
        {
            form.setResponseData( "itemTypeList", byTitle( ItemTypeCache.getTypeMap() ) );
        }

        return html( conSet, form, PATH_JSP + "/filter.jsp" );
    }
    /** Сущности очереди, для которых показывается фильтр пользователей. */
    private static final Set<QueueEntity> USER_FILTER_ENTITIES =
        Set.of( QueueEntity.STORE, QueueEntity.MOVEMENT );

    private static boolean hasFilter( Queue queue, String type )
    {
        // A filter matches by its type string. For example, "item" matches only filters whose
        // getType() equals "item".
        return queue.getProperties().getFilters().stream()
            .anyMatch( f -> type.equals( f.getType() ) );
    }

    private static <T extends TreeItem<Integer, ?>> List<T> byTitle( Map<Integer, T> types )
    {
        // The map values are copied into a new list before sorting, so the cache map itself is not
        // reordered.
        ArrayList<T> result = new ArrayList<>( types.values() );
        result.sort( Comparator.comparing( TreeItem::getTitle ) );
        return result;
    }

    protected ActionForward queueShowScreen( DynActionForm form, ConnectionSet conSet ) throws Exception
    {
        int queueId = form.getParamInt( "queueId", 0 );
        Queue queue = QueueCache.getUserQueue( form.getUser(), queueId, getEntity() );
        if( queue == null )
        {
            return json( conSet, form );
        }

        String selectedFilters = form.getParam( "selectedFilters" );
        if( selectedFilters != null )
        {
            // The filter selection is stored per queue, so queue 5 uses the key
            // "inventoruQueueSelectedFilters5". It is written only when the parameter is sent.
            updatePersonalization( form, conSet.getConnection(), map -> map.put( "inventoruQueueSelectedFilters" + queueId, selectedFilters ) );
        }

        // The search and its access restriction use the slave connection, while the
        // personalization above is written through the main connection.
        Connection con = conSet.getSlaveConnection();

        // Paging is read from the form, with 25 given as the page size.
        Pageable<Object[]> searchResult = new Pageable<>( form, 25 );

        // The entity's access restriction for this user is passed to the search to limit the
        // returned rows.
        new QueueDAO( con ).search( searchResult, queue, form, getEntity().accessRestriction( con, form ) );

        form.setResponseData( "queue", queue );
        form.setResponseData( "searchResult", searchResult );
        // A null show action from the subclass is passed to the JSP as is.
        form.setResponseData( "showAction", getShowAction() );

        return html( conSet, form, PATH_JSP + "/show.jsp" );
    }
}
