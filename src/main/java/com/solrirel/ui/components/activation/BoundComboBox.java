package com.solrirel.ui.components.activation;

import javafx.scene.control.ComboBox;

/**
 * A combo box whose value the control factory binds to a settings property.
 */
public class BoundComboBox<X> extends ComboBox<X> {
}
