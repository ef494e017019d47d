package com.solrirel;

import java.util.LinkedHashSet;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.scene.control.ListView;

/**
 * A list of groups to pick from; the picked groups are kept in an observable set.
 */
public class GroupSelector<X> extends ListView<X> {

	private final ObservableSet<X> selected = FXCollections.observableSet(new LinkedHashSet<>());

	public GroupSelector(ObservableList<X> groups) {
		super(groups);
		getSelectionModel().getSelectedItems().addListener((ListChangeListener<X>) change -> {
			Set<X> now = new LinkedHashSet<>(getSelectionModel().getSelectedItems());
			selected.retainAll(now);
			selected.addAll(now);
		});
	}

	/** The picked groups; it follows the list's selection. */
	public ObservableSet<X> selectedSet() {
		return selected;
	}

	public void select(X group) {
		getSelectionModel().select(group);
	}

	public void deselect(X group) {
		int index = getItems().indexOf(group);
		if (index >= 0) {
			getSelectionModel().clearSelection(index);
		}
	}
}
