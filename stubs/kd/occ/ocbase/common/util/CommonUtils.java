// Replacement of the base library kd.occ.ocbase, written for running here.
package kd.occ.ocbase.common.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Small helpers around emptiness, operation options and operation results.
 */
public class CommonUtils {

	/**
	 * Whether the value is null, empty text, or an empty collection, map or array.
	 */
	public static boolean isNull(Object value) {
		if (value == null) {
			return true;
		}
		if (value instanceof CharSequence) {
			return ((CharSequence) value).length() == 0;
		}
		if (value instanceof Collection) {
			return ((Collection<?>) value).isEmpty();
		}
		if (value instanceof Map) {
			return ((Map<?, ?>) value).isEmpty();
		}
		if (value.getClass().isArray()) {
			return Array.getLength(value) == 0;
		}
		return false;
	}

	/**
	 * A new option for a nested operation.
	 */
	public static OperateOption getOperateOption() {
		return OperateOption.create();
	}

	/**
	 * A new option for a nested operation, carrying the mutex flag in the variable "mutex".
	 */
	public static OperateOption getMutexOperateOption(boolean mutex) {
		OperateOption option = getOperateOption();
		option.setVariableValue("mutex", String.valueOf(mutex));
		return option;
	}

	/**
	 * The messages of the result's errors, one a line.
	 */
	public static String getErrDetail(OperationResult result) {
		return OperationResultUtil.getErrorInfoMsg(result);
	}

	/**
	 * The records of the list whose pk is among the inner result's success pks; the inner
	 * result's errors are added to the outer result.
	 */
	public static List<DynamicObject> getOperateSuccessDynObjList(OperationResult outer, OperationResult inner,
			List<DynamicObject> list) {
		Set<String> successPks = new HashSet<>();
		for (Object pk : inner.getSuccessPkIds()) {
			successPks.add(String.valueOf(pk));
		}
		List<DynamicObject> success = new ArrayList<>();
		for (DynamicObject record : list) {
			if (successPks.contains(String.valueOf(record.getPkValue()))) {
				success.add(record);
			}
		}
		for (OperateErrorInfo errorInfo : inner.getAllErrorInfo()) {
			outer.addErrorInfo(errorInfo);
		}
		return success;
	}
}
