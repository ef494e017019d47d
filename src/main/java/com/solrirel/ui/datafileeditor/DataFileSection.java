/*
 * Defines the five sections as enum constants, each holding the translation key used as its label,
 * with Lombok generating the constructor and the label getter.
 */
package com.solrirel.ui.datafileeditor;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public enum DataFileSection {
	INDICATORS(Messages.DataFileEditor_indicators),
	COVARIANCES(Messages.DataFileEditor_indicator_covariances),
	CORRELATIONS(Messages.DataFileEditor_indicator_correlations),
	GROUPS(Messages.DataFileEditor_data_groups),
	RAW(Messages.DataFileEditor_raw_data);

	private ITranslationKey label;
}
