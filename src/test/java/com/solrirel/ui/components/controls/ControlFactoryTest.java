package com.solrirel.ui.components.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solrirel.FxThread;
import com.solrirel.GroupSelector;

import java.util.List;
import java.util.Set;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.Test;

class ControlFactoryTest {

	@Test
	void integerSpinnerAndPropertyFollowEachOther() throws Exception {
		SimpleIntegerProperty value = new SimpleIntegerProperty(5);
		FxThread.run(() -> {
			Spinner<Integer> spinner = ControlFactory.integerSpinner(1, 10, 1, value);
			spinner.increment(2);
			assertEquals(7, value.get());
			value.set(3);
			assertEquals(3, spinner.getValue());
		});
	}

	@Test
	void doubleFieldWritesTypedNumbersWithinItsBoundsAndKeepsItsValueForTextThatIsNoNumber() throws Exception {
		SimpleDoubleProperty value = new SimpleDoubleProperty(0.05);
		FxThread.run(() -> {
			TextField field = ControlFactory.boundDoubleField(value, 2, 0.0, 1.0, 0.0);
			assertEquals("0.05", field.getText());
			field.setText("0.1");
			assertEquals(0.1, value.get(), 1e-9);
			field.setText("7");
			assertEquals(1.0, value.get(), 1e-9);
			field.setText("0.2");
			field.setText("abc");
			assertEquals(0.2, value.get(), 1e-9);
			field.commitValue();
			assertEquals("0.2", field.getText());
		});
	}

	@Test
	void groupSelectorAndSetFollowEachOther() throws Exception {
		ObservableSet<String> chosen = FXCollections.observableSet("b");
		FxThread.run(() -> {
			GroupSelector<String> selector = ControlFactory.groupSelector(List.of("a", "b", "c"), chosen);
			assertEquals(List.of("b"), selector.getSelectionModel().getSelectedItems());
			selector.getSelectionModel().select("c");
			assertEquals(Set.of("b", "c"), chosen);
			chosen.remove("b");
			assertEquals(List.of("c"), selector.getSelectionModel().getSelectedItems());
		});
	}

	@Test
	void colorPickerWritesTheWebColour() throws Exception {
		SimpleStringProperty color = new SimpleStringProperty("red");
		FxThread.run(() -> {
			ColorPicker picker = ControlFactory.colorPicker(color);
			assertEquals(Color.RED, picker.getValue());
			picker.setValue(Color.rgb(0, 128, 255, 0.5));
			assertEquals("#0080ff80", color.get());
		});
	}
}
