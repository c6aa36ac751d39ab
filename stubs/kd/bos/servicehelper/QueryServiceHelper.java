// Stand-in of the host platform kd.bos, written for running here.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Queries that return flat rows of the stored records.
 */
public class QueryServiceHelper {

	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		return MemoryStore.select(entityName, selectFields, filters);
	}

	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entityName, selectFields, filters);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static boolean exists(String entityName, QFilter[] filters) {
		return !query(entityName, "id", filters).isEmpty();
	}

	/**
	 * orderBys is ignored here, so keys come in stored order; the platform sorts them by it.
	 */
	public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
		List<Object> pks = new ArrayList<>();
		for (DynamicObject row : query(entityName, "id", filters)) {
			if (top >= 0 && pks.size() >= top) {
				break;
			}
			if (!pks.contains(row.getPkValue())) {
				pks.add(row.getPkValue());
			}
		}
		return pks;
	}

	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
			String orderBys) {
		return new DataSet(query(entityName, selectFields, filters));
	}
}
