// Stand-in for the platform's step loader and step framework: it keeps the listeners of each framework
// name and delivers a framework's events to them. main plays the step loader: it creates the step and
// runs it from lines on standard input.
package com.velrivel.steploader;

import com.velrivel.ASAICashInMainStep.ASAICashInMainStep;
import com.velrivel.util.CCTrcErrEx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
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
		listeners.getOrDefault(frameworkName, Collections.emptySet()).remove(listener);
	}

	/** Delivers an event raised by the framework senderName to the listeners registered for it. */
	public void deliverEvent(String senderName, int eventID, byte[] eventData) {
		List<IStepEvent<?>> registered;
		synchronized (this) {
			// a copy, as a listener may deregister itself while the event is delivered to it
			registered = new ArrayList<>(listeners.getOrDefault(senderName, Collections.emptySet()));
		}
		for (IStepEvent<?> listener : registered) {
			listener.onFrmEvent(senderName, eventID, eventData);
		}
	}

	/**
	 * Reads a line at a time: "EVENT sender id [text]" delivers a framework's event; any other line is a
	 * step parameter, processed on its own thread as the platform calls a step, printing its return code.
	 */
	public static void main(String[] args) throws IOException {
		StepLoader framework = new StepLoader();
		ASAICashInMainStep step = new ASAICashInMainStep(framework);
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = input.readLine()) != null; ) {
			String stepParameter = line.trim();
			String[] words = stepParameter.split(" ", 4);
			if (words[0].equals("EVENT") && words.length > 2) {
				framework.deliverEvent(words[1], Integer.parseInt(words[2]), words.length > 3 ? words[3].getBytes() : null);
			} else if (!stepParameter.isEmpty()) {
				new Thread(() -> System.out.println(stepParameter + " -> " + step.process(stepParameter))).start();
			}
		}
	}
}
