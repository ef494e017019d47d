/*
 * A license dialog for a free trial: it hands the free-trial confirmation text and the given
 * message to the base dialog, and passes the entered code to the license manager's trial
 * activation.
 */
package com.solrirel.ui.dialogs.license;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.math.matrix.LicenseManager;

public class LicenseTrialDialog extends LicenseDialogBase{

	public LicenseTrialDialog(LicenseDialog parent, ITranslationKey message) {
		super(parent, Messages.LicenseDialog_confirm_free_trial, message);
	}
	
	@Override
	protected void onActivate(String code) {
		LicenseManager.getInstance().activateTrial(code);
	}
}
