package com.solrirel.licensing;

import java.util.Optional;

/**
 * Stand-in for the online licence engine's owner lookup, which no registry serves: only the member
 * the online key backend calls. It finds no owner.
 */
public final class LicenseLookup {

	public Optional<String> findOwner() {
		return Optional.empty();
	}
}
