/*
 * Adds a status condition to a warehouse search: the `filterStatus` form values, joined by
 * `Utils.toString`, go into a `t.status_id IN (...)` clause, and a blank value adds nothing.
 */
package org.teldatra.plugin.inventoru.model.queue.filter;

import org.teldatra.plugin.inventoru.model.queue.QueueSelectParams;

import ru.bgcrm.struts.form.DynActionForm;
import ru.bgcrm.util.Utils;

/**
 * Filters a warehouse queue by status.
 *
 */
public class StatusFilter
    extends QueueFilter
{
    public StatusFilter( int id, String title )
    {
        super( id, "status", title );
    }

    @Override
    public void apply( DynActionForm form, QueueSelectParams params )
    {
        var values = Utils.toString( form.getParamValues( "filterStatus" ) );
        if( Utils.isBlankString( values ) )
            return;

        params.wherePart.append( " AND t.status_id IN (" ).append( values ).append( ")" );
    }
}
