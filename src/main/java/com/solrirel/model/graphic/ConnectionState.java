package com.solrirel.model.graphic;

import lombok.EqualsAndHashCode;

/**
 * A constraint or start value of a model parameter as the user wrote it: empty (the parameter is
 * estimated freely), a number (it is fixed to that value) or a name (parameters with the same name
 * are held equal). The text is stored with the model unchanged.
 */
@EqualsAndHashCode
public final class ConnectionState {
	private static final ConnectionState UNDEFINED = new ConnectionState(null);

	private final String value;

	private ConnectionState(String value) {
		this.value = value;
	}

	/**
	 * Null or blank text gives the undefined state.
	 */
	public static ConnectionState of(String value) {
		return value == null || value.isBlank() ? UNDEFINED : new ConnectionState(value);
	}

	public static ConnectionState fromValue(String storedValue) {
		return of(storedValue);
	}

	/**
	 * Reads what the user typed: surrounding blanks are dropped and a decimal comma becomes a point.
	 */
	public static ConnectionState parse(String text) {
		if (text == null) {
			return UNDEFINED;
		}
		String trimmed = text.trim();
		return of(isNumber(trimmed.replace(',', '.')) ? trimmed.replace(',', '.') : trimmed);
	}

	/**
	 * The stored text, null when undefined.
	 */
	public String getValue() {
		return value;
	}

	/**
	 * The text shown to the user, empty when undefined.
	 */
	public String describe() {
		return value == null ? "" : value;
	}

	public boolean isDefined() {
		return value != null;
	}

	/**
	 * True unless the parameter is fixed to a number.
	 */
	public boolean hasSourceFlag() {
		return !isNumber(value);
	}

	/**
	 * True when the parameter is named, that is held equal to the parameters of the same name.
	 */
	public boolean hasTargetFlag() {
		return isDefined() && !isNumber(value);
	}

	private static boolean isNumber(String text) {
		if (text == null) {
			return false;
		}
		try {
			Double.parseDouble(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	@Override
	public String toString() {
		return describe();
	}
}
