// Stand-in for the platform's step base class: a step is built with its name, and the host calls process.
package com.velrivel.steploader;

public abstract class AbstractStep<T> {

	private final String stepName;

	protected AbstractStep(String stepName) {
		this.stepName = stepName;
	}

	public abstract int process(String stepParameter);
}
