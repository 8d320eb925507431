/*
 * Restricts a queue search to chosen types and everything beneath them in a type tree. The factory
 * supplies the form parameter name, the SQL column and a supplier of a cache's type map. Each
 * `apply` reads the chosen ids, widens them through `withSubTypes`, and appends `column IN (ids)`
 * to the where part.
 */
package org.teldatra.plugin.inventoru.model.queue.filter;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;

import org.teldatra.model.base.tree.TreeItem;
import org.teldatra.plugin.inventoru.model.queue.QueueSelectParams;

import ru.bgcrm.struts.form.DynActionForm;
import ru.bgcrm.util.Utils;

/**
 * Filters a queue by a tree type.
 * The selected types are expanded with their descendants into a {@code column IN (ids)} clause.
 *
 */
public class TypeFilter
    extends QueueFilter
{
    private final String paramName;
    private final String column;
    /**
     * Called on every `apply`, so the expansion uses the map as it stands at search time.
     */
    private final Supplier<Map<Integer, ? extends TreeItem<Integer, ?>>> types;

    public TypeFilter( int id, String type, String title, String paramName, String column, Supplier<Map<Integer, ? extends TreeItem<Integer, ?>>> types )
    {
        super( id, type, title );
        this.paramName = paramName;
        this.column = column;
        this.types = types;
    }

    @Override
    public void apply( DynActionForm form, QueueSelectParams params )
    {
        var values = form.getParamValues( paramName );
        // No selection leaves the where part untouched.
        if( values == null || values.isEmpty() )
            return;

        params.wherePart.append( " AND " ).append( column ).append( " IN (" )
            .append( Utils.toString( withSubTypes( values, types.get() ) ) ).append( ")" );
    }

    /**
     * @return chosen types plus their descendants.
     */
    static Set<Integer> withSubTypes( Set<Integer> chosen, Map<Integer, ? extends TreeItem<Integer, ?>> types )
    {
        // The TreeSet keeps ids sorted and unique. For example, chosen {5, 7}, where type 5 has
        // child ids 7 and 9, gives {5, 7, 9}. A chosen id missing from the map stays in the
        // result, with no children added.
        var result = new TreeSet<Integer>( chosen );
        for( var id : chosen )
        {
            var type = types.get( id );
            if( type != null )
                result.addAll( type.getAllChildIds() );
        }
        return result;
    }
}
