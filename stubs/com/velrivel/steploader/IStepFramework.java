// Stand-in for the platform's step framework that the step loader hands to each step.
package com.velrivel.steploader;

import com.velrivel.util.CCTrcErrEx;

public interface IStepFramework {

	CCTrcErrEx getTrc();

	void registerForEvents(String frameworkName, IStepEvent<?> listener);

	void deregisterForEvents(String frameworkName, IStepEvent<?> listener);
}
