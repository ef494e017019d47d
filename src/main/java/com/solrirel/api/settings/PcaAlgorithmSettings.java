/*
 * Holds the configuration for a PCA run, with Lombok generating accessors, toString and an
 * equality that also compares the inherited base-class state. The report method turns every field
 * into a titled, translated table through SettingsToStringBuilder. It never reads its plugin
 * argument, so every plugin gets the same table.
 */
package com.solrirel.api.settings;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.PcaComponentSelectionMethod;
import com.solrirel.api.enums.PcaRotationMethod;
import com.solrirel.api.enums.RandomSeedEnum;
import com.solrirel.common.i18n.Messages;
import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.math.matrix.HeaderMatrix;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class PcaAlgorithmSettings extends AbstractAlgorithmSettings implements HumanReadableSettingsProvider {
	
	/**
	 * The repetition count and percentile are stored and reported as given, with no range check
	 * here; the default 0.95 is listed in the report under the significance-level label.
	 */
	private int parallelAnalysisRepetitions = 1000;
	private double parallelAnalysisPercentile = 0.95;
	private boolean parallelProcessing = true;
	private RandomSeedEnum seedType = RandomSeedEnum.FIXED;
	private PcaRotationMethod rotationMethod = PcaRotationMethod.NONE;
	private PcaComponentSelectionMethod selectionMethod = PcaComponentSelectionMethod.PARALLEL_ANALYSIS;
	private int manualNumberOfComponents = 1;
	
	@Override
	public HeaderMatrix<String, String, String> getHumanReadableSettings(AlgorithmPlugin plugin) {
		SettingsToStringBuilder builder = new SettingsToStringBuilder(Messages.Report_pca_algorithm.translation());
		builder.addLine(Messages.Report_parallel_processing.translation(), parallelProcessing);
		builder.addLine(Messages.Report_samples.translation(), parallelAnalysisRepetitions);
		builder.addLine(Messages.Report_significance_level.translation(), parallelAnalysisPercentile);
		builder.addLine(Messages.Report_seed.translation(), seedType.toString());
		builder.addLine(Messages.PcaAlgorithm_rotation_method.translation(), rotationMethod.toString());
		builder.addLine(Messages.PcaAlgorithm_selection_method.translation(), selectionMethod.toString());
		// The manual component count is listed even when the selection method is parallel
		// analysis, so the report shows every field whatever method is chosen.
		builder.addLine(Messages.PcaAlgorithm_manual_input.translation(), manualNumberOfComponents);
		return builder.create();
	}

}
