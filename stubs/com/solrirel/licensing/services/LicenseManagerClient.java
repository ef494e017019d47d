package com.solrirel.licensing.services;

import com.solrirel.licensing.LicenseManager;

/**
 * Stand-in for the online licence engine's SDK client, which no registry serves: only the members
 * the online key backend calls. It always refuses: no stored key, no valid licence, no features,
 * the status "server not available". It throws nowhere, since a throw from {@code resolve} would
 * reach a hidden string in the backend.
 */
public final class LicenseManagerClient {

	private static final LicenseManagerClient INSTANCE = new LicenseManagerClient();

	private final Service service = new Service();
	private final CheckoutService checkoutService = new CheckoutService();
	private final SessionManager sessionManager = new SessionManager();

	private LicenseManagerClient() {
	}

	public static LicenseManagerClient getInstance() {
		return INSTANCE;
	}

	public Service getService() {
		return service;
	}

	public CheckoutService getCheckoutService() {
		return checkoutService;
	}

	public SessionManager getSessionManager() {
		return sessionManager;
	}

	/** The engine is never reached, so it names no machine. */
	public String getMachineId() {
		return null;
	}

	/** The licence session: holds no key and answers every query with nothing. */
	public static final class Service {

		/** The engine is never reached; its status code is the stand-in's "server not available". */
		public int getStatusCode() {
			return LicenseStatus.SERVER_NOT_AVAILABLE_CODE;
		}

		public boolean isValid(long grace, long tolerance) {
			return false;
		}

		public String getStoredKey() {
			return null;
		}

		public void storeValue(String key, String user, String password) {
		}

		public void put(String name, String value) {
		}

		public String resolve(String name, String user, String password) {
			return "";
		}

		public int countFeature(String feature) {
			return 0;
		}

		public void deactivate(String key) {
		}

		public LicenseInfo getLicenseInfo() {
			return null;
		}

		public LicenseManager.LicenseEdition getCategory() {
			return null;
		}

		public String getDescription() {
			return null;
		}

		public String getSerialNumber() {
			return null;
		}

		public String getOwnerName() {
			return null;
		}

		public String getAttribute(String name) {
			return null;
		}

		public int getLastCheckEpoch() {
			return 0;
		}

		public int getStartSeconds() {
			return 0;
		}

		public int getRemainingSeconds() {
			return 0;
		}

		public int getEndSeconds() {
			return 0;
		}

		public int getGraceDays() {
			return 0;
		}

		public int getMaxUsers() {
			return 0;
		}
	}

	/** Feature checkout: takes nothing out. */
	public static final class CheckoutService {

		public void setMode(int mode) {
		}

		public void submit(LicenseRequest request) {
		}

		public void checkout(String sessionId, String feature, String version, long[] leaseTimeout) {
		}

		public void checkin(String sessionId, String feature, String version, long[] leaseTimeout) {
		}
	}

	public static final class SessionManager {

		public String getSessionId() {
			return "";
		}
	}
}
