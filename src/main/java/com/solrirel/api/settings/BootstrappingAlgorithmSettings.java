/*
 * Holds the bootstrapping algorithm's settings, renders them as a report table under the
 * bootstrapping title and converts legacy bootstrapping settings into this form. Defaults are set
 * where the fields are declared, so a fresh instance starts with 5000 samples, significance level
 * 0.05, a two-tailed test, parallel processing on and a fixed seed. migrateFrom starts from such
 * an instance and overwrites fields one by one, so a null legacy object returns those defaults.
 */
package com.solrirel.api.settings;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.ChinResultAmountEnum;
import com.solrirel.api.enums.ConfidenceIntervalMethodEnum;
import com.solrirel.api.enums.RandomSeedEnum;
import com.solrirel.api.enums.TestTypeEnum;
import com.solrirel.common.i18n.Messages;
import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.math.matrix.HeaderMatrix;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Settings for the bootstrapping algorithm.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public final class BootstrappingAlgorithmSettings extends AbstractAlgorithmSettings implements HumanReadableSettingsProvider {
	
	private int samples = 5000;
	private ConfidenceIntervalMethodEnum confidenceIntervalMethod = ConfidenceIntervalMethodEnum.PERCENTILE_BC;
	private double significanceLevel = 0.05;
	private TestTypeEnum testType = TestTypeEnum.TWO_TAILED;
	private boolean parallelProcessing = true;
	private ChinResultAmountEnum bootstrappingComplexity = ChinResultAmountEnum.BASIC_BOOTSTRAPPING;
	private boolean resultsPerSample = false;
	private RandomSeedEnum seedType = RandomSeedEnum.FIXED;
	
	@Override
	public HeaderMatrix<String, String, String> getHumanReadableSettings(AlgorithmPlugin plugin) {
		SettingsToStringBuilder builder = new SettingsToStringBuilder(Messages.Algorithms_bootstrapping.translation());
		// Enum values enter the report through toString, so their wording comes from the enum
		// types, and the order of these addLine calls sets the row order.
		builder.addLine(Messages.Report_complexity.translation(), bootstrappingComplexity.toString());
		builder.addLine(Messages.Report_generate_results_per_sample.translation(), resultsPerSample);
		builder.addLine(Messages.Report_confidence_interval_method.translation(), confidenceIntervalMethod.toString());
		builder.addLine(Messages.Report_parallel_processing.translation(), parallelProcessing);
		builder.addLine(Messages.Report_significance_level.translation(), significanceLevel);
		builder.addLine(Messages.Report_test_type.translation(), testType.toString());
		builder.addLine(Messages.Report_samples.translation(), samples);
		builder.addLine(Messages.Report_seed.translation(), seedType.toString());
		
		return builder.create();
	}
	
	public static BootstrappingAlgorithmSettings migrateFrom(com.solrirel.legacy.settings.BootstrappingAlgorithmSettings settings) {
		BootstrappingAlgorithmSettings target = new BootstrappingAlgorithmSettings();
		
		if(settings == null)
			return target;
		
		AbstractAlgorithmSettings.migrate(target, settings);
		target.setSamples(settings.getSamples());
		// Each legacy enum value is passed to MigrationHelper.migrateEnum together with the
		// current enum class, which turns it into the current enum type.
		target.setConfidenceIntervalMethod(MigrationHelper.migrateEnum(ConfidenceIntervalMethodEnum.class,settings.getConfidenceIntervalMethod()));
		target.setSignificanceLevel(settings.getSignificanceLevel());
		target.setTestType(MigrationHelper.migrateEnum(TestTypeEnum.class, settings.getTestType()));
		target.setParallelProcessing(settings.isParallelProcessing());
		target.setBootstrappingComplexity(MigrationHelper.migrateEnum(ChinResultAmountEnum.class, settings.getBootstrappingComplexity()));
		// The per-sample flag is set to false whatever the legacy value is, and seedType is never
		// assigned here, so migrated settings keep the FIXED default seed.
		target.setResultsPerSample(false); 
		
		return target;
	}

}
