/*
 * Admin management of the plugin's queues: listing them from QueueCache, an edit form, save,
 * delete, and a separate editor for a queue's config text. Each write goes through QueueDAO and is
 * followed by QueueCache.flush, so the cached queue list that the list screen and user queue
 * lookups read reflects the change. The general save keeps the stored config, so the config can
 * only be changed through configUpdate.
 */
package org.teldatra.plugin.inventoru.action;

import java.sql.Connection;

import org.apache.struts.action.ActionForward;
import org.teldatra.action.base.BaseAction;
import org.teldatra.app.exception.BGMessageException;
import org.teldatra.plugin.inventoru.cache.QueueCache;
import org.teldatra.plugin.inventoru.dao.queue.QueueDAO;
import org.teldatra.plugin.inventoru.model.queue.Queue;
import org.teldatra.plugin.inventoru.model.queue.QueueEntity;

import ru.bgcrm.servlet.ActionServlet;
import ru.bgcrm.struts.form.DynActionForm;
import ru.bgcrm.util.Utils;
import ru.bgcrm.util.sql.ConnectionSet;

/**
 * Управление очередями плагина (админка).
 */
@ActionServlet.Action(path = "/admin/plugin/inventoru/queue", pathId = true)
public class QueueAdminAction extends BaseAction {
    private static final String PATH_JSP = "/WEB-INF/jspf/admin/plugin/inventoru/queue";

    @Override
    public ActionForward unspecified( DynActionForm form, ConnectionSet conSet ) throws Exception
    {
        form.setResponseData( "queueList", QueueCache.getAll() );

        return html( conSet, form, PATH_JSP + "/list.jsp" );
    }

    public ActionForward queueGet( DynActionForm form, ConnectionSet conSet ) throws Exception
    {
        int id = form.getParamInt( "id", 0 );

        // An id of 0 means a new queue: no "queue" is put into the response and the form opens
        // empty.
        if( id > 0 )
        {
            form.setResponseData( "queue", new QueueDAO( conSet.getConnection() ).get( id ) );
        }

        // All QueueEntity values are offered in the entity selector.
        form.setResponseData( "entityList", QueueEntity.values() );

        return html( conSet, form, PATH_JSP + "/update.jsp" );
    }

    public ActionForward queueUpdate( DynActionForm form, ConnectionSet conSet ) throws Exception
    {
        String title = form.getParam( "title", "" );
        if( Utils.isBlankString( title ) )
        {
            throw new BGMessageException( "Наименование не может быть пустым" );
        }

        // QueueEntity.of returns null for an empty or unknown value, and that case is rejected.
        QueueEntity entity = QueueEntity.of( form.getParam( "entity", "" ) );
        if( entity == null )
        {
            throw new BGMessageException( "Не указана сущность очереди" );
        }

        QueueDAO dao = new QueueDAO( conSet.getConnection() );
        int id = form.getParamInt( "id", 0 );
        // The general form does not edit config. An existing queue keeps its stored config, and a
        // new queue (id 0) starts with an empty one.
        Queue existing = id > 0 ? dao.get( id ) : null;

        Queue queue = new Queue();
        queue.setId( id );
        queue.setEntity( entity );
        queue.setTitle( title );
        queue.setConfig( existing != null ? existing.getConfig() : "" );
        // User and group ids are taken from the multi-valued "user" and "group" parameters.
        queue.setUserIds( form.getParamValues( "user" ) );
        queue.setGroupIds( form.getParamValues( "group" ) );

        dao.update( queue, form.getUserId() );

        // The cache is flushed after the write so that the list and per-user queue lookups see the
        // change.
        QueueCache.flush( conSet.getConnection() );

        return json( conSet, form );
    }

    public ActionForward queueDelete( DynActionForm form, ConnectionSet conSet ) throws Exception
    {
        int id = form.getParamInt( "id", 0 );
        // A missing or non-positive id is ignored, and a plain JSON success response is still
        // returned.
        if( id > 0 )
        {
            new QueueDAO( conSet.getConnection() ).delete( id );
            QueueCache.flush( conSet.getConnection() );
        }

        return json( conSet, form );
    }

    public ActionForward config( DynActionForm form, ConnectionSet conSet ) throws Exception
    {
        int id = form.getParamInt( "id", 0 );

        Queue queue = new QueueDAO( conSet.getConnection() ).get( id );

        form.setResponseData( "queue", queue );

        return html( conSet, form, PATH_JSP + "/config.jsp" );
    }

    public ActionForward configUpdate( DynActionForm form, ConnectionSet conSet ) throws Exception
    {
        int id = form.getParamInt( "id", 0 );

        Connection con = conSet.getConnection();

        Queue queue = new QueueDAO( con ).get( id );
        if( queue == null )
        {
            throw new BGMessageException( "Очередь не найдена" );
        }

        String config = form.getParam( "config" );
        // The config is replaced only when the parameter is present. An absent parameter keeps the
        // stored text.
        if( config != null )
        {
            queue.setConfig( config );
        }

        // The whole loaded queue is written back, with title, entity, users and groups as stored.
        new QueueDAO( con ).update( queue, form.getUserId() );

        QueueCache.flush( con );

        return json( conSet, form );
    }
}
