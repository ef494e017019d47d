package com.license4j;

/**
 * Stand-in for license4j's floating-licence check callback, which no registry serves: only the
 * members the floating backend calls. The stand-in validator starts no periodic check, so the
 * handler never holds a licence and {@link #run()} is never called.
 */
public abstract class FloatingLicenseCheckTimerHandler implements Runnable {

	/** The licence of the last periodic check; none, since there is no check. */
	public License getLicense() {
		return null;
	}
}
