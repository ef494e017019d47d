/*
 * Builds a dialog body where the user enters either a license key or a local license server
 * address and submits exactly one of them to LicenseManager. Every change to either string
 * property reruns updateValidity, which checks both inputs, writes the error text shown under each
 * field and sets canSubmit. The submit button stays disabled while canSubmit is false. The submit
 * handler reads the two flags left by the last validation.
 */
package com.solrirel.ui.dialogs.license;

import static com.solrirel.ui.components.controls.ControlFactory.boundStringField;
import static com.solrirel.ui.components.controls.ControlFactory.expressionLabel;
import static com.solrirel.ui.components.controls.ControlFactory.markReadable;
import static com.solrirel.ui.components.controls.ControlFactory.readableLabel;
import static com.solrirel.ui.components.controls.ControlFactory.wrappedClassedLabel;

import com.solrirel.common.i18n.Messages;

import java.util.regex.Pattern;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;

import com.solrirel.math.matrix.LicenseManager;
import com.solrirel.licensing.LicenseTypes;
import com.solrirel.licensing.LicenseTypes.LicenseType;
import com.solrirel.ui.components.activation.DoubleSpinner;
import com.solrirel.ui.dialogs2.StyleClass;

/**
 * The content shown in the activate license dialog.
 */
class ActivateLicenseDialog extends ButtonBarDialog implements DialogContent {

	/**
	 * True only when exactly one of the two inputs passes validation.
	 */
	private BooleanProperty canSubmit = new SimpleBooleanProperty(false);
	private StringProperty licenseKeyError = new SimpleStringProperty();
	private StringProperty serverError = new SimpleStringProperty();
	private StringProperty licenseKey = new SimpleStringProperty();
	private StringProperty licenseServer = new SimpleStringProperty();
	/**
	 * Set by updateValidity and read by the submit handler; both stay false until one of the
	 * properties changes.
	 */
	private boolean hasLicenseKey = false;
    private boolean hasLicenseServer = false;
    
    // host name or address followed by a port
    private static Pattern serverAddressPattern = Pattern.compile("[a-zA-Z0-9.-]+:[0-9]+");

	
	/**
	 * Constructor. 
	 * @param owner the owning {@link LicenseDialog}
	 */
	public ActivateLicenseDialog(LicenseDialog owner) {
		super(owner, 
				Messages.LicenseDialog_activate_professional_license,
				STYLE.NEUTRAL);
	}
	

	@Override
	protected Pane createContent() {
		// A change to either property revalidates both inputs, because the conflict rule depends
		// on both.
		licenseKey.addListener((ChangeListener<String>) (observable, oldValue, newValue) -> updateValidity());
		licenseServer.addListener((ChangeListener<String>) (observable, oldValue, newValue) -> updateValidity());
		
		Label label = readableLabel(Messages.LicenseDialog_enter_a_license_key, StyleClass.BOLD);
		DoubleSpinner g = boundStringField(licenseKey);
		g.setPromptText(Messages.LicenseDialog_license_key.translation());
		g.setPrefWidth(300);
		g.setLabel(label);
		VBox box = new VBox(8.0,
				label,
				wrappedClassedLabel(Messages.LicenseDialog_license_key_text),
				g,
				markReadable(expressionLabel(licenseKeyError, StyleClass.DANGER)));
		
		label = readableLabel(Messages.LicenseDialog_connect_to_a_local_license_server, StyleClass.BOLD); 
		g = boundStringField(licenseServer);
		g.setPromptText(Messages.LicenseDialog_license_server.translation());
		g.setPrefWidth(300);
		g.setLabel(label);
		VBox box2 = new VBox(8.0, label,
				wrappedClassedLabel(Messages.LicenseDialog_license_server_text),
				g,
				markReadable(expressionLabel(serverError, StyleClass.DANGER)));
		
		return new VBox(20.0, box, box2);
	}

	@Override
	protected void buildBody() {
		// The key is checked first, but updateValidity disables the button whenever both flags are
		// true, so an enabled click runs one activation.
		createPrimaryButton(Messages.common_submit, e -> {
			if (hasLicenseKey) {
				LicenseManager.getInstance().activateLicenseKey(licenseKey.get()); 
			} else if (hasLicenseServer) {
				LicenseManager.getInstance().activateLicenseServer(licenseServer.get()); 
			}
		}).disableProperty().bind(canSubmit.not()); 
		createButton(Messages.common_back, e -> {
			host.close();
			e.consume();
		});
	}
	
	private void updateValidity() {
		hasLicenseKey = validateLicenseKey();
		hasLicenseServer = validateLicenseServer();
		
		// Two valid inputs are rejected: the same message appears under both fields, for example a
		// valid seat key together with "host:8080".
		if (hasLicenseKey && hasLicenseServer) {
			String error = Messages.LicenseDialog_enter_key_or_server_not_both.translation();
			licenseKeyError.set(error);
			serverError.set(error);
			canSubmit.set(false);
		} else {
			canSubmit.set(hasLicenseKey || hasLicenseServer);
		}
	}

	private boolean validateLicenseKey() {
		// Clearing first removes a stale message as soon as the input changes; an empty key is not
		// valid and shows no message.
		licenseKeyError.set(null);
		String key = licenseKey.get();
		if (StringUtils.isEmpty(key)) {
			return false;
		}
		LicenseType type = LicenseTypes.typeOf(key);
		if (type == null) {
			// Unknown keys of five characters or fewer stay silent while typing, so "ABC" shows
			// nothing, but an unknown six-character key shows the invalid-key message.
			if (key.length() > 5) {
				licenseKeyError.set(Messages.LicenseDialog_this_is_not_a_valid_license_key.translation());
			}
			return false;
		}
		switch (type) {
		case SOLRIREL3_FLOATING:
		case SOLRIREL3_SEAT:
		case SOLRIREL4_FLOATING:
		case SOLRIREL4_SEAT:
		case SOLRIREL4_OTHER:
			return true;
			
		// Trial keys are recognised but rejected with their own message; any type not listed falls
		// to default and is rejected silently.
		case SOLRIREL3_TRIAL:
			licenseKeyError.set(Messages.LicenseDialog_this_is_a_trial_key_for_solrirel3_ff.translation());
			return false;
			
		default:
			return false;
		}
	}
    
    private boolean validateLicenseServer() {
    	serverError.set(null);
		String key = licenseServer.get();
		if (StringUtils.isEmpty(key)) {
			return false;
		}
		// matches() needs the whole string to fit, so "localhost:27000" passes, while "localhost",
		// ":80" or "host:80/x" set the invalid-address message.
		if (serverAddressPattern.matcher(key).matches()) {
			return true;
		}
    	serverError.set(Messages.LicenseDialog_this_is_an_invalid_server_address_ff.translation());
    	return false;
    }
}
