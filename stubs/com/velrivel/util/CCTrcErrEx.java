// Stand-in for the platform's trace: each entry is one line on standard output.
package com.velrivel.util;

public class CCTrcErrEx {

	public void traceEntry(int level, String text) {
		System.out.println("[" + level + "] " + text);
	}

	public void traceEntry(int level, String text, String value) {
		traceEntry(level, text + " " + value);
	}

	public void traceEntry(int level, String text, int value) {
		traceEntry(level, text + " " + value);
	}
}
