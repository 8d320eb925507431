package org.teldatra.plugin.inventoru.model;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

/**
 * Утилиты единиц измерения: нормализация и сравнение.
 * Синонимы единиц (шт/pcs, м/метр, кг/kg, …) считаются одной единицей.
 */
public final class Units {

    /** Синонимы единиц: распознанные формы → каноничная единица. */
    private static final Map<String, String> SYNONYMS = Map.ofEntries(
            Map.entry("шт", "шт"), Map.entry("штука", "шт"), Map.entry("штук", "шт"), Map.entry("штуки", "шт"),
            Map.entry("pcs", "шт"), Map.entry("pc", "шт"), Map.entry("ед", "шт"), Map.entry("единица", "шт"),
            Map.entry("м", "м"), Map.entry("метр", "м"), Map.entry("метров", "м"), Map.entry("метра", "м"), Map.entry("m", "м"),
            Map.entry("км", "км"), Map.entry("километр", "км"), Map.entry("километров", "км"), Map.entry("km", "км"),
            Map.entry("компл", "компл"), Map.entry("комплект", "компл"), Map.entry("set", "компл"),
            Map.entry("кг", "кг"), Map.entry("kg", "кг"),
            Map.entry("л", "л"), Map.entry("l", "л")
    );

    /** Штучные единицы, количество в которых должно быть целым. */
    private static final Set<String> PIECES = Set.of("шт", "компл");

    /**
     * Static utilities only; not instantiable.
     */
    private Units() {
    }

    /** @return каноничная форма единицы (через {@link #SYNONYMS}) или нижний регистр, для неизвестной. */
    public static String normalize(String unit) {
        // null becomes the empty string, which same() treats as "unit not set".
        if (unit == null) {
            return "";
        }
        // Trailing dots are cut so abbreviations match: " Шт. " becomes "шт", "компл." becomes
        // "компл".
        var u = unit.trim().toLowerCase().replaceAll("\\.+$", "").trim();
        // Unknown units are returned lower-cased and trimmed, not rejected.
        return SYNONYMS.getOrDefault(u, u);
    }

    /** @return true, если единицы эквивалентны (или одна из них пустая, т.е. не задана). */
    public static boolean same(String a, String b) {
        var na = normalize(a);
        var nb = normalize(b);
        // An empty unit on either side matches anything, so a missing unit never blocks a
        // comparison.
        return na.isEmpty() || nb.isEmpty() || na.equals(nb);
    }

    /** @return true для штучных единиц, чьё количество должно быть целым. */
    public static boolean isPiece(String unit) {
        return PIECES.contains(normalize(unit));
    }

    /** @return true, если количество имеет дробную часть. */
    public static boolean isFractional(BigDecimal quantity) {
        // stripTrailingZeros makes 2.000 scale 0, so it is not fractional while 2.50 is; null is
        // not fractional.
        return quantity != null && quantity.stripTrailingZeros().scale() > 0;
    }
}
