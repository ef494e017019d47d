package com.solrirel.ui.license3;

/**
 * Hands out the one look-and-feel service.
 */
public final class LookAndFeelServiceFactory {
	private static final LookAndFeelService SERVICE = new LookAndFeelService();

	private LookAndFeelServiceFactory() {
	}

	public static LookAndFeelService getService() {
		return SERVICE;
	}

	public static LookAndFeelService getInstance() {
		return getService();
	}
}
