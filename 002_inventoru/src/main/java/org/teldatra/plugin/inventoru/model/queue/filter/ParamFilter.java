/*
 * Filters queue rows by the value of one parameter, choosing a strategy from the parameter type
 * given at construction. apply dispatches to a per-type method that reads form fields named with
 * the parameter id and appends SQL to the shared QueueSelectParams: joins with their placeholders
 * go to joinPart and joinParams, and conditions go to wherePart and whereParams. Each method
 * returns without touching the query when its inputs are empty, and every join alias embeds the
 * parameter id, so aliases differ between parameters. Types outside these branches add nothing.
 */
package org.teldatra.plugin.inventoru.model.queue.filter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import org.teldatra.plugin.inventoru.model.queue.QueueSelectParams;
import org.teldatra.util.sql.LikePattern;

import ru.bgcrm.model.param.address.AddressHouse;
import ru.bgcrm.struts.form.DynActionForm;
import ru.bgcrm.util.TimeUtils;
import ru.bgcrm.util.Utils;

/**
 * Parameter value filter.
 */
public class ParamFilter extends QueueFilter {
    /**
     * Parameter types supported by {@link #apply}.
     */
    public static final Set<String> SUPPORTED_TYPES = Set.of("address", "text", "blob", "list", "listcount", "date", "datetime", "money");

    private final int paramId;
    private final String paramType;

    public ParamFilter(int id, String type, String title, int paramId, String paramType) {
        super(id, type, title);
        this.paramId = paramId;
        this.paramType = paramType;
    }

    @Override
    public int getParamId() {
        return paramId;
    }

    public String getParamType() {
        return paramType;
    }

    @Override
    public void apply(DynActionForm form, QueueSelectParams params) {
        // Every branch keeps one rule: each ? appended to joinPart gets its value added to
        // joinParams in the same order, and the same holds for wherePart and whereParams.
        if ("text".equals(paramType) || "blob".equals(paramType)) {
            applyText(form, params);
        }
        else if ("list".equals(paramType) || "listcount".equals(paramType)) {
            applyList(form, params);
        }
        else if ("date".equals(paramType) || "datetime".equals(paramType)) {
            applyDate(form, params);
        }
        else if ("money".equals(paramType)) {
            applyMoney(form, params);
        }
        else if ("address".equals(paramType)) {
            applyAddress(form, params);
        }
    }

    /**
     * Text value filter
     */
    private void applyText(DynActionForm form, QueueSelectParams params) {
        var value = form.getParam("param" + paramId + "value", "");
        if (Utils.isBlankString(value)) {
            return;
        }

        // An INNER JOIN with the LIKE inside its ON clause drops every row that lacks a matching
        // value of this parameter.
        String join = "fp_text_" + paramId;
        String table = "blob".equals(paramType) ? "param_blob" : "param_text";
        params.joinPart.append(" INNER JOIN ").append(table).append(" AS ").append(join)
            .append(" ON t.id=").append(join).append(".id")
            .append(" AND ").append(join).append(".param_id=").append(paramId)
            .append(" AND ").append(join).append(".value LIKE ?");
        params.joinParams.add(LikePattern.SUB.get(value));
    }

    /**
     * List or ListCount value filter
     */
    private void applyList(DynActionForm form, QueueSelectParams params) {
        // Values come from a multi-valued form field and are converted to integers; -1 is a marker
        // that selects rows with no value for this parameter.
        Set<Integer> values = Utils.toIntegerSet(getValues(form, "param" + paramId + "value"));
        if (values.isEmpty()) {
            return;
        }

        String join = "fp_list_" + paramId;
        String table = "listcount".equals(paramType) ? "param_listcount" : "param_list";
        // A LEFT JOIN keeps rows without a value, so the -1 case can match them through IS NULL;
        // otherwise the IN list alone restricts the rows.
        params.joinPart.append(" LEFT JOIN ").append(table).append(" AS ").append(join)
            .append(" ON t.id=").append(join).append(".id AND ").append(join).append(".param_id=").append(paramId);
        params.wherePart.append(" AND (").append(join).append(".value IN (").append(Utils.toString(values)).append(")");
        // For example, values 2 and -1 give (value IN (...) OR value IS NULL). The parenthesis
        // opened above is closed in either case.
        params.wherePart.append(values.contains(-1) ? " OR " + join + ".value IS NULL)" : ")");
    }

