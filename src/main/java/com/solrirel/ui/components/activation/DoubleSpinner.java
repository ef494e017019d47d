package com.solrirel.ui.components.activation;

import javafx.scene.control.TextField;

/**
 * A text field for one value that the control factory binds, checks and marks.
 */
public class DoubleSpinner<T> extends TextField {
}
