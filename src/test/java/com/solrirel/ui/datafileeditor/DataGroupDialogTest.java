package com.solrirel.ui.datafileeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrirel.FxThread;
import com.solrirel.api.enums.EscapeSign;
import com.solrirel.api.enums.NumberLocale;
import com.solrirel.api.enums.Operator;
import com.solrirel.api.enums.SeparatorSign;
import com.solrirel.api.settings.GroupDefinition;
import com.solrirel.common.i18n.Messages;
import com.solrirel.common.i18n.SupportedLocale;
import com.solrirel.common.i18n.TranslationLoader;
import com.solrirel.ui.dataimport.DataFileParser;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DataGroupDialogTest {

	@BeforeAll
	static void start() throws Exception {
		TranslationLoader.load(SupportedLocale.ENGLISH);
		FxThread.run(() -> {
		});
	}

	private static boolean shows(Parent root, String text) {
		return root.lookupAll(".label").stream().anyMatch(label -> text.equals(((Label) label).getText()));
	}

	@SuppressWarnings("unchecked")
	@Test
	void aGroupNeedsANameAndCompleteTerms() throws Exception {
		var series = new DataFileParser(SeparatorSign.COMMA, EscapeSign.NONE, NumberLocale.EN, null).parse("age\n20\n40\n", false).getSeries();
		CompletableFuture<Optional<GroupDefinition>> result = new CompletableFuture<>();
		Platform.runLater(() -> result.complete(new DataGroupDialog(series).showDialog()));
		Window window = FxThread.window("smart-dialog");
		Parent root = window.getScene().getRoot();
		FxThread.click(window, "Apply");
		assertTrue(FxThread.call(() -> shows(root, Messages.DataGroupDialog_please_provide_a_group_name.translation())));
		FxThread.run(() -> ((TextField) root.lookup(".text-field")).setText(" older "));
		FxThread.click(window, "Apply");
		assertTrue(FxThread.call(() -> shows(root, Messages.DataGroupDialog_x_terms_are_not_set_up_correctly.withParameters(1L).translation())));
		FxThread.run(() -> {
			var boxes = root.lookupAll(".combo-box").stream().map(ComboBox.class::cast).toList();
			boxes.get(1).setValue("age");
			boxes.get(2).setValue(Operator.GREATER_THAN);
			root.lookupAll(".text-field").stream().map(TextField.class::cast).filter(f -> f.getText().isEmpty() && f.isVisible())
					.findFirst().orElseThrow().setText("30");
		});
		FxThread.click(window, "Apply");
		GroupDefinition group = result.get(10, TimeUnit.SECONDS).orElseThrow();
		assertEquals("older", group.getName());
		assertEquals("age is greater than 30", DataGroupDialog.describe(group.getTerms().get(0)));
	}
}
