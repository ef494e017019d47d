/*
 * Holds integer parameters for groups, individuals, stop criteria, probabilities, auto-selection
 * and bounds, plus a target value, for the PlsPms algorithm. Lombok generates the accessors, and
 * its equals and hashCode also include the superclass fields. getHumanReadableSettings lists each
 * field under a translated label for reports. migrateFrom fills a new instance from the legacy
 * class of the same name, and passing null to it gives an instance with only default values.
 */
package com.solrirel.api.settings;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.TargetValue;
import com.solrirel.common.i18n.Messages;
import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.math.matrix.HeaderMatrix;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class PlsPmsAlgorithmSettings extends AbstractAlgorithmSettings implements HumanReadableSettingsProvider {

	/**
	 * This is the only field with a non-zero default: the other int fields start at 0 and
	 * targetValue at null, which is what migrateFrom returns for a null legacy object.
	 */
	private int nrOfGroups = 2;
	private int nrOfIndividuals;
	private int stopCriterionStage1;
	private int stopCriterionDetImpr;
	private int stopCriterionStage2;
	private int probabilityForCrossover;
	private int probabilityForMutation;
	private int probabilityForReproduction;
	private int probabilityForMutationGenTransformation;
	/**
	 * This is the only reference-typed field here, so it stays null until it is set or migrated.
	 */
	private TargetValue targetValue;
	private int nrOfAutoselectFittest;
	private int lowerBoundStart;
	private int lowerBoundStop;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public HeaderMatrix<String, String, String> getHumanReadableSettings(AlgorithmPlugin plugin) {
		// The builder is titled with the translated algorithm name; each field value is passed to
		// addLine unchanged, and only the labels are translated.
		SettingsToStringBuilder builder = new SettingsToStringBuilder(
				Messages.Report_plspms_algorithm.translation());
		builder.addLine(Messages.Report_number_of_groups.translation(), nrOfGroups);
		builder.addLine(Messages.Report_number_of_individuals.translation(), nrOfIndividuals);
		builder.addLine(Messages.Report_stop_criterion_stage_1.translation(), stopCriterionStage1);
		builder.addLine(Messages.Report_stop_criterion_detr_impr.translation(), stopCriterionDetImpr);
		builder.addLine(Messages.Report_stop_criterion_stage_1.translation(), stopCriterionStage2);
		builder.addLine(Messages.Report_probability_for_crossover.translation(), probabilityForCrossover);
		builder.addLine(Messages.Report_probability_for_mutation.translation(), probabilityForMutation);
		builder.addLine(Messages.Report_probability_for_reproducation.translation(), probabilityForReproduction);
		builder.addLine(Messages.Report_probability_for_mutation_gen_transformation.translation(), probabilityForMutationGenTransformation);
		builder.addLine(Messages.Report_target_value.translation(), targetValue);
		builder.addLine(Messages.Report_number_of_auto_select_fittest.translation(), nrOfAutoselectFittest);
		builder.addLine(Messages.Report_lower_bound_start.translation(), lowerBoundStart);
		builder.addLine(Messages.Report_lower_bound_stop.translation(), lowerBoundStop);
		return builder.create();
	}

	/**
	 * Migrates from a legacy settings object to a settings object of this version.
	 * 
	 * @param settings the legacy object to migrate
	 * @return the new object.
	 */
	public static PlsPmsAlgorithmSettings migrateFrom(com.solrirel.legacy.settings.PlsPmsAlgorithmSettings settings) {
		PlsPmsAlgorithmSettings result = new PlsPmsAlgorithmSettings();
		if (settings == null) {
			return result;
		}
		// Fields shared through AbstractAlgorithmSettings are copied first, then each PlsPms
		// field.
		AbstractAlgorithmSettings.migrate(result, settings);
		// These int fields are independent of one another, so the order of the setter calls does
		// not affect the result.
		result.setNrOfGroups(settings.getNrOfGroups());
		result.setNrOfIndividuals(settings.getNrOfIndividuals());
		result.setStopCriterionStage1(settings.getStopCriterionStage1());
		result.setStopCriterionStage2(settings.getStopCriterionStage2());
		result.setStopCriterionDetImpr(settings.getStopCriterionDetImpr());
		result.setProbabilityForCrossover(settings.getProbabilityForCrossover());
		result.setProbabilityForMutation(settings.getProbabilityForMutation());
		result.setProbabilityForMutationGenTransformation(settings.getProbabilityForMutationGenTransformation());
		result.setProbabilityForReproduction(settings.getProbabilityForReproduction());
		// The target value is the only field converted, to the api TargetValue type, through
		// MigrationHelper.migrateEnum; the others are ints copied as they are.
		result.setTargetValue(MigrationHelper.migrateEnum(TargetValue.class, settings.getTargetValue()));
		result.setNrOfAutoselectFittest(settings.getNrOfAutoselectFittest());
		result.setLowerBoundStart(settings.getLowerBoundStart());
		result.setLowerBoundStop(settings.getLowerBoundStop());
		return result;
	}
	
}
