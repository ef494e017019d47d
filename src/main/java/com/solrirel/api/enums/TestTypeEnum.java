/*
 * Tailedness of statistical tests, each holding an integer read through getNumber and a translated
 * label used by toString.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;

public enum TestTypeEnum implements HumanReadableSettingsProvider {
	ONE_TAILED(2), TWO_TAILED(1);

	/**
	 * ONE_TAILED holds 2 and TWO_TAILED holds 1, fixed at construction.
	 */
	private final int number;

	TestTypeEnum(int number) {
		this.number = number;
	}

	public int getNumber() {
		return number;
	}

	public ITranslationKey getLabel() {
		switch (this) {
			case ONE_TAILED:
				return Messages.AlgorithmDialog_one_tailed;
			case TWO_TAILED:
				return Messages.AlgorithmDialog_two_tailed;
		}
		return null;
	}

	@Override
	public String toString() {
		return getLabel().translation();
	}
}
