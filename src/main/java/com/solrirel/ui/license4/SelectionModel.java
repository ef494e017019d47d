package com.solrirel.ui.license4;

import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * @startuml
 * SelectionModel o--> UiElement
 * @enduml
 */
/**
 * Modell für die Elementauswahl.
 * 
 * <p>
 * Verwaltet die aktuell ausgewählten UI-Elemente.
 * </p>
 * 
 */
public class SelectionModel {

    /**
     * Liste der ausgewählten Elemente.
     */
    private final ObservableList<UiElement> items = FXCollections.observableArrayList();

    public void remove(UiElement n) {
        // Removes the first equal element; an element that is not selected is a no-op.
        items.remove(n);
    }

    public void clear() {
        items.clear();
    }

    public List<UiElement> getSelectedList() {
        // This is the live list, not a copy; adding through it bypasses the duplicate check in
        // select.
        return items;
    }

    /**
     * Returns a new list in selection order; later selection changes do not affect it.
     */
    public <T extends UiElement> List< T> getSelectedOfType(Class<T> type) {
        return items.stream()
                .filter(type::isInstance)      // Nur Objekte des angefragten Typs
                .map(type::cast)          // Auf den angefragten Typ casten
                .collect(Collectors.toList()); // In eine Liste sammeln
    }

    public ObservableList<UiElement> getSelectedObservable() {
        return items;
    }

    public boolean isSelected(UiElement el) {
        return items.contains(el);
    }

    public void select(UiElement el) {
        // Keeps the selection free of duplicates, compared by equals.
        if (isSelected(el) == false) {
            items.add(el);
        }
    }

}
