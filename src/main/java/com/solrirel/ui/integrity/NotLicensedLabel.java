/*
 * A JavaFX label showing the translated not-licensed text, styled with the bg-danger-muted class
 * and 3-pixel horizontal padding.
 */
package com.solrirel.ui.integrity;

import com.solrirel.common.i18n.Messages;

import javafx.geometry.Insets;
import javafx.scene.control.Label;

public class NotLicensedLabel extends Label {
    public NotLicensedLabel() {
        setText(Messages.common_not_licensed.translation());
        getStyleClass().add("bg-danger-muted");
        setPadding(new Insets(0,3,0,3));
    }
}
