/*
 * Lists six kinds of bootstrapping output, each tied to a translatable label; getLabelKey and
 * getLabel return the same key, getId returns the constant's name, and toString shows the
 * translated text.
 */
package com.solrirel.licensecheck;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;

enum ChartPlot {
	SUMMARY, CI, SAMPLES, CI_BIAS, BOOTSTRAPP, BOXPLOTNUM;

	public ITranslationKey getLabelKey() {
		return getLabel();
	}

	public String getId() {
		return name();
	}
	
	/**
	 * Every constant has its own case, so the default branch returning null is reached only if a
	 * constant is added without one.
	 */
	public ITranslationKey getLabel() {
		switch (this) {
		case SUMMARY:
			return Messages.BootstrappingAlgorithm_mean_stdev_t_values_p_values;
		case CI:
			return Messages.BootstrappingAlgorithm_confidence_intervals;
		case SAMPLES:
			return Messages.BootstrappingAlgorithm_samples;
		case CI_BIAS:
			return Messages.BootstrappingAlgorithm_confidence_intervals_bias_corrected;
		case BOOTSTRAPP:
			return Messages.BootstrappingAlgorithm_bootstrapping_results;
		case BOXPLOTNUM:
			return Messages.BootstrappingAlgorithm_box_plot_data;
		default:
			return null;
		}
	}

	@Override
	public String toString() {
		return getLabel().translation();
	}

}
