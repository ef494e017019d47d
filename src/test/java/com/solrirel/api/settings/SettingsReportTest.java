package com.solrirel.api.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.common.i18n.Messages;
import com.solrirel.math.matrix.HeaderMatrix;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The report tables of the settings and the migration of old model settings. */
class SettingsReportTest {

	@BeforeAll
	static void texts() {
		Messages.fillMissingTranslationsWithDefaultValues();
	}

	@Test
	void bootstrappingSettingsListOneLinePerSettingInOrder() {
		BootstrappingAlgorithmSettings settings = new BootstrappingAlgorithmSettings();
		settings.setSamples(1000);
		settings.setParallelProcessing(false);

		HeaderMatrix<String, String, String> table = settings.getHumanReadableSettings(AlgorithmPlugin.BOOTSTRAPPING);

		assertEquals(Messages.Algorithms_bootstrapping.translation(), table.getNameKey().translation());
		assertEquals(List.of(Messages.Report_complexity.translation(), Messages.Report_generate_results_per_sample.translation(), Messages.Report_confidence_interval_method.translation(),
				Messages.Report_parallel_processing.translation(), Messages.Report_significance_level.translation(), Messages.Report_test_type.translation(), Messages.Report_samples.translation(), Messages.Report_seed.translation()),
				table.getRowHeaders());
		assertEquals(List.of(Messages.Report_settings.translation()), table.getColumnHeaders());
		assertEquals(Messages.common_no.translation(), table.getValueAt(3, 0));
		assertEquals("0.05", table.getValueAt(4, 0));
		assertEquals("1000", table.getValueAt(6, 0));
	}

	@Test
	void twoModelsGiveTwoValueColumnsAndGroupsAreJoined() {
		SettingsToStringBuilder builder = new SettingsToStringBuilder("comparison");
		builder.setColumnHeaders(List.of("model 1", "model 2"));
		builder.addLine("file", "", "b.splscb");
		builder.addLine("groups", Set.of(new VirtualGroup(UUID.randomUUID(), "young", 3)), null);
		builder.addLine("only one", true);

		HeaderMatrix<String, String, String> table = builder.create();

		assertEquals(3, table.rows());
		assertEquals(List.of("model 1", "model 2"), table.getColumnHeaders());
		assertEquals("b.splscb", table.getValueAt(0, 1));
		assertEquals("young", table.getValueAt(1, 0));
		assertEquals("-", table.getValueAt(1, 1));
		assertEquals(Messages.common_yes.translation(), table.getValueAt(2, 0));
		assertEquals("", table.getValueAt(2, 1));
	}

	@Test
	void migrationCarriesOverSectionsAndTheMultiGroupSides() {
		com.solrirel.legacy.settings.ModelFileSettings legacy = new com.solrirel.legacy.settings.ModelFileSettings();
		com.solrirel.legacy.settings.BootstrappingAlgorithmSettings bootstrapping = new com.solrirel.legacy.settings.BootstrappingAlgorithmSettings();
		bootstrapping.setSamples(777);
		bootstrapping.setParallelProcessing(false);
		legacy.setBootstrappingAlgorithmSettings(bootstrapping);
		com.solrirel.legacy.settings.VirtualGroup young = new com.solrirel.legacy.settings.VirtualGroup();
		UUID id = UUID.randomUUID();
		young.setId(id.toString());
		young.setName("young");
		young.setCases(12);
		com.solrirel.legacy.settings.TTestAlgorithmSettings mga = new com.solrirel.legacy.settings.TTestAlgorithmSettings();
		mga.setGroupsA(Set.of(young));
		legacy.setTTestAlgorithmSettings(mga);

		ModelFileSettings migrated = ModelFileSettings.migrateFrom(legacy);

		assertEquals(777, migrated.getBootstrappingAlgorithmSettings().getSamples());
		assertFalse(migrated.getBootstrappingAlgorithmSettings().isParallelProcessing());
		TTestAlgorithmSettings groups = migrated.getTTestAlgorithmSettings();
		assertEquals(Set.of(new VirtualGroup(id, "young", 12)), groups.getGroupsA());
		assertEquals(12, groups.getGroupsA().iterator().next().getCases());
		// absent in the old file: an empty side, not null
		assertEquals(Set.of(), groups.getGroupsB());
		assertNotNull(migrated.getTTestcAlgorithmSettings());
		assertEquals(List.of(migrated.getPlsAlgorithmSettings(), migrated.getBootstrappingAlgorithmSettings(), groups),
				migrated.getRelevantSettings(AlgorithmPlugin.MGA));
	}
}
