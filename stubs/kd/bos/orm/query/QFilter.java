/*
 * Stand-in for the platform's query filter, tested against in-memory rows. Ops: =, !=, in,
 * <, <=, >, >=. A property may be a dotted path; a reference compares by its id, a boolean as
 * "1"/"0", a char as a string, numbers by value.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public boolean test(DynamicObject row) {
        return matches(normalize(row.get(property))) && ands.stream().allMatch(filter -> filter.test(row));
    }

    public static boolean testAll(QFilter[] filters, DynamicObject row) {
        return filters == null || Arrays.stream(filters).allMatch(filter -> filter == null || filter.test(row));
    }

    private boolean matches(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, normalize(value));
            case "!=":
            case "<>":
                return !same(actual, normalize(value));
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                return values.stream().anyMatch(v -> same(actual, normalize(v)));
            // In this stub any op not listed above, such as "like" or "is null", lands here and is
            // tested as ">=", and a null value makes it false. The platform's filter instead
            // applies each such op by its own meaning.
            default:
                if (actual == null || value == null) {
                    return false;
                }
                int result = compare(actual, normalize(value));
                return "<".equals(cp) ? result < 0 : "<=".equals(cp) ? result <= 0 : ">".equals(cp) ? result > 0 : result >= 0;
        }
    }

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            return normalize(((DynamicObject) value).get("id"));
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        return value instanceof Character ? value.toString() : value;
    }

    private static boolean same(Object a, Object b) {
        return a == null || b == null ? a == b : compare(a, b) == 0;
    }

    private static int compare(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }
}
