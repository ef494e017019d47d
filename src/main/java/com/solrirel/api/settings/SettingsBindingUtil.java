package com.solrirel.api.settings;

import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;

/**
 * JavaFX properties over settings beans, for the setup tabs: each property starts with the bean's
 * value (read through the getter) and writes every change back through the setter, so the bound
 * controls edit the settings that get saved.
 */
public final class SettingsBindingUtil {

	private SettingsBindingUtil() {
	}

	public static <T> ObjectProperty<T> createProperty(Supplier<T> getter, Consumer<T> setter) {
		return writeBack(new SimpleObjectProperty<>(getter.get()), setter);
	}

	public static IntegerProperty createIntProperty(Supplier<Integer> getter, Consumer<Integer> setter) {
		IntegerProperty property = new SimpleIntegerProperty(getter.get());
		property.addListener((observable, before, now) -> setter.accept(now.intValue()));
		return property;
	}

	public static DoubleProperty createDoubleProperty(Supplier<Double> getter, Consumer<Double> setter) {
		DoubleProperty property = new SimpleDoubleProperty(getter.get());
		property.addListener((observable, before, now) -> setter.accept(now.doubleValue()));
		return property;
	}

	public static BooleanProperty createBooleanProperty(Supplier<Boolean> getter, Consumer<Boolean> setter) {
		return writeBack(new SimpleBooleanProperty(getter.get()), setter);
	}

	/** A view of the set: changes made through it change the set itself. */
	public static <T> ObservableSet<T> createObservableSet(Set<T> set) {
		return FXCollections.observableSet(set);
	}

	private static <T, P extends Property<T>> P writeBack(P property, Consumer<T> setter) {
		property.addListener((observable, before, now) -> setter.accept(now));
		return property;
	}
}