    /**
     * Date or DateTime value filter
     */
    private void applyDate(DynActionForm form, QueueSelectParams params) {
        Date dateFrom = form.getParamDate("dateTimeParam" + paramId + "From");
        Date dateTo = form.getParamDate("dateTimeParam" + paramId + "To");

        // allows filtering by current date
        if ("curdate".equals(getConfigMap().get("valueFrom", ""))) {
            dateFrom = new Date();
        }
        if ("curdate".equals(getConfigMap().get("valueTo", ""))) {
            dateTo = new Date();
        }

        if (dateFrom == null && dateTo == null) {
            return;
        }

        // if the orEmpty parameter with value true is set in config => LEFT JOIN is made,
        // in which it is searched either for a specific date or the field is NULL
        boolean orEmpty = getConfigMap().getBoolean("orEmpty", false);

        String join = "fp_date_" + paramId;
        // The table name is param_ followed by the type, so date goes to param_date and datetime
        // goes to param_datetime.
        params.joinPart.append(orEmpty ? " LEFT JOIN " : " INNER JOIN ").append("param_").append(paramType).append(" AS ").append(join)
                .append(" ON t.id=").append(join).append(".id AND ").append(join).append(".param_id=").append(paramId);

        // The bounds are collected apart from the query, because where they go depends on orEmpty.
        StringBuilder part = new StringBuilder();
        ArrayList<Object> partParams = new ArrayList<>();

        if (dateFrom != null) {
            part.append(" AND ").append(join).append(".value>=?");
            partParams.add(new java.sql.Date(dateFrom.getTime()));
        }

        if (dateTo != null) {
            part.append(" AND ").append(join).append(".value<?");
            // The upper bound is the start of the day after To, compared with <, so the whole To
            // day matches.
            partParams.add(new java.sql.Date(TimeUtils.getNextDay(dateTo).getTime()));
        }

        // Without orEmpty, the bounds sit in the INNER JOIN's ON clause. With it, they go into
        // WHERE so that a missing value, seen as a null join id, also passes; 1=1 lets the
        // AND-prefixed bounds follow it.
        if (!orEmpty) {
            params.joinPart.append(part);
            params.joinParams.addAll(partParams);
        } else {
            params.wherePart.append(" AND (").append(join).append(".id IS NULL OR (1=1").append(part).append("))");
            params.whereParams.addAll(partParams);
        }
    }

