// Stand-in for the platform's query filter: "=" and "in" (a collection or an array); a dotted property
// (org.id) walks references.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Supports only the "=" and "in" compares and throws IllegalArgumentException for any other,
 * unlike the platform's filter, which has many more. It tests objects in memory, and
 * non-BigDecimal numbers are compared as long values.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public boolean test(DynamicObject object) {
        Object actual = object;
        for (String name : property.split("\\.")) {
            actual = actual instanceof DynamicObject ? ((DynamicObject) actual).get(name) : null;
        }
        Object found = normalize(actual);
        if ("=".equals(cp)) {
            return Objects.equals(found, normalize(value));
        }
        if ("in".equals(cp)) {
            Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
            return values.stream().anyMatch(one -> Objects.equals(found, normalize(one)));
        }
        throw new IllegalArgumentException("unsupported compare: " + cp);
    }

    private static Object normalize(Object value) {
        return value instanceof Number && !(value instanceof BigDecimal) ? ((Number) value).longValue() : value;
    }
}
