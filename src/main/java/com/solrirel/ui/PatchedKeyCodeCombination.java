package com.solrirel.ui;

import com.solrirel.app.AppContext;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

/**
 * A key combination of the menus and toolbars. A key chosen for its place on the keyboard (the
 * W/A/S/D of the indicator alignment) follows the preferred keyboard layout
 * ({@link KeyboardLayout#translateKeyCode}); a shortcut chosen for its letter (Z for undo) does not.
 * JavaFX's KeyCodeCombination is final, so this one matches through it.
 */
public final class PatchedKeyCodeCombination extends KeyCombination {

	private final KeyCodeCombination combination;

	private PatchedKeyCodeCombination(KeyCode code, Modifier... modifiers) {
		super(modifiers);
		combination = new KeyCodeCombination(code, modifiers);
	}

	/** The key alone, at its place on the preferred keyboard layout. */
	public static PatchedKeyCodeCombination of(KeyCode code) {
		return new PatchedKeyCodeCombination(AppContext.getInstance().getPreferences().getKeyboardLayout().translateKeyCode(code));
	}

	/** The key with the platform's shortcut modifier (Ctrl, or Cmd on macOS). */
	public static PatchedKeyCodeCombination shortcut(KeyCode code) {
		return new PatchedKeyCodeCombination(code, SHORTCUT_DOWN);
	}

	public KeyCode getCode() {
		return combination.getCode();
	}

	@Override
	public boolean match(KeyEvent event) {
		return combination.match(event);
	}

	@Override
	public String getName() {
		return combination.getName();
	}

	@Override
	public String getDisplayText() {
		return combination.getDisplayText();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof PatchedKeyCodeCombination patched && combination.equals(patched.combination);
	}

	@Override
	public int hashCode() {
		return combination.hashCode();
	}
}
