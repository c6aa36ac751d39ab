// Stand-in of the host platform kd.bos, written for running here.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

/**
 * A validator: the host hands it the records of the operation and drops every record that it
 * gives an error (a warning does not drop the record).
 */
public abstract class AbstractValidator {

	protected ExtendedDataEntity[] dataEntities;

	protected ValidateResult validateResult;

	private String operateKey;

	private OperateOption option;

	/**
	 * The host's hand-over of the running operation, before validate().
	 */
	public void initialize(String operateKey, ExtendedDataEntity[] dataEntities, OperateOption option,
			ValidateResult validateResult) {
		this.operateKey = operateKey;
		this.dataEntities = dataEntities;
		this.option = option;
		this.validateResult = validateResult;
	}

	public abstract void validate();

	public ExtendedDataEntity[] getDataEntities() {
		return dataEntities;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public OperateOption getOption() {
		return option;
	}

	public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
		addMessage(dataEntity, message, ErrorLevel.Error);
	}

	public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
		addMessage(dataEntity, message, ErrorLevel.FatalError);
	}

	public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
		addMessage(dataEntity, message, ErrorLevel.Warning);
	}

	private void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
		validateResult.addErrorInfo(new ValidationErrorInfo("", dataEntity.getDataEntity().getPkValue(),
				dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), getClass().getSimpleName(), null, message, level));
	}
}
