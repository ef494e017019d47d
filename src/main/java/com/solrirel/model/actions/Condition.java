package com.solrirel.model.actions;

/**
 * An undoable change of the model. {@link #apply()} makes the change and {@link #revert()} takes
 * it back; the undo manager calls them through {@link #execute()}, {@link #undo()} and
 * {@link #redo()}.
 */
public abstract class Condition {

	/**
	 * False for a change the user has already made on the canvas (a drag): executing it then only
	 * records it, and undo and redo still revert and apply it.
	 */
	private final boolean applyOnExecute;

	protected Condition() {
		this(true);
	}

	protected Condition(boolean applyOnExecute) {
		this.applyOnExecute = applyOnExecute;
	}

	public final void execute() {
		if (applyOnExecute) {
			apply();
		}
	}

	public final void undo() {
		revert();
	}

	public final void redo() {
		apply();
	}

	protected abstract void apply();

	protected abstract void revert();
}
