package com.solrirel.ui.dialogs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrirel.FxThread;
import com.solrirel.common.i18n.Messages;
import com.solrirel.common.i18n.SupportedLocale;
import com.solrirel.common.i18n.TranslationLoader;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.junit.jupiter.api.Test;

class ConstraintsPaneTest {

	@Test
	void aConstraintIsANumberOrALabelAndTheStartValueANumber() throws Exception {
		TranslationLoader.load(SupportedLocale.ENGLISH);
		FxThread.run(() -> {
			StringProperty constraint = new SimpleStringProperty("");
			StringProperty startValue = new SimpleStringProperty(" ");
			ConstraintsPane pane = new ConstraintsPane(new SimpleBooleanProperty(), constraint, startValue,
					Messages.CbsemConnectionDialog_constraint);
			assertTrue(pane.isValid());
			constraint.set("b_1");
			startValue.set("0.5");
			assertTrue(pane.isValid());
			constraint.set("1b");
			assertFalse(pane.isValid());
			constraint.set("1");
			startValue.set("half");
			assertFalse(pane.isValid());
		});
	}
}
