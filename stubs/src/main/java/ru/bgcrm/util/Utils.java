// Stand-in for the host: string, number and id-list helpers.
package ru.bgcrm.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class Utils {
    public static boolean isBlankString(String s) {
        return s == null || s.isBlank();
    }

    public static boolean notBlankString(String s) {
        return !isBlankString(s);
    }

    public static String maskNull(String s) {
        return s == null ? "" : s;
    }

    /** The number, 0 when the text is not one. */
    public static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static BigDecimal parseBigDecimal(String s, BigDecimal defaultValue) {
        try {
            return new BigDecimal(s.trim().replace(',', '.'));
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    /** Ids of a comma-separated list; what is not a number is skipped. */
    public static List<Integer> toIntegerList(String s) {
        List<Integer> result = new ArrayList<>();
        if (s != null) {
            for (String part : s.split(",")) {
                try {
                    result.add(Integer.parseInt(part.trim()));
                } catch (NumberFormatException e) {
                    // not an id
                }
            }
        }
        return result;
    }

    public static Set<Integer> toIntegerSet(String s) {
        return new LinkedHashSet<>(toIntegerList(s));
    }

    public static String toString(Collection<?> c) {
        return c.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /** One line prefix+key=value, as Preferences reads it back. */
    public static void addSetupPair(StringBuilder sb, String prefix, String key, String value) {
        sb.append(prefix).append(key).append('=').append(value).append('\n');
    }

    public static <T> List<T> getObjectList(Map<Integer, T> map, List<Integer> ids) {
        List<T> result = new ArrayList<>();
        for (Integer id : ids) {
            T object = map.get(id);
            if (object != null) {
                result.add(object);
            }
        }
        return result;
    }
}
