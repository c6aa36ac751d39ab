// Replacement of the base library kd.occ.ocbase, written for running here.
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Null-safe reading and writing of records, their references and multi-select fields.
 */
public class DynamicObjectUtils {

	private static final String BASE_DATA = "fbasedataid";

	/**
	 * The pk of the reference key of the record, 0 when the record is null or the reference empty.
	 */
	public static long getPkValue(DynamicObject obj, String key) {
		if (obj == null) {
			return 0L;
		}
		return toLong(obj.get(append_Id(key)));
	}

	/**
	 * The pk of the record, 0 for null.
	 */
	public static long getPkValue(DynamicObject obj) {
		return obj == null ? 0L : toLong(obj.getPkValue());
	}

	public static long getDynamicObjectLPkValue(DynamicObject obj, String key) {
		return getPkValue(obj, key);
	}

	/**
	 * Sets the reference key of the record by its pk.
	 */
	public static void setDynamicObjectLPkValue(DynamicObject obj, String key, long pk) {
		obj.set(append_Id(key), pk);
	}

	/**
	 * Replaces the rows of the multi-select field with one row a pk, kept under "fbasedataid".
	 */
	public static void setMultiF7Value(DynamicObject obj, String field, String baseDataEntity, Object[] ids) {
		DynamicObjectCollection rows = obj.getDynamicObjectCollection(field);
		rows.clear();
		for (Object id : ids) {
			DynamicObject row = rows.addNew();
			row.set(append_Id(BASE_DATA), id);
		}
	}

	/**
	 * The "fbasedataid" pks of the rows of a multi-select field, in a list the caller may change.
	 */
	public static List<Long> getBaseDataIds(DynamicObjectCollection rows) {
		List<Long> ids = new ArrayList<>();
		if (rows != null) {
			for (DynamicObject row : rows) {
				ids.add(getPkValue(row, BASE_DATA));
			}
		}
		return ids;
	}

	public static DynamicObjectCollection getDynamicObjectCollection(DynamicObject obj, String key) {
		return obj == null ? new DynamicObjectCollection() : obj.getDynamicObjectCollection(key);
	}

	public static String getString(DynamicObject obj, String key) {
		return obj == null ? "" : obj.getString(key);
	}

	public static int getInt(DynamicObject obj, String key) {
		return obj == null ? 0 : obj.getInt(key);
	}

	public static long getLong(DynamicObject obj, String key) {
		return obj == null ? 0L : obj.getLong(key);
	}

	public static boolean getBoolean(DynamicObject obj, String key) {
		return obj != null && obj.getBoolean(key);
	}

	public static BigDecimal getBigDecimal(DynamicObject obj, String key) {
		return obj == null ? BigDecimal.ZERO : obj.getBigDecimal(key);
	}

	public static DynamicObject getDynamicObject(DynamicObject obj, String key) {
		return obj == null ? null : obj.getDynamicObject(key);
	}

	/**
	 * Whether the record is not stored yet: it has no pk, or no stored record of its entity has it.
	 */
	public static boolean isNewCreate(DynamicObject obj) {
		long pk = getPkValue(obj);
		if (pk == 0L) {
			return true;
		}
		String entity = obj.getDataEntityType().getName();
		return !QueryServiceHelper.exists(entity, new QFilter("id", "=", pk).toArray());
	}

	public static String append_Id(String key) {
		return key + "_id";
	}

	/**
	 * The records of the array in a list the caller may change.
	 */
	public static List<DynamicObject> convertDynamicObjList(DynamicObject[] objs) {
		return objs == null ? new ArrayList<DynamicObject>() : new ArrayList<>(Arrays.asList(objs));
	}

	/**
	 * All rows of the sub-entry key of every row of the collection.
	 */
	public static List<DynamicObject> convertSubDynObjList(DynamicObjectCollection rows, String key) {
		List<DynamicObject> subRows = new ArrayList<>();
		if (rows != null) {
			for (DynamicObject row : rows) {
				subRows.addAll(row.getDynamicObjectCollection(key));
			}
		}
		return subRows;
	}

	private static long toLong(Object pk) {
		return pk == null ? 0L : Convert.toLong(pk);
	}
}
