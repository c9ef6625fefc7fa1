// Stand-in for the platform's step loader and step framework: it keeps the listeners of each framework
// name and delivers a framework's events to them.
package com.velrivel.steploader;

import com.velrivel.util.CCTrcErrEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StepLoader implements IStepFramework {

	private final CCTrcErrEx trc = new CCTrcErrEx();
	private final Map<String, Set<IStepEvent<?>>> listeners = new HashMap<>();

	public CCTrcErrEx getTrc() {
		return trc;
	}

	public synchronized void registerForEvents(String frameworkName, IStepEvent<?> listener) {
		listeners.computeIfAbsent(frameworkName, name -> new LinkedHashSet<>()).add(listener);
	}

	public synchronized void deregisterForEvents(String frameworkName, IStepEvent<?> listener) {
		listeners.getOrDefault(frameworkName, new LinkedHashSet<>()).remove(listener);
	}

	/** Delivers an event raised by the framework senderName to the listeners registered for it. */
	public void deliverEvent(String senderName, int eventID, byte[] eventData) {
		List<IStepEvent<?>> registered;
		synchronized (this) {
			// a copy, as a listener may deregister itself while the event is delivered to it
			registered = new ArrayList<>(listeners.getOrDefault(senderName, new LinkedHashSet<>()));
		}
		for (IStepEvent<?> listener : registered) {
			listener.onFrmEvent(senderName, eventID, eventData);
		}
	}
}
