package com.solrirel.common.licensecheck;

/** Holds the program's one {@link EventBus}. */
public final class EventBusHolder {

	private static final EventBus EVENT_BUS = new EventBus();

	private EventBusHolder() {
	}

	public static EventBus getEventBus() {
		return EVENT_BUS;
	}
}