    /**
     * Address value filter
     */
    private void applyAddress(DynActionForm form, QueueSelectParams params) {
        // Form fields are this prefix followed by City, Street, House, Flat and the Id suffixes;
        // numbers default to 0 and text defaults to empty.
        String valuePrefix = "param" + paramId + "value";

        var city = form.getParam(valuePrefix + "City", "");
        var street = form.getParam(valuePrefix + "Street", "");
        var houseAndFrac = form.getParam(valuePrefix + "House", "");
        var flat = form.getParamInt(valuePrefix + "Flat", 0);
        var cityId = form.getParamInt(valuePrefix + "CityId", 0);
        var streetId = form.getParamInt(valuePrefix + "StreetId", 0);
        var houseId = form.getParamInt(valuePrefix + "HouseId", 0);
        var quarterId = form.getParamInt(valuePrefix + "QuarterId", 0);

        // With no positive id, no flat and no text, the address filter adds nothing.
        if (flat <= 0 && cityId <= 0 && streetId <= 0 && houseId <= 0 && quarterId <= 0 &&
                !Utils.notBlankString(city) && !Utils.notBlankString(street) && !Utils.notBlankString(houseAndFrac)
        ) {
            return;
        }

        String joinAlias = "fp_addr_" + paramId;
        String houseAlias = joinAlias + "_house";
        String streetAlias = joinAlias + "_street";
        String cityAlias = joinAlias + "_city";
        String quarterAlias = joinAlias + "_quarter";

        StringBuilder join = params.joinPart;

        join.append(" INNER JOIN param_address AS ").append(joinAlias)
                .append(" ON t.id=").append(joinAlias).append(".id")
                .append(" AND ").append(joinAlias).append(".param_id=").append(paramId);

        // The flat is bound in its string form.
        if (flat > 0) {
            join.append(" AND ").append(joinAlias).append(".flat=?");
            params.joinParams.add(String.valueOf(flat));
        }

        // A known house id pins the address directly, so the house text, quarter, street and city
        // inputs below are ignored.
        if (houseId > 0) {
            join.append(" AND ").append(joinAlias).append(".house_id=?");
            params.joinParams.add(houseId);
        } else {
            join.append(" INNER JOIN address_house AS ").append(houseAlias)
                    .append(" ON ").append(joinAlias).append(".house_id=").append(houseAlias).append(".id");

            if (Utils.notBlankString(houseAndFrac)) {
                // The house text is split into a number and a fraction. Each part restricts the
                // house join only when present: the number only when above zero, the fraction only
                // when not blank.
                var addrHouse = new AddressHouse().withHouseAndFrac(houseAndFrac);

                if (addrHouse.getHouse() > 0) {
                    join.append(" AND ").append(houseAlias).append(".house=?");
                    params.joinParams.add(addrHouse.getHouse());
                }
                if (Utils.notBlankString(addrHouse.getFrac())) {
                    join.append(" AND ").append(houseAlias).append(".frac=?");
                    params.joinParams.add(addrHouse.getFrac());
                }
            }

            // The quarter restriction joins through the house's quarter_id.
            if (quarterId > 0) {
                join.append(" INNER JOIN address_quarter AS ").append(quarterAlias)
                        .append(" ON ").append(houseAlias).append(".quarter_id=").append(quarterAlias).append(".id")
                        .append(" AND ").append(quarterAlias).append(".id=?");
                params.joinParams.add(quarterId);
            }

            // Tracks whether address_street is already joined, so the city branch below does not
            // add it a second time under the same alias.
            boolean streetJoined = false;
            if (streetId > 0) {
                join.append(" INNER JOIN address_street AS ").append(streetAlias)
                        .append(" ON ").append(houseAlias).append(".street_id=").append(streetAlias).append(".id")
                        .append(" AND ").append(streetAlias).append(".id=?");
                params.joinParams.add(streetId);

                streetJoined = true;
            } else if (Utils.notBlankString(street)) {
                join.append(" INNER JOIN address_street AS ").append(streetAlias)
                        .append(" ON ").append(houseAlias).append(".street_id=").append(streetAlias).append(".id")
                        .append(" AND ").append(streetAlias).append(".title LIKE ?");
                params.joinParams.add(LikePattern.SUB.get(street));

                streetJoined = true;
            }

            // The city applies only when neither a street id nor a quarter id is given. A city id
            // is checked on the street row; a city name goes through a LIKE join on address_city.
            if (streetId <= 0 && quarterId <= 0 && (cityId > 0 || Utils.notBlankString(city))) {
                if (!streetJoined) {
                    join.append(" INNER JOIN address_street AS ").append(streetAlias)
                            .append(" ON ").append(houseAlias).append(".street_id=").append(streetAlias).append(".id");
                }

                if (cityId > 0) {
                    // This AND extends the ON clause of the join appended last, which here is
                    // always the street join.
                    join.append(" AND ").append(streetAlias).append(".city_id=?");
                    params.joinParams.add(cityId);
                } else {
                    join.append(" INNER JOIN address_city AS ").append(cityAlias)
                            .append(" ON ").append(cityAlias).append(".id=").append(streetAlias).append(".city_id")
                            .append(" AND ").append(cityAlias).append(".title LIKE ?");
                    params.joinParams.add(LikePattern.SUB.get(city));
                }
            }
        }
    }

    /**
     * Money value filter
     */
    private void applyMoney(DynActionForm form, QueueSelectParams params) {
        // The empty checkbox asks for rows without a money value; when it is set, the From and To
        // sums are ignored.
        boolean empty = form.getParamBoolean("param" + paramId + "empty");
        BigDecimal sumFrom = Utils.parseBigDecimal(form.getParam("param" + paramId + "From"), null);
        // Sums that are absent or fail to parse become null and leave that bound open.
        BigDecimal sumTo = Utils.parseBigDecimal(form.getParam("param" + paramId + "To"), null);

        if (!empty && sumFrom == null && sumTo == null) {
            return;
        }

        String join = "fp_money_" + paramId;
        // LEFT JOIN, used for empty, keeps rows that lack the parameter so IS NULL can select
        // them; otherwise INNER JOIN keeps only rows that have a value.
        params.joinPart.append(empty ? " LEFT JOIN " : " INNER JOIN ").append("param_money AS ").append(join)
                .append(" ON t.id=").append(join).append(".id AND ").append(join).append(".param_id=").append(paramId);

        if (empty) {
            params.wherePart.append(" AND ").append(join).append(".value IS NULL");
        } else {
            if (sumFrom != null) {
                // Both bounds are inclusive, unlike the date filters: From 100 and To 200 match
                // 100 and 200 themselves.
                params.joinPart.append(" AND ").append(join).append(".value>=?");
                params.joinParams.add(sumFrom);
            }
            if (sumTo != null) {
                params.joinPart.append(" AND ").append(join).append(".value<=?");
                params.joinParams.add(sumTo);
            }
        }
    }
}
