package com.solrirel.ui.dialogs.license;

import static com.solrirel.ui.components.controls.ControlFactory.readableLabel;
import static com.solrirel.ui.components.controls.ControlFactory.wrappedClassedLabel;

import atlantafx.base.theme.Styles;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensing.License2;
import com.solrirel.math.matrix.LicenseManager;
import com.solrirel.ui.dialogs.AbstractDialog;
import com.solrirel.ui.dialogs2.StyleClass;
import com.solrirel.ui.integrity.NotLicensedLabel;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * The licence dialog: the state of the current licence (the one last published to the facade
 * {@link LicenseManager}) with the message its status maps to, and the ways to another licence: a
 * licence key or a floating licence server ({@link ActivateLicenseDialog}) or a trial code
 * ({@link LicenseTrialDialog}). Such a page takes the state's place until it closes. The licence
 * front-end ({@code ui.LicenseUiController}) opens the dialog and reports what the backends answer
 * through the show methods: each shows the state again, with a notice.
 */
public class LicenseDialog extends AbstractDialog<Void> {

	private final VBox page = new VBox(12.0);
	private License2 license;
	private ITranslationKey notice;
	private Runnable retry;

	public LicenseDialog() {
		super(Messages.LicenseDialog_solrirel_license, DialogButton.CLOSE);
	}

	/** Shows the dialog for the licence until the user closes it. */
	public void showLicense(License2 license) {
		this.license = license;
		showDialog();
	}

	@Override
	protected Void resultFor(DialogButton type) {
		return null;
	}

	@Override
	protected void buildContent(VBox dialogContentContainer) {
		page.setPrefWidth(480);
		dialogContentContainer.getChildren().add(page);
		showState();
	}

	/** Shows the page in place of the licence state. */
	void show(DialogContent content) {
		page.getChildren().setAll(content.getContent());
		resizeToPreferred();
	}

	/** Closes the page shown: back to the licence state. */
	public void close() {
		showState();
	}

	/** Back to the licence state, without notice: a licence operation starts. */
	public void clearDialog() {
		notice = null;
		retry = null;
		showState();
	}

	public void refreshDialog() {
		showNotice(null, null);
	}

	/** The current licence grants nothing; its message says why. */
	public void showNoLicense() {
		showNotice(null, null);
	}

	public void showExpired() {
		showNotice(Messages.LicenseDialog_license_expired, null);
	}

	public void showSeatRequired() {
		showNotice(Messages.LicenseDialog_license_is_in_use, null);
	}

	public void showMultikey() {
		showNotice(Messages.LicenseDialog_migration_not_possible, null);
	}

	public void showEmailConfirm(String email, ITranslationKey message) {
		showNotice(message != null ? message : Messages.LicenseDialog_confirmation_token_text, null);
	}

	public void showError(ITranslationKey message) {
		showNotice(message, null);
	}

	public void showError(String message) {
		showNotice(Messages.UNTRANSLATED(message), null);
	}

	public void showFailure(String message) {
		showError(message);
	}

	public void showMessage(ITranslationKey message) {
		showNotice(message, null);
	}

	public void showInfo(ITranslationKey message) {
		showNotice(message, null);
	}

	/** The notice with a button that tries the failed operation again. */
	public void showRetry(String message, Runnable retry) {
		showNotice(Messages.UNTRANSLATED(message), retry);
	}

	public void showRetryKey(String message, Runnable retry, String seatId) {
		showRetry(message, retry);
	}

	private void showNotice(ITranslationKey notice, Runnable retry) {
		this.license = LicenseManager.getInstance().getLicense();
		this.notice = notice;
		this.retry = retry;
		showState();
	}

	private void showState() {
		VBox state = new VBox(8.0, readableLabel(Messages.Licensedialog_your_current_license, StyleClass.BOLD));
		if (license != null && license.getTitle() != null) {
			state.getChildren().add(new Label(license.getTitle()));
		}
		if (license == null || !license.isValid()) {
			state.getChildren().add(new NotLicensedLabel());
		}
		if (license != null && license.getMessage() != null) {
			state.getChildren().add(wrappedClassedLabel(license.getMessage(), "license-message"));
		}
		if (notice != null) {
			state.getChildren().add(wrappedClassedLabel(notice, "license-notice", Styles.DANGER));
		}
		if (retry != null) {
			Button tryAgain = new Button(Messages.LicenseErrorDialog_try_again.translation());
			tryAgain.setOnAction(e -> retry.run());
			state.getChildren().add(tryAgain);
		}
		Button activate = new Button(Messages.LicenseDialog_activate_professional_license.translation());
		activate.setOnAction(e -> show(new ActivateLicenseDialog(this)));
		Button trial = new Button(Messages.LicenseDialog_free_trial_option.translation());
		trial.setOnAction(e -> show(new LicenseTrialDialog(this, Messages.LicenseDialog_confirmation_token_text)));
		page.getChildren().setAll(state, new HBox(8.0, activate, trial));
		resizeToPreferred();
	}
}
