package com.solrirel.licensing.services;

/**
 * Stand-in for the online licence engine's usage request, which no registry serves: only the
 * builder members the online key backend calls. The stand-in engine sends nothing.
 */
public final class LicenseRequest {

	private LicenseRequest() {
	}

	public static Builder builder() {
		return new Builder();
	}

	public static final class Builder {

		public Builder withUser(String user) {
			return this;
		}

		public Builder withKey(String key) {
			return this;
		}

		public Builder withVersion(String version) {
			return this;
		}

		public LicenseRequest build() {
			return new LicenseRequest();
		}
	}
}
