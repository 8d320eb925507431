/*
 * Base for the filters of an inventory queue search, plus the factory that builds them from a
 * `filters` config item. `of` reads `type` and `title` from the config and checks that the queued
 * entity can take that filter. The checks use the entity's field expressions, its kind, soft
 * deletion or parameter object type. If the checks fail, `of` logs an error and returns null;
 * otherwise it builds a concrete subclass with a form parameter name and SQL column, then attaches
 * the config through `withConfig`. The public getters delegate to the attached `Filter`, and each
 * subclass's `apply` appends its condition to the select params when a search runs.
 */
package org.teldatra.plugin.inventoru.model.queue.filter;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.teldatra.app.cfg.ConfigMap;
import org.teldatra.app.cfg.SimpleConfigMap;
import org.teldatra.cache.ParameterCache;
import org.teldatra.model.param.Parameter;
import org.teldatra.model.process.queue.filter.Filter;
import org.teldatra.plugin.inventoru.cache.EquipTypeCache;
import org.teldatra.plugin.inventoru.cache.ItemTypeCache;
import org.teldatra.plugin.inventoru.cache.ManufacturerTypeCache;
import org.teldatra.plugin.inventoru.cache.ModelTypeCache;
import org.teldatra.plugin.inventoru.cache.StoreTypeCache;
import org.teldatra.plugin.inventoru.model.Movement;
import org.teldatra.plugin.inventoru.model.queue.QueueEntity;
import org.teldatra.plugin.inventoru.model.queue.QueueSelectParams;
import org.teldatra.util.Log;

import ru.bgcrm.struts.form.DynActionForm;
import ru.bgcrm.util.Utils;

/**
 * A filter of a {@link QueueEntity store queue}. It gets its title and {@link ConfigMap parameters} from a filters config item and is applied to the search of a list that shows that queue.
 *
 */
public abstract class QueueFilter
{
    private static final Log log = Log.getLog();

    /**
     * The date filter type doubles as the entity field name given to `getFieldExpression`, so "dt"
     * needs a matching field on the entity.
     */
    private static final Set<String> FIELD_DATE_FILTERS = Set.of( "dt" );

    /** User columns of entities that have a person of their own. */
    private static final Map<QueueEntity, String> USER_COLUMN = Map.of( QueueEntity.STORE, "t.user_id", QueueEntity.MOVEMENT, "t.user_id" );

    /** Filters by ids, mapped to the entity fields they filter. */
    private static final Map<String, String> ID_FILTERS = Map.of(
        "store", "store_id",
        "item", "item_id",
        "manufacturer", "manufacturer_id" );

    /** Text filters, mapped to the entity fields they search in. */
    private static final Map<String, String> TEXT_FILTERS = Map.of(
        "serialNumber", "serial_number",
        "ip", "ip",
        "country", "country",
        "macAddress", "mac_address",
        "assetTag", "asset_tag" );

    /**
     * Given to the `Filter` built in `withConfig`, so the options and this filter share one id.
     */
    private final int id;
    private final String type;
    private final String title;

    /**
     * This placeholder with id 0 and an empty config map backs the getters until `withConfig`
     * replaces it. Every non-null filter returned by `of` has had `withConfig` called with its
     * real config.
     */
    private Filter options = new Filter( 0, SimpleConfigMap.of() );

    protected QueueFilter( int id, String type, String title )
    {
        this.id = id;
        this.type = type;
        this.title = title;
    }

    public int getId()
    {
        return id;
    }

    public String getType()
    {
        return type;
    }

    public String getTitle()
    {
        return title;
    }

    /**
     * @return the parameters of the filter config item.
     */
    public ConfigMap getConfigMap()
    {
        return options.getConfigMap();
    }

    public List<Integer> getAvailableValues()
    {
        return options.getAvailableValues();
    }

    public Set<Integer> getDefaultValues()
    {
        return options.getDefaultValues();
    }

    public Set<String> getValues()
    {
        return options.getValues();
    }

