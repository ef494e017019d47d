/*
 * Holds the permutation test configuration, with Lombok accessors and an equality that includes
 * base-class state. It renders that configuration as a translated report table and builds a new
 * instance from the legacy settings class of the same name. Migration starts from a default
 * instance and copies fields over one by one, so any field that is not copied keeps its default.
 */
package com.solrirel.api.settings;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.RandomSeedEnum;
import com.solrirel.api.enums.TestTypeEnum;
import com.solrirel.common.i18n.Messages;
import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.math.matrix.HeaderMatrix;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper=true)
public class PermutationAlgorithmSettings extends AbstractAlgorithmSettings implements HumanReadableSettingsProvider {
	
	private int samples = 1000;
	private TestTypeEnum testType = TestTypeEnum.TWO_TAILED;
	private double significanceLevel = 0.05d;
	private boolean parallelProcessing = true;
	/**
	 * Both groups have no default and stay null until they are set or migrated.
	 */
	private VirtualGroup groupA;
	private VirtualGroup groupB;
	private RandomSeedEnum seedType = RandomSeedEnum.FIXED;
	
	/**
	 * Generate results per sample.
	 */
	private boolean resultsPerSample = false;
	
	@Override
	public HeaderMatrix<String, String, String> getHumanReadableSettings(AlgorithmPlugin plugin) {
		SettingsToStringBuilder builder = new SettingsToStringBuilder(Messages.Report_permutation_algorithm.translation());
		builder.addLine(Messages.Report_samples.translation(), samples);
		builder.addLine(Messages.Report_significance_level.translation(), significanceLevel);
		builder.addLine(Messages.Report_test_type.translation(), testType.toString());
		builder.addLine(Messages.Report_parallel_processing.translation(), parallelProcessing);
		builder.addLine(Messages.Report_groups_a.translation(), groupA);
		builder.addLine(Messages.Report_groups_b.translation(), groupB);
		builder.addLine(Messages.Report_seed.translation(), seedType.toString());
		builder.addLine(Messages.Report_generate_results_per_sample.translation(), resultsPerSample);
		return builder.create();
	}
	
	/**
	 * <p>Migrates an old PermutationAlgorithmSettings to the new Settings scheme.</p>
	 * @param old Old Settings.
	 * @return New Settings.
	 */
	public static PermutationAlgorithmSettings migrateFrom(com.solrirel.legacy.settings.PermutationAlgorithmSettings old) {
		PermutationAlgorithmSettings settings = new PermutationAlgorithmSettings();
		// A null legacy object yields a default instance: 1000 samples, two-tailed, 0.05
		// significance, parallel processing on, fixed seed and no groups.
		if (old == null) {
			return settings;
		}
		
		// Shared base-class fields are copied first, then the fields declared in this class.
		AbstractAlgorithmSettings.migrate(settings, old);
		settings.setSamples(old.getSamples());
		settings.setTestType(MigrationHelper.migrateEnum(TestTypeEnum.class, old.getTestType()));
		settings.setSignificanceLevel(old.getSignificanceLevel());
		settings.setParallelProcessing(old.isParallelProcessing());
		settings.setGroupA(VirtualGroup.migrateFrom(old.getGroupA()));
		settings.setGroupB(VirtualGroup.migrateFrom(old.getGroupB()));
		// The seed type is never copied, so migrated settings keep the FIXED default. Per-sample
		// results are switched off whatever the legacy object holds.
		settings.setResultsPerSample(false);
		
		return settings;
	}
}
