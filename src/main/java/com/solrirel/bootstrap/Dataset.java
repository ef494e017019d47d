package com.solrirel.bootstrap;

import com.solrirel.analysis.AbstractAnalysis;
import com.solrirel.common.i18n.ITranslationKey;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One data set an algorithm runs on: the full data or one data group.
 */
@Getter
@AllArgsConstructor
public class Dataset {

	/** Shown while the data set is calculated. */
	private final String name;
	/** Labels the data set's report. */
	private final ITranslationKey labelKey;
	/** The algorithm's input. */
	private final AbstractAnalysis analysis;
}
