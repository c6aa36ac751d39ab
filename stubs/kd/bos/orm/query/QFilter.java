// Stand-in of the host platform kd.bos, written for running here.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A condition on a dotted property path, joined left to right with further filters by and/or.
 * Values compare by meaning: a reference by its pk, numbers and numeric text by number, booleans
 * as 1/0, dates by time, the rest by text; an empty value (null, "", 0) equals another empty one.
 */
public class QFilter {

	private final String property;

	private final String cp;

	private final Object value;

	private final List<Object[]> nests = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp;
		this.value = value;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	public QFilter and(QFilter filter) {
		nests.add(new Object[]{"and", filter});
		return this;
	}

	public QFilter or(QFilter filter) {
		nests.add(new Object[]{"or", filter});
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[]{this};
	}

	/**
	 * Adds the property paths that this filter reads, for the stand-in's store.
	 */
	public void collectProperties(Collection<String> paths) {
		paths.add(property);
		for (Object[] nest : nests) {
			((QFilter) nest[1]).collectProperties(paths);
		}
	}

	/**
	 * Whether a row meets the filter; the reader gives the row's value at a property path.
	 */
	public boolean match(Function<String, Object> reader) {
		boolean result = test(reader.apply(property));
		for (Object[] nest : nests) {
			boolean other = ((QFilter) nest[1]).match(reader);
			result = "and".equals(nest[0]) ? result && other : result || other;
		}
		return result;
	}

	private boolean test(Object actual) {
		switch (cp.trim().toLowerCase()) {
			case "=":
				return same(actual, value);
			case "!=":
			case "<>":
				return !same(actual, value);
			case ">":
				return compare(actual, value) > 0;
			case "<":
				return compare(actual, value) < 0;
			case ">=":
				return compare(actual, value) >= 0;
			case "<=":
				return compare(actual, value) <= 0;
			case "in":
				for (Object candidate : values(value)) {
					if (same(actual, candidate)) {
						return true;
					}
				}
				return false;
			case "is null":
				return isEmpty(normalize(actual));
			default:
				throw new IllegalArgumentException("QFilter operator not supported: " + cp);
		}
	}

	private static Collection<?> values(Object value) {
		if (value instanceof Collection) {
			return (Collection<?>) value;
		}
		if (value instanceof Object[]) {
			return Arrays.asList((Object[]) value);
		}
		return Collections.singletonList(value);
	}

	private static Object normalize(Object value) {
		if (value instanceof DynamicObject) {
			return BigDecimal.valueOf((Long) ((DynamicObject) value).getPkValue());
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		if (value instanceof Number) {
			return new BigDecimal(value.toString());
		}
		if (value == null || value instanceof Date) {
			return value;
		}
		String text = value.toString().trim();
		try {
			return new BigDecimal(text);
		} catch (NumberFormatException e) {
			return text;
		}
	}

	private static boolean isEmpty(Object normalized) {
		return normalized == null || "".equals(normalized)
				|| (normalized instanceof BigDecimal && ((BigDecimal) normalized).signum() == 0);
	}

	private static boolean same(Object actual, Object expected) {
		Object a = normalize(actual);
		Object b = normalize(expected);
		if (a == null || b == null) {
			return isEmpty(a) && isEmpty(b);
		}
		return compareNormalized(a, b) == 0;
	}

	private static int compare(Object actual, Object expected) {
		Object a = normalize(actual);
		Object b = normalize(expected);
		return compareNormalized(a == null ? BigDecimal.ZERO : a, b == null ? BigDecimal.ZERO : b);
	}

	private static int compareNormalized(Object a, Object b) {
		if (a instanceof BigDecimal && b instanceof BigDecimal) {
			return ((BigDecimal) a).compareTo((BigDecimal) b);
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date) a).compareTo((Date) b);
		}
		return a.toString().compareTo(b.toString());
	}
}
