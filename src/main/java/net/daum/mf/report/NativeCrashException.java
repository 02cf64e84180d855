package net.daum.mf.report;

/**
 * Stands for a crash in native code, so the crash data can be built from a Java throwable.
 */
public class NativeCrashException extends Exception {

	private static final long serialVersionUID = 1L;

	public NativeCrashException() {
		super("Native crash");
	}
}
