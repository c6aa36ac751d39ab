// Replacement of the base library kd.occ.ocbase, written for running here.
package kd.occ.ocbase.business.helper.item;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Numbers for the SPU map rows of an SPU.
 */
public class ItemSpuHeler {

	/**
	 * The last index handed out for each SPU, so that numbers taken before their rows are saved
	 * do not repeat.
	 */
	private static final Map<Long, Integer> LAST_INDEX = new HashMap<>();

	/**
	 * count new map numbers "spuNumber-n", n running on past the map rows the SPU already has and
	 * the numbers already handed out;
	 * an empty array when the SPU is not stored.
	 */
	public static synchronized String[] getBatchSpuMapNumber(long spuId, int count) {
		DynamicObject spu = QueryServiceHelper.queryOne("ocdbd_spu", "id,number", new QFilter("id", "=", spuId).toArray());
		if (spu == null) {
			return new String[0];
		}
		String spuNumber = spu.getString("number");
		int existing = QueryServiceHelper.query("ocdbd_spu_map", "id", new QFilter("spuid", "=", spuId).toArray()).size();
		existing = Math.max(existing, LAST_INDEX.getOrDefault(spuId, 0));
		String[] numbers = new String[count];
		for (int i = 0; i < count; i++) {
			numbers[i] = spuNumber + "-" + (existing + i + 1);
		}
		LAST_INDEX.put(spuId, existing + count);
		return numbers;
	}
}
