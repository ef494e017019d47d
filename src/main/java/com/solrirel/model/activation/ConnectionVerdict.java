package com.solrirel.model.activation;

/**
 * The answer of a {@link ConnectionRule} for the element under the pointer.
 */
public enum ConnectionVerdict {
	/**
	 * The new element cannot be attached to this target.
	 */
	NOT_POSSIBLE,
	/**
	 * The new element can be created and attached to this target.
	 */
	CREATE;

	public boolean isPossible() {
		return this != NOT_POSSIBLE;
	}
}
