/*
 * Holds the settings for a PLS algorithm run and turns them into a translated, human-readable
 * settings table. Callers read single values through the Lombok-generated accessors and ask
 * lookupInitialWeight for the starting weight of each manifest/latent variable pair, while
 * getHumanReadableSettings lists the same fields for reports. The iteration limit and stop
 * criterion are final, so Lombok creates getters but no setters for them. migrateFrom builds an
 * instance from the legacy settings class of the same name and copies shared fields through
 * AbstractAlgorithmSettings.migrate.
 */
package com.solrirel.api.settings;

import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.ChinResultAmountEnum;
import com.solrirel.api.enums.InitialWeightsStrategy;
import com.solrirel.api.enums.StandardizationOption;
import com.solrirel.api.enums.StopCriterium;
import com.solrirel.api.enums.WeightingSchemesEnum;
import com.solrirel.common.i18n.Messages;
import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.math.matrix.HeaderMatrix;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class PlsAlgorithmSettings extends AbstractAlgorithmSettings implements HumanReadableSettingsProvider {

	/**
	 * Marked transient, as is estimateFit, so Lombok's generated equals and hashCode skip it and
	 * Java serialization does not write it; migrateFrom always sets it to null.
	 */
	private transient ChinResultAmountEnum bootstrappingAmount;

	private transient boolean estimateFit = true;

	private WeightingSchemesEnum weightingScheme = WeightingSchemesEnum.PATH;

	/**
	 * Maximum of iterations default= 3000
	 */
	private final int maxIterations = 3000;

	/**
	 * Initial weights per manifest/latent variable pair, used unless the
	 * {@link #initialWeightsStrategy} is DEFAULT.
	 */
	private List<InitialWeight> initialWeights;

	/**
	 * Final like maxIterations, so every instance carries this value and only a getter exists.
	 */
	private final StopCriterium stopCriterium = StopCriterium.TEN_HIGH_MINUS_7;

	/**
	 * Decides whether initialWeights are consulted at all: with DEFAULT, lookupInitialWeight
	 * returns 1 whatever the list holds.
	 */
	private InitialWeightsStrategy initialWeightsStrategy = InitialWeightsStrategy.DEFAULT;

	/**
	 * Standardized or non-standardized results
	 */
	private StandardizationOption standardizationOption = StandardizationOption.STANDARDIZED;

	private boolean varyCopulaByBinaryCategories = true;

	/**
	 * Looks up the initial weight matching the arguments. Returns 1 if
	 * {@link #initialWeightsStrategy} is set to default, the manifest variable
	 * allows missing data, or no valid matching weight was found.
	 * 
	 * @param manifestVariable the manifest variable to consider
	 * @param latentVariable   the latent variable to consider
	 * @return the weight to use (set to 1 if not initial weights are provided)
	 */
	public double lookupInitialWeight(IManifestVariable manifestVariable, ILatentVariable latentVariable) {
		// The three early returns run in this order, so the strategy check wins even for variables
		// that have a listed weight.
		if (initialWeightsStrategy == InitialWeightsStrategy.DEFAULT) {
			return 1d;
		}
		if (manifestVariable.isMissingDataAllowed()) {
			return 1d;
		}
		if (initialWeights == null) {
			return 1d;
		}
		// Both captions must match, and null or NaN weights are dropped before findFirst, so for
		// entries (x1, A, NaN) and (x1, A, 0.5) the result for x1/A is 0.5; with no usable match
		// it is 1.
		return initialWeights.stream()
				.filter(weight -> weight.getMv().equals(manifestVariable.getCaption())
						&& weight.getLv().equals(latentVariable.getCaption()))
				.map(InitialWeight::getWeight).filter(Objects::nonNull).filter(d -> !Double.isNaN(d)).findFirst()
				.orElse(1d);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public HeaderMatrix<String, String, String> getHumanReadableSettings(AlgorithmPlugin plugin) {
		SettingsToStringBuilder builder = new SettingsToStringBuilder(Messages.Report_pls_algorithm.translation());
		builder.addLine(Messages.Report_max_number_of_iterations.translation(), this.maxIterations);
		builder.addLine(Messages.Report_stop_criterion.translation(), stopCriterium);
		builder.addLine(Messages.Report_use_lohmoeller_settings.translation(),
				initialWeightsStrategy == InitialWeightsStrategy.LOHMOELLER);
		// Weights are listed for any strategy except LOHMOELLER, DEFAULT included, as long as the
		// list is not null.
		if (initialWeightsStrategy != InitialWeightsStrategy.LOHMOELLER && initialWeights != null) {
			// When every entry carries the same weight, one summary line replaces the per-pair
			// lines; an empty list yields null here and the loop below then adds nothing.
			Double d = determineUniqueWeightOrNull();
			if (d != null) {
				builder.addLine(Messages.Report_initial_weights.translation(), d);
			} else {
				for (InitialWeight weight : initialWeights) {
					builder.addLine(
							String.format(Messages.Report_initial_weight_for_x_y.translation(), weight.getLv(),
									weight.getMv()),
							weight.getWeight());
				}
			}
		}
		builder.addLine(Messages.Report_weighting_scheme.translation(), weightingScheme.getLabel().translation());
		builder.addLine(Messages.PlsAlgorithm_type_of_results.translation(),
				standardizationOption.getLabel().translation());
		builder.addLine(Messages.PlsAlgorithm_vary_copula_ff.translation(),
				varyCopulaByBinaryCategories ? Messages.common_yes.translation() : Messages.common_no.translation());
		return builder.create();
	}

	/**
	 * Returns the weight shared by all entries, or null when two differ: [1.0, 1.0] gives 1.0,
	 * [1.0, 2.0] gives null. Leading null weights are passed over because d is still null, but a
	 * null after a value fails the Double.equals check and ends the scan with null.
	 */
	private Double determineUniqueWeightOrNull() {
		Double d = null;
		for (InitialWeight weight : this.initialWeights) {
			if (d == null) {
				d = weight.getWeight();
			} else {
				if (!d.equals(weight.getWeight())) {
					return null;
				}
			}
		}
		return d;
	}

	/**
	 * Migrates from a legacy settings object to a settings object of this version.
	 * 
	 * @param settings the legacy object to migrate
	 * @return the new object.
	 */
	public static PlsAlgorithmSettings migrateFrom(com.solrirel.legacy.settings.PlsAlgorithmSettings settings) {
		PlsAlgorithmSettings result = new PlsAlgorithmSettings();
		if (settings == null) {
			return result;
		}
		// The legacy object's own migrate runs before any of its values are read.
		settings.migrate();
		AbstractAlgorithmSettings.migrate(result, settings);
		if (settings.getInitialWeights() != null) {
			// Each legacy weight is copied field by field into a new InitialWeight, so the result
			// does not hold the legacy weight objects; a null legacy list leaves initialWeights
			// null.
			result.setInitialWeights(settings.getInitialWeights().stream().map(weight -> {
				InitialWeight newWeight = new InitialWeight();
				newWeight.setLv(weight.getLv());
				newWeight.setMv(weight.getMv());
				newWeight.setWeight(weight.getWeight());
				return newWeight;
			}).collect(Collectors.toList()));
		}
		result.setInitialWeightsStrategy(MigrationHelper.migrateEnum(InitialWeightsStrategy.class,
				settings.getInitialWeightsStrategy()));
		result.setWeightingScheme(MigrationHelper.migrateEnum(WeightingSchemesEnum.class,
				settings.getWeightingScheme()));
		// These three values are set to fixed values and are not taken from the legacy object.
		result.setStandardizationOption(StandardizationOption.STANDARDIZED);
		result.setBootstrappingAmount(null);
		result.setEstimateFit(true);
		return result;
	}

}