    public Set<Integer> getOnEmptyValues()
    {
        return options.getOnEmptyValues();
    }

    public String getWidth()
    {
        return options.getWidth();
    }

    public boolean isShow()
    {
        return options.isShow();
    }

    /**
     * Goes through the current options, so the result depends on the config attached by
     * `withConfig`.
     */
    protected String getValues( DynActionForm form, String paramName )
    {
        return options.getValues( form, paramName );
    }

    /**
     * Attaches filter parameters read by the entity filter factory.
     * @param cfg filter parameters.
     * @return this filter.
     */
    QueueFilter withConfig( ConfigMap cfg )
    {
        // Replaces the options wholesale and returns `this`, so the factory can chain it onto a
        // constructor call.
        this.options = new Filter( id, cfg );
        return this;
    }

    /**
     * @return id of the {@link Parameter parameter} that the filter is based on, or {@code 0}.
     */
    public int getParamId()
    {
        // Zero here means the filter has no parameter, and `getParameter` then returns null
        // without touching the cache.
        return 0;
    }

    /**
     * @return field of the entity that the filter is for, or {@code null}.
     */
    public String getField()
    {
        return null;
    }

    /**
     * @return options of the filter, or {@code null}.
     */
    public List<String> getOptions()
    {
        return null;
    }

    /**
     * @return name of the filter form parameter, or {@code null}.
     */
    public String getParamName()
    {
        return null;
    }

    /**
     * @return the {@link Parameter parameter} that the filter is based on, or {@code null}.
     */
    public Parameter getParameter()
    {
        var paramId = getParamId();
        // The cache is consulted only for positive ids; zero or negative ids from subclasses give
        // null.
        return paramId > 0 ? ParameterCache.getParameter( paramId ) : null;
    }

    /**
     * Applies the filter to the select params of a search.
     * @param form form with filter parameter values.
     * @param params select params of the search.
     */
    public abstract void apply( DynActionForm form, QueueSelectParams params );

    private static String paramNameOf( String type )
    {
        // Turns a type into its form parameter name, for example "serialNumber" to
        // "filterSerialNumber" and "store" to "filterStore". It is called only with keys of
        // `ID_FILTERS` and `TEXT_FILTERS`, which are non-empty, so `charAt( 0 )` has a character
        // to read.
        return "filter" + Character.toUpperCase( type.charAt( 0 ) ) + type.substring( 1 );
    }

    private static String defaultTitle( String type )
    {
        // Gives readable titles only for the text filter types; any other type comes back
        // unchanged. `of` uses it only in the text filter branch.
        return switch( type )
        {
            case "serialNumber" -> "Serial Number";
            case "ip" -> "IP Address";
            case "country" -> "Country";
            case "macAddress" -> "MAC Address";
            case "assetTag" -> "Asset Tag";
            default -> type;
        };
    }

