// Stand-in of the host platform kd.bos, written for running here.
package kd.bos.entity.plugin;

import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

/**
 * The validators of the running operation, to which a plug-in adds its own.
 */
public class AddValidatorsEventArgs {

	private final List<AbstractValidator> validators;

	public AddValidatorsEventArgs(List<AbstractValidator> validators) {
		this.validators = validators;
	}

	public void addValidator(AbstractValidator validator) {
		validators.add(validator);
	}

	public List<AbstractValidator> getValidators() {
		return validators;
	}
}
