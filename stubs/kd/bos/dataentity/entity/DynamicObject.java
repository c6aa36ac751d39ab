// Stand-in of the host platform kd.bos, written for running here.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.MemoryStore;

/**
 * A schemaless record: any property can be set and read. A property holding another record is a
 * reference; "x_id" reads and sets the primary key of reference "x".
 */
public class DynamicObject extends DataEntityBase {

	private static final String ID_SUFFIX = "_id";

	private final DynamicObjectType type;

	private final Map<String, Object> properties = new LinkedHashMap<>();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	/**
	 * The stored property values, for the stand-in's own store.
	 */
	public Map<String, Object> properties() {
		return properties;
	}

	public Object get(String key) {
		if (key.endsWith(ID_SUFFIX)) {
			return toPk(properties.get(key.substring(0, key.length() - ID_SUFFIX.length())));
		}
		return properties.get(key);
	}

	public void set(String key, Object value) {
		if (key.endsWith(ID_SUFFIX)) {
			long pk = toPk(value);
			properties.put(key.substring(0, key.length() - ID_SUFFIX.length()), pk == 0L ? null : MemoryStore.reference(pk));
			return;
		}
		properties.put(key, value);
	}

	@Override
	public Object getPkValue() {
		return toPk(properties.get("id"));
	}

	public String getString(String key) {
		Object value = get(key);
		if (value instanceof DynamicObject) {
			return String.valueOf(((DynamicObject) value).getPkValue());
		}
		return value == null ? null : value.toString();
	}

	public long getLong(String key) {
		Object value = get(key);
		if (value instanceof Boolean) {
			return ((Boolean) value) ? 1L : 0L;
		}
		return toPk(value);
	}

	public int getInt(String key) {
		return (int) getLong(key);
	}

	public boolean getBoolean(String key) {
		Object value = get(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue() != 0;
		}
		return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
	}

	public BigDecimal getBigDecimal(String key) {
		Object value = get(key);
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value == null || value.toString().trim().isEmpty()) {
			return BigDecimal.ZERO;
		}
		return new BigDecimal(value.toString().trim());
	}

	public Date getDate(String key) {
		return (Date) get(key);
	}

	public DynamicObject getDynamicObject(String key) {
		Object value = get(key);
		if (value == null || value instanceof DynamicObject) {
			return (DynamicObject) value;
		}
		long pk = toPk(value);
		return pk == 0L ? null : MemoryStore.reference(pk);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String key) {
		Object value = properties.get(key);
		if (value == null) {
			value = new DynamicObjectCollection(new DynamicObjectType(key));
			properties.put(key, value);
		}
		return (DynamicObjectCollection) value;
	}

	public Object getLocaleString(String key) {
		return getString(key);
	}

	@Override
	public String toString() {
		return (type == null ? "" : type.getName()) + "#" + getPkValue();
	}

	/**
	 * The primary key that a value stands for: a record's pk, a number, or a number given as text.
	 */
	public static long toPk(Object value) {
		if (value instanceof DynamicObject) {
			return (Long) ((DynamicObject) value).getPkValue();
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value == null || value.toString().trim().isEmpty()) {
			return 0L;
		}
		return Long.parseLong(value.toString().trim());
	}
}