    /**
     * Creates store queue filter by its {@code filters} config item and the selected entity.
     * @param id filter id.
     * @param cfg filter parameters.
     * @param entity the entity that the filter is applied to.
     * @return the filter or {@code null} for incorrect config item or for incompatible field/type.
     */
    public static QueueFilter of( int id, ConfigMap cfg, QueueEntity entity )
    {
        // A config without `type` yields "", which matches none of the branches below and ends in
        // the unknown-type log with a null result.
        var type = cfg.get( "type", "" );
        var title = cfg.get( "title", "" );

        // Branches compare the type exactly and the first match wins, so each type reaches at most
        // one constructor.
        if( "title".equals( type ) )
        {
            var column = entity.getFieldExpression( "title" );
            // A null expression means the entity has no title field, and the filter is skipped
            // rather than built with no column.
            if( column == null )
            {
                log.error( "Entity '{}' has no title field, filter 'title' skipped", entity.getId() );
                return null;
            }
            // A blank configured title falls back to the type, so an untitled config shows
            // "title".
            return new FieldTextFilter( id, type, Utils.notBlankString( title ) ? title : type, "filterTitle", column ).withConfig( cfg );
        }
        else if( "status".equals( type ) )
        {
            // Status is checked against warehouses only; any other entity gets null.
            if( entity != QueueEntity.STORE )
            {
                log.error( "Filter 'status' is only available for warehouses, entity is '{}'", entity.getId() );
                return null;
            }
            return new StatusFilter( id, Utils.notBlankString( title ) ? title : type ).withConfig( cfg );
        }
        else if( "equipType".equals( type ) )
        {
            if( entity != QueueEntity.DEVICE )
            {
                log.error( "Filter 'equipType' is only available for equipment, entity is '{}'", entity.getId() );
                return null;
            }
            // The constructor receives a method reference to the cache's type map rather than the
            // map itself, so `TypeFilter` reads the map each time it applies.
            return new TypeFilter( id, type, Utils.notBlankString( title ) ? title : type, "filterEquipType", "t.equip_type_id", EquipTypeCache::getTypeMap ).withConfig( cfg );
        }
        else if( "itemType".equals( type ) )
        {
            if( entity != QueueEntity.ITEM )
            {
                log.error( "Filter 'itemType' is only available for nomenclature, entity is '{}'", entity.getId() );
                return null;
            }
            return new TypeFilter( id, type, Utils.notBlankString( title ) ? title : type, "filterItemType", "t.item_type_id", ItemTypeCache::getTypeMap ).withConfig( cfg );
        }
        else if( "storeType".equals( type ) )
        {
            if( entity != QueueEntity.STORE )
            {
                log.error( "Filter 'storeType' is only available for warehouses, entity is '{}'", entity.getId() );
                return null;
            }
            return new TypeFilter( id, type, Utils.notBlankString( title ) ? title : type, "filterStoreType", "t.store_type_id", StoreTypeCache::getTypeMap ).withConfig( cfg );
        }
        else if( "manufacturerType".equals( type ) )
        {
            if( entity != QueueEntity.MANUFACTURER )
            {
                log.error( "Filter 'manufacturerType' is only available for manufacturers, entity is '{}'", entity.getId() );
                return null;
            }
            return new TypeFilter( id, type, Utils.notBlankString( title ) ? title : type, "filterManufacturerType", "t.manufacturer_type_id", ManufacturerTypeCache::getTypeMap ).withConfig( cfg );
        }
        else if( "modelType".equals( type ) )
        {
            if( entity != QueueEntity.MODEL )
            {
                log.error( "Filter 'modelType' is only available for models, entity is '{}'", entity.getId() );
                return null;
            }
            return new TypeFilter( id, type, Utils.notBlankString( title ) ? title : type, "filterModelType", "t.model_type_id", ModelTypeCache::getTypeMap ).withConfig( cfg );
        }
        else if( "user".equals( type ) )
        {
            // The user column comes from the fixed `USER_COLUMN` map instead of the entity's field
            // expressions, so only STORE and MOVEMENT can take this filter.
            var column = USER_COLUMN.get( entity );
            if( column == null )
            {
                log.error( "Entity '{}' has no person of its own, filter 'user' skipped", entity.getId() );
                return null;
            }
            return new IdsFilter( id, type, Utils.notBlankString( title ) ? title : type, "filterUser", column ).withConfig( cfg );
        }
        else if( ID_FILTERS.containsKey( type ) )
        {
            // Example: type "store" looks up field "store_id" on the entity and, if present,
            // builds an ids filter reading the form parameter "filterStore".
            var field = ID_FILTERS.get( type );
            var column = entity.getFieldExpression( field );
            if( column == null )
            {
                log.error( "Entity '{}' has no field '{}', filter '{}' skipped", entity.getId(), field, type );
                return null;
            }
            return new IdsFilter( id, type, Utils.notBlankString( title ) ? title : type, paramNameOf( type ), column ).withConfig( cfg );
        }
        else if( TEXT_FILTERS.containsKey( type ) )
        {
            // Example: type "macAddress" looks up field "mac_address", reads form parameter
            // "filterMacAddress" and, with no configured title, is shown as "MAC Address".
            var column = entity.getFieldExpression( TEXT_FILTERS.get( type ) );
            if( column == null )
            {
                log.error( "Entity '{}' has no field '{}', filter '{}' skipped", entity.getId(), TEXT_FILTERS.get( type ), type );
                return null;
            }
            return new FieldTextFilter( id, type, Utils.notBlankString( title ) ? title : defaultTitle( type ), paramNameOf( type ), column ).withConfig( cfg );
        }
        else if( FIELD_DATE_FILTERS.contains( type ) )
        {
            // The type itself is the field name here, so "dt" is looked up as field "dt".
            var column = entity.getFieldExpression( type );
            if( column == null )
            {
                log.error( "Entity '{}' has no field '{}', date filter skipped", entity.getId(), type );
                return null;
            }
            return new FieldDateFilter( id, type, Utils.notBlankString( title ) ? title : type, column ).withConfig( cfg );
        }
        else if( "type".equals( type ) && entity == QueueEntity.MOVEMENT )
        {
            // Reached only for MOVEMENT; for any other entity, type "type" falls through the
            // remaining branches to the unknown-type log. Its selectable values are
            // `Movement.TYPES`.
            return new FieldValuesFilter( id, "type", Utils.notBlankString( title ) ? title : type,
                entity.getFieldExpression( "type" ), Movement.TYPES ).withConfig( cfg );
        }
        else if( "deleted".equals( type ) )
        {
            // Only entities with soft deletion accept this filter.
            if( !entity.isSoftDelete() )
            {
                log.error( "Entity '{}' has no deleted_at, filter 'deleted' skipped", entity.getId() );
                return null;
            }
            return new DeletedFilter( id, Utils.notBlankString( title ) ? title : type ).withConfig( cfg );
        }
        else if( type.startsWith( "param:" ) )
        {
            // Parameter filters need the entity to have an object type, since the parameter's
            // object type is compared with it below.
            if( entity.getObjectType() == null )
            {
                log.error( "Entity '{}' has no parameters, filter '{}' skipped", entity.getId(), type );
                return null;
            }
            // Example: "param:12" gives parameter id 12; a result of zero or less is logged as
            // invalid and gives null.
            var paramId = Utils.parseInt( type.substring( "param:".length() ) );
            if( paramId > 0 )
            {
                var parameter = ParameterCache.getParameter( paramId );
                if( parameter == null )
                {
                    log.error( "Parameter {} of filter '{}' does not exist", paramId, type );
                    return null;
                }
                // Rejects a parameter that exists but belongs to a different object type than the
                // one the queue lists.
                if( !entity.getObjectType().equals( parameter.getObjectType() ) )
                {
                    log.error( "Parameter {} belongs to '{}', not to '{}' the queue lists", paramId, parameter.getObjectType(),
                        entity.getObjectType() );
                    return null;
                }
                // Only parameter types listed in `ParamFilter.SUPPORTED_TYPES` get a filter.
                if( !ParamFilter.SUPPORTED_TYPES.contains( parameter.getType() ) )
                {
                    log.error( "Filter by parameter {} of type '{}' is not supported, expected one of {}", paramId, parameter.getType(), ParamFilter.SUPPORTED_TYPES );
                    return null;
                }
                // Unlike the other branches, a blank title falls back to the parameter's own title
                // rather than the type.
                return new ParamFilter( id, type, Utils.isBlankString( title ) ? parameter.getTitle() : title, paramId, parameter.getType() ).withConfig( cfg );
            }
            else
            {
                log.error( "Invalid param filter: {}", type );
            }
            // Reached only after the invalid-id log; every valid id has already returned above.
            return null;
        }
        else
        {
            log.error( "Unknown store queue filter type: {}", type );
        }
        // Reached only after the unknown-type log.
        return null;
    }
}
