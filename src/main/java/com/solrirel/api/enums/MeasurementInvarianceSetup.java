/*
 * Measurement invariance setups, each with a short and a long translation key, and toString uses
 * the long one. sequence chooses which setups make up a run and in what order.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public enum MeasurementInvarianceSetup implements HumanReadableSettingsProvider {
	MODEL1(Messages.MeasurementInvarianceSetup_MODEL1_short, Messages.MeasurementInvarianceSetup_MODEL1_long),
	MODEL2(Messages.MeasurementInvarianceSetup_MODEL2_short, Messages.MeasurementInvarianceSetup_MODEL2_long),
	MODEL3A(Messages.MeasurementInvarianceSetup_MODEL3A_short, Messages.MeasurementInvarianceSetup_MODEL3A_long),
	
	MODEL3B(Messages.MeasurementInvarianceSetup_MODEL3B_short, Messages.MeasurementInvarianceSetup_MODEL3B_long),
	MODEL4A(Messages.MeasurementInvarianceSetup_MODEL4A_short, Messages.MeasurementInvarianceSetup_MODEL4A_long),
	MODEL4B(Messages.MeasurementInvarianceSetup_MODEL4B_short, Messages.MeasurementInvarianceSetup_MODEL4B_long);
	
	@Getter
	private final ITranslationKey shortName;
	@Getter
	private final ITranslationKey longName;
		
	@Override
	public String toString() {
		return longName.translation();
	}
	
	/**
	 * Builds a new array on each call. The extended sequence is MODEL1, MODEL2, MODEL3A, MODEL4A,
	 * MODEL4B, which is five steps without MODEL3B. The basic sequence is MODEL1, MODEL2, MODEL3A,
	 * MODEL3B, which is four steps without the MODEL4 setups.
	 */
	public static MeasurementInvarianceSetup[] sequence(boolean extended) {
		if(extended) {
			return new MeasurementInvarianceSetup[] {MODEL1, MODEL2, MODEL3A, MODEL4A, MODEL4B};
		}
		return new MeasurementInvarianceSetup[] {MODEL1, MODEL2, MODEL3A, MODEL3B};
	}

}
