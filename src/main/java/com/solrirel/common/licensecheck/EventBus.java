package com.solrirel.common.licensecheck;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Tells the parts of the program what happened to the workspace: a listener subscribes to an
 * event type and gets the subject of each event of that type (the project or file concerned).
 */
public class EventBus {

	private final Map<EventType, List<Consumer<Object>>> listeners = new ConcurrentHashMap<>();

	public void subscribe(EventType type, Consumer<Object> listener) {
		listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(listener);
	}

	public void unsubscribe(EventType type, Consumer<Object> listener) {
		listeners.getOrDefault(type, List.of()).remove(listener);
	}

	/** Calls the listeners of the type in the order they subscribed, on the caller's thread. */
	public void publish(EventType type, Object subject) {
		listeners.getOrDefault(type, List.of()).forEach(listener -> listener.accept(subject));
	}
}
