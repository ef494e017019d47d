package com.solrirel.ui;

import static com.solrirel.TestLicences.licence;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrirel.FxThread;
import com.solrirel.app.AppContext;
import com.solrirel.common.i18n.SupportedLocale;
import com.solrirel.common.i18n.TranslationLoader;
import com.solrirel.licensing.Feature;
import com.solrirel.licensing.License2;
import com.solrirel.licensing.LicenseProvider;
import com.solrirel.math.matrix.LicenseManager;


import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LicenseUiControllerTest {

	private final License2 before = LicenseManager.getInstance().getLicense();

	@BeforeAll
	static void start() throws Exception {
		TranslationLoader.load(SupportedLocale.ENGLISH);
		FxThread.run(() -> {
		});
	}

	@AfterEach
	void restore() throws Exception {
		AppContext.getInstance().updatePreferences(p -> {
			p.setLicenseProvider(LicenseProvider.NONE);
			p.setLicenseServer("");
		});
		LicenseManager manager = LicenseManager.getInstance();
		FxThread.run(() -> {
			manager.setFrontEnd(null);
			manager.useBackend(LicenseProvider.NONE, manager::setLicense);
			manager.setLicense(before);
		});
	}

	@Test
	void withoutLicenceEveryActivationEndsInItsRefusalAndAPublishedLicenceGrantsItsFeatures() throws Exception {
		LicenseUiController controller = FxThread.call(LicenseUiController::new);
		controller.reopenLicenseDialog();
		Window dialog = FxThread.window("smart-dialog");
		try {
			FxThread.click(dialog, "Activate professional license");
			type(dialog, "License key", "SOLRIREL-1234-5678");
			assertTrue(FxThread.call(() -> button(dialog, "Submit").isDisabled()));
			assertEquals("This is not a valid license key.", text(dialog, "This is not a valid license key."));
			FxThread.click(dialog, "Back");

			FxThread.click(dialog, "Free trial");
			type(dialog, "Confirmation code", "TRIAL-CODE");
			FxThread.click(dialog, "Activate");
			assertEquals("Invalid license key.", text(dialog, ".license-notice"));

			FxThread.click(dialog, "Activate professional license");
			type(dialog, "host:port", "licences.example:8080");
			FxThread.click(dialog, "Submit");
			assertEquals("The license server is not available.", text(dialog, ".license-message"));
			assertEquals(LicenseProvider.L4J, AppContext.getInstance().getPreferences().getLicenseProvider());
			assertFalse(controller.getLicenseInformation().isValid());
			assertFalse(controller.isFeatureEnabled(Feature.PLS));
		} finally {
			// a licence in force keeps the program running when the dialog closes
			FxThread.run(() -> LicenseManager.getInstance().setLicense(licence(Feature.PLS, Feature.MOFNT)));
		}
		for (Feature feature : Feature.values()) {
			boolean granted = feature == Feature.PLS || feature == Feature.MOFNT;
			assertEquals(granted, controller.isFeatureEnabled(feature), feature.name());
			assertEquals(granted, FxThread.call(() -> controller.featureProperty(feature).get()), feature.name());
		}
		FxThread.click(dialog, "Close");
		FxThread.await(() -> dialog.isShowing() ? null : true);
	}

	private static Button button(Window window, String text) {
		return window.getScene().getRoot().lookupAll(".button").stream().map(Button.class::cast)
				.filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
	}

	private static void type(Window window, String prompt, String text) throws Exception {
		FxThread.run(() -> window.getScene().getRoot().lookupAll(".text-field").stream().map(TextField.class::cast)
				.filter(f -> prompt.equals(f.getPromptText())).findFirst().orElseThrow().setText(text));
	}

	/** The text of the label with that style class (".x") or that text, once it shows. */
	private static String text(Window window, String styleClassOrText) throws Exception {
		return FxThread.await(() -> {
			for (Node node : window.getScene().getRoot().lookupAll(".label")) {
				Label label = (Label) node;
				boolean match = styleClassOrText.startsWith(".") ? label.getStyleClass().contains(styleClassOrText.substring(1))
						: styleClassOrText.equals(label.getText());
				if (match && label.isVisible()) {
					return label.getText();
				}
			}
			return null;
		});
	}
}
