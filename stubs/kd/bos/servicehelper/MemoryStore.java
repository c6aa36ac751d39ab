// Stand-in of the host platform kd.bos, written for running here.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * The stand-in's in-memory data store: entity key -&gt; id -&gt; record. Ids come from one sequence
 * shared by all entities, so a pk alone names one stored record. Records are copied in (entry rows
 * deep, references as their pk) and copied out (references resolved to copies of the records they
 * name, {@value #DEPTH} levels deep).
 */
public final class MemoryStore {

	public static final int DEPTH = 2;

	private static final AtomicLong SEQUENCE = new AtomicLong(100000L);

	private static final Map<String, Map<Long, DynamicObject>> ENTITIES = new HashMap<>();

	private static final Map<Long, String> ENTITY_OF = new HashMap<>();

	private MemoryStore() {
	}

	public static synchronized void clear() {
		ENTITIES.clear();
		ENTITY_OF.clear();
	}

	/**
	 * A reference to the record with this pk that carries only the pk.
	 */
	public static synchronized DynamicObject reference(long pk) {
		String entity = ENTITY_OF.get(pk);
		DynamicObject ref = new DynamicObject(new DynamicObjectType(entity == null ? "" : entity));
		ref.properties().put("id", pk);
		return ref;
	}

	/**
	 * Gives the record and its entry rows an id, and each entry row without a seq its position.
	 */
	public static void assignIds(DynamicObject record) {
		if (DynamicObject.toPk(record.get("id")) == 0L) {
			record.set("id", SEQUENCE.incrementAndGet());
		}
		for (Object value : record.properties().values()) {
			if (value instanceof DynamicObjectCollection) {
				int position = 0;
				for (DynamicObject row : (DynamicObjectCollection) value) {
					position++;
					if (row == null) {
						continue;
					}
					if (row.get("seq") == null) {
						row.set("seq", position);
					}
					assignIds(row);
				}
			}
		}
	}

	public static synchronized void save(DynamicObject record) {
		assignIds(record);
		long pk = (Long) record.getPkValue();
		String entity = record.getDataEntityType().getName();
		ENTITIES.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(pk, copyIn(record));
		ENTITY_OF.put(pk, entity);
	}

	public static synchronized boolean delete(Object pk) {
		String entity = ENTITY_OF.remove(DynamicObject.toPk(pk));
		return entity != null && ENTITIES.get(entity).remove(DynamicObject.toPk(pk)) != null;
	}

	/**
	 * A copy of the stored record with this pk, references resolved; null when none is stored.
	 */
	public static synchronized DynamicObject load(Object pk) {
		DynamicObject stored = stored(DynamicObject.toPk(pk));
		return stored == null ? null : copyOut(stored, DEPTH);
	}

	/**
	 * Replaces the references of a record that carry only their pk by copies of the stored records.
	 */
	public static synchronized void resolve(DynamicObject record) {
		for (Map.Entry<String, Object> entry : record.properties().entrySet()) {
			Object value = entry.getValue();
			if (value instanceof DynamicObjectCollection) {
				for (DynamicObject row : (DynamicObjectCollection) value) {
					if (row != null) {
						resolve(row);
					}
				}
			} else if (value instanceof DynamicObject && isReference((DynamicObject) value)) {
				DynamicObject stored = stored((Long) ((DynamicObject) value).getPkValue());
				if (stored != null) {
					entry.setValue(copyOut(stored, DEPTH - 1));
				}
			}
		}
	}

	public static synchronized Set<String> propertyNames(String entity) {
		Set<String> names = new LinkedHashSet<>();
		for (DynamicObject record : records(entity)) {
			names.addAll(record.properties().keySet());
		}
		return names;
	}

	/**
	 * Copies of the stored records of the entity of which one row at least meets the filters.
	 */
	public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
		List<DynamicObject> found = new ArrayList<>();
		for (DynamicObject record : records(entity)) {
			if (!rows(record, new ArrayList<String>(), filters).isEmpty()) {
				found.add(copyOut(record, DEPTH));
			}
		}
		return found;
	}

	/**
	 * Flat rows: each field "path [alias]" read along its dotted path, keyed by the alias or the
	 * path as written; one row per entry row when a path goes through an entry.
	 */
	public static synchronized DynamicObjectCollection select(String entity, String fields, QFilter[] filters) {
		Map<String, String> columns = new LinkedHashMap<>();
		for (String field : fields.split(",")) {
			String[] parts = field.trim().split("\\s+");
			if (!parts[0].isEmpty()) {
				columns.put(parts.length > 1 ? parts[1] : parts[0], parts[0]);
			}
		}
		DynamicObjectCollection result = new DynamicObjectCollection(new DynamicObjectType(entity));
		for (DynamicObject record : records(entity)) {
			for (Map<String, DynamicObject> context : rows(record, columns.values(), filters)) {
				DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
				for (Map.Entry<String, String> column : columns.entrySet()) {
					row.properties().put(column.getKey(), value(record, context, column.getValue()));
				}
				result.add(row);
			}
		}
		return result;
	}

	private static List<DynamicObject> records(String entity) {
		Map<Long, DynamicObject> records = ENTITIES.get(entity);
		return records == null ? new ArrayList<DynamicObject>() : new ArrayList<>(records.values());
	}

	private static DynamicObject stored(long pk) {
		String entity = ENTITY_OF.get(pk);
		return entity == null ? null : ENTITIES.get(entity).get(pk);
	}

	private static boolean isReference(DynamicObject value) {
		return value.properties().size() == 1 && value.properties().containsKey("id");
	}

	/**
	 * The row contexts of a record that meet the filters: one per combination of the rows of the
	 * entries that the paths go through; an empty entry still gives one context.
	 */
	private static List<Map<String, DynamicObject>> rows(DynamicObject record, Collection<String> paths, QFilter[] filters) {
		List<String> allPaths = new ArrayList<>(paths);
		if (filters != null) {
			for (QFilter filter : filters) {
				filter.collectProperties(allPaths);
			}
		}
		List<Map<String, DynamicObject>> contexts = new ArrayList<>();
		contexts.add(new HashMap<String, DynamicObject>());
		Set<String> entries = new LinkedHashSet<>();
		for (String path : allPaths) {
			String first = path.split("\\.")[0];
			if (record.properties().get(first) instanceof DynamicObjectCollection) {
				entries.add(first);
			}
		}
		for (String entry : entries) {
			List<Map<String, DynamicObject>> expanded = new ArrayList<>();
			DynamicObjectCollection entryRows = (DynamicObjectCollection) record.properties().get(entry);
			for (Map<String, DynamicObject> context : contexts) {
				if (entryRows.isEmpty()) {
					Map<String, DynamicObject> next = new HashMap<>(context);
					next.put(entry, null);
					expanded.add(next);
				}
				for (DynamicObject entryRow : entryRows) {
					Map<String, DynamicObject> next = new HashMap<>(context);
					next.put(entry, entryRow);
					expanded.add(next);
				}
			}
			contexts = expanded;
		}
		List<Map<String, DynamicObject>> matching = new ArrayList<>();
		for (Map<String, DynamicObject> context : contexts) {
			boolean match = true;
			for (int i = 0; filters != null && i < filters.length && match; i++) {
				match = filters[i].match(path -> value(record, context, path));
			}
			if (match) {
				matching.add(context);
			}
		}
		return matching;
	}

	/**
	 * The value at the end of a dotted path, through entry rows and stored references; a
	 * reference at the end gives its pk.
	 */
	private static Object value(DynamicObject record, Map<String, DynamicObject> context, String path) {
		String[] segments = path.split("\\.");
		Object current = record;
		int start = 0;
		if (context.containsKey(segments[0])) {
			current = context.get(segments[0]);
			start = 1;
		}
		for (int i = start; i < segments.length && current instanceof DynamicObject; i++) {
			DynamicObject object = (DynamicObject) current;
			if (object != record && isReference(object)) {
				DynamicObject stored = stored((Long) object.getPkValue());
				object = stored == null ? object : stored;
			}
			current = object.get(segments[i]);
		}
		return current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current;
	}

	private static DynamicObject copyIn(DynamicObject source) {
		DynamicObject copy = new DynamicObject(source.getDataEntityType());
		for (Map.Entry<String, Object> entry : source.properties().entrySet()) {
			Object value = entry.getValue();
			if (value instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) value).getDynamicObjectType());
				for (DynamicObject row : (DynamicObjectCollection) value) {
					rows.add(row == null ? null : copyIn(row));
				}
				value = rows;
			} else if (value instanceof DynamicObject) {
				long pk = (Long) ((DynamicObject) value).getPkValue();
				value = pk == 0L ? null : reference(pk);
			} else if (value instanceof CharSequence) {
				value = value.toString();
			} else if (value instanceof Date) {
				value = new Date(((Date) value).getTime());
			}
			copy.properties().put(entry.getKey(), value);
		}
		return copy;
	}

	private static DynamicObject copyOut(DynamicObject stored, int depth) {
		DynamicObject copy = new DynamicObject(stored.getDataEntityType());
		for (Map.Entry<String, Object> entry : stored.properties().entrySet()) {
			Object value = entry.getValue();
			if (value instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) value).getDynamicObjectType());
				for (DynamicObject row : (DynamicObjectCollection) value) {
					rows.add(row == null ? null : copyOut(row, depth));
				}
				value = rows;
			} else if (value instanceof DynamicObject) {
				long pk = (Long) ((DynamicObject) value).getPkValue();
				DynamicObject target = depth > 0 ? stored(pk) : null;
				value = target == null ? reference(pk) : copyOut(target, depth - 1);
			} else if (value instanceof Date) {
				value = new Date(((Date) value).getTime());
			}
			copy.properties().put(entry.getKey(), value);
		}
		return copy;
	}
}
