/*
 * Shows a scale percentage as a reset button, a text label and a slider bound both ways to the
 * given DoubleProperty, right-aligned in an HBox. The slider covers 10 to 400, and the label
 * formats the value with no decimals, so 123.6 shows as "124%". Reset sets the value to 100, and
 * the button is disabled only while the value is exactly 100, so 100.2 leaves it enabled.
 */
package com.solrirel.ui.components.licenseactivation;

import com.solrirel.common.i18n.Messages;
import com.solrirel.ui.components.controls.ControlFactory;

import javafx.beans.binding.StringBinding;
import javafx.beans.property.DoubleProperty;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Slider;
import javafx.scene.layout.HBox;

public class ResettableSlider extends HBox {

    public static final int MIN_PERCENT = 10;
    public static final int MAX_PERCENT = 400;

    private StringBinding percentLabel;

    public ResettableSlider(DoubleProperty property) {
        percentLabel = property.asString("%.0f%%");

        this.setSpacing(10);
        this.setAlignment(Pos.CENTER_RIGHT);

        Slider slider = new Slider();
        slider.setMinWidth(100);
        slider.setMaxWidth(100);
        slider.setMin(MIN_PERCENT);
        slider.setMax(MAX_PERCENT);
        slider.setShowTickLabels(false);
        slider.setShowTickMarks(false);
        
        // Because the binding is bidirectional, a change to the property outside this control
        // moves the slider and updates the label.
        slider.valueProperty().bindBidirectional(property);

        Button b = ControlFactory.button(
                Messages.common_reset,
                (event) -> slider.setValue(100)
        );
        b.getStyleClass().addAll("small");
        b.disableProperty().bind( slider.valueProperty().isEqualTo(100) );

        this.getChildren().add(b);
        this.getChildren().add(ControlFactory.readableLabel(percentLabel));
        this.getChildren().add( slider );
    }
}
