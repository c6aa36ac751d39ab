// Replacement of the base library kd.occ.ocbase, written for running here.
package kd.occ.ocbase.common.validator;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;

/**
 * Base of the application's validators: validate() hands all records at once to save, submit or,
 * for any other operation, otherOP; none of these checks anything of its own.
 */
public class BatchFastValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] datas = getDataEntities();
		String operateKey = getOperateKey();
		if ("save".equals(operateKey)) {
			save(datas);
		} else if ("submit".equals(operateKey)) {
			submit(datas);
		} else {
			otherOP(operateKey, datas);
		}
	}

	public void save(ExtendedDataEntity[] datas) {
	}

	public void submit(ExtendedDataEntity[] datas) {
	}

	public void otherOP(String operateKey, ExtendedDataEntity[] datas) {
	}

	protected boolean isFromListPage() {
		return getOption() != null
				&& Boolean.parseBoolean(getOption().getVariableValue(OcBaseOperationServicePlugIn.FROM_LIST_PAGE));
	}
}
