package com.solrirel.actions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Brings every shown menu entry and toolbar button up to date with its action's conditions. An
 * action may build a new condition on each call (from state that is not observable), so the entries
 * ask their actions again after each action has run.
 */
public final class ActionUpdater {

	private static final List<WeakReference<Map<Object, Object>>> CONTROLS = new ArrayList<>();

	private ActionUpdater() {
	}

	/** Keeps the update in the control's properties, runs it now and again on each {@link #updateAll()}. */
	static void register(Map<Object, Object> properties, Runnable update) {
		properties.put(ActionUpdater.class, update);
		CONTROLS.add(new WeakReference<>(properties));
		update.run();
	}

	/** Called on the JavaFX thread. */
	public static void updateAll() {
		CONTROLS.removeIf(control -> control.get() == null);
		for (WeakReference<Map<Object, Object>> control : new ArrayList<>(CONTROLS)) {
			Map<Object, Object> properties = control.get();
			if (properties != null) {
				((Runnable) properties.get(ActionUpdater.class)).run();
			}
		}
	}
}
