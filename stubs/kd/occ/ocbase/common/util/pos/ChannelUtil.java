// Replacement of the base library kd.occ.ocbase, written for running here.
package kd.occ.ocbase.common.util.pos;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Channel class look-ups for the retail side.
 */
public class ChannelUtil {

	/**
	 * The ids of the channel classes (ocdbd_channelclass, each pointing to its parent with
	 * "parent") below the given ones at every depth, the given ones not included.
	 */
	public static Set<Long> getAllChannelClass(Set<Long> classIds) {
		Set<Long> below = new LinkedHashSet<>();
		if (classIds == null) {
			return below;
		}
		Set<Long> seen = new HashSet<>(classIds);
		Set<Long> level = new HashSet<>(classIds);
		while (!level.isEmpty()) {
			Set<Long> next = new HashSet<>();
			for (DynamicObject row : QueryServiceHelper.query("ocdbd_channelclass", "id",
					new QFilter("parent", "in", level).toArray())) {
				long id = row.getLong("id");
				if (seen.add(id)) {
					below.add(id);
					next.add(id);
				}
			}
			level = next;
		}
		return below;
	}
}
