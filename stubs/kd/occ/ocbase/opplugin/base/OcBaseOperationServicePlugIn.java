// Replacement of the base library kd.occ.ocbase, written for running here.
package kd.occ.ocbase.opplugin.base;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * Base of the application's operation plug-ins: operateOption is the option of the running
 * operation, so what a plug-in writes there reaches the caller.
 */
public class OcBaseOperationServicePlugIn extends AbstractOperationServicePlugIn {

	/**
	 * The option variable that says the operation was started from a list page.
	 */
	public static final String FROM_LIST_PAGE = "isfromlistpage";

	protected OperateOption operateOption;

	@Override
	public void initialize(OperateOption option, OperationResult operationResult) {
		super.initialize(option, operationResult);
		this.operateOption = option;
	}

	protected boolean isFromListPage() {
		return operateOption != null && Boolean.parseBoolean(operateOption.getVariableValue(FROM_LIST_PAGE));
	}
}
