package com.solrirel.model.actions;

import com.solrirel.model.graphic.Root;

import java.util.ArrayDeque;
import java.util.Deque;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;

/**
 * The command stack of one editor: executes conditions, keeps them for undo and redo, and marks
 * the model dirty after each change.
 */
public class UndoManager {

	private final Root root;
	private final Deque<Condition> undoStack = new ArrayDeque<>();
	private final Deque<Condition> redoStack = new ArrayDeque<>();
	private final ReadOnlyBooleanWrapper undoAvailable = new ReadOnlyBooleanWrapper(false);
	private final ReadOnlyBooleanWrapper redoAvailable = new ReadOnlyBooleanWrapper(false);

	/**
	 * @param root the model whose dirty flag is set by every change, or null
	 */
	public UndoManager(Root root) {
		this.root = root;
	}

	/**
	 * Executes the condition and makes it the next one to undo; anything undone before can no
	 * longer be redone. A null condition is ignored.
	 */
	public void execute(Condition condition) {
		if (condition == null) {
			return;
		}
		condition.execute();
		undoStack.push(condition);
		redoStack.clear();
		changed();
	}

	public void undo() {
		if (!undoStack.isEmpty()) {
			Condition condition = undoStack.pop();
			condition.undo();
			redoStack.push(condition);
			changed();
		}
	}

	public void redo() {
		if (!redoStack.isEmpty()) {
			Condition condition = redoStack.pop();
			condition.redo();
			undoStack.push(condition);
			changed();
		}
	}

	public void clear() {
		undoStack.clear();
		redoStack.clear();
		undoAvailable.set(false);
		redoAvailable.set(false);
	}

	public ReadOnlyBooleanProperty undoAvailableProperty() {
		return undoAvailable.getReadOnlyProperty();
	}

	public ReadOnlyBooleanProperty redoAvailableProperty() {
		return redoAvailable.getReadOnlyProperty();
	}

	private void changed() {
		undoAvailable.set(!undoStack.isEmpty());
		redoAvailable.set(!redoStack.isEmpty());
		if (root != null) {
			root.setDirty(true);
		}
	}
}
