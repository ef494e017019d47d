/*
 * Holds the settings for a basic GSCA run: a fixed iteration cap and stop criterion, optional
 * per-pair initial weights, the strategy for using them, and the copula flag.
 * getHumanReadableSettings turns these into report lines through SettingsToStringBuilder.
 * lookupInitialWeight resolves the starting weight for one indicator and latent-variable pair,
 * falling back to 1.
 */
package com.solrirel.api.settings;

import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.ChinResultAmountEnum;
import com.solrirel.api.enums.InitialWeightsStrategy;
import com.solrirel.api.enums.StopCriterium;
import com.solrirel.common.i18n.Messages;
import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.math.matrix.HeaderMatrix;

import java.util.List;
import java.util.Objects;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class GscaBasicAlgorithmSettings extends AbstractAlgorithmSettings implements HumanReadableSettingsProvider {

	/**
	 * Because the field is transient, Java serialization skips it and the Lombok-generated equals
	 * and hashCode leave it out.
	 */
	private transient ChinResultAmountEnum bootstrappingAmount;

	private final int maxIterations = 3000;
	private List<InitialWeight> initialWeights;
	private final StopCriterium stopCriterium = StopCriterium.TEN_HIGH_MINUS_7;

	/**
	 * With DEFAULT, lookupInitialWeight returns 1 whatever initialWeights contains.
	 */
	private InitialWeightsStrategy initialWeightsStrategy = InitialWeightsStrategy.DEFAULT;

	private boolean varyCopulaByBinaryCategories = true;

	@Override
	public HeaderMatrix<String, String, String> getHumanReadableSettings(final AlgorithmPlugin plugin) {
		final SettingsToStringBuilder builder = new SettingsToStringBuilder(Messages.Algorithms_gsca_basic.translation());
		builder.addLine(Messages.Report_max_number_of_iterations.translation(), maxIterations);
		builder.addLine(Messages.Report_stop_criterion.translation(), stopCriterium);

		// When all weights are equal, the report gets one summary line. For example, weights 0.5,
		// 0.5 and 0.5 print a single line with 0.5, while 0.5 and 1.0 print one line per
		// latent-variable and indicator pair.
		final var uniqueWeight = determineUniqueWeightOrNull();
		if(uniqueWeight != null) {
			builder.addLine(Messages.Report_initial_weights.translation(), uniqueWeight);
		}
		else if(initialWeights != null) {
			for(final InitialWeight initialWeight : initialWeights) {
				builder.addLine(String.format(Messages.Report_initial_weight_for_x_y.translation(), initialWeight.getLv(), initialWeight.getMv()), initialWeight.getWeight());
			}
		}
		builder.addLine(Messages.PlsAlgorithm_vary_copula_ff.translation(), varyCopulaByBinaryCategories ? Messages.common_yes.translation() : Messages.common_no.translation());
		return builder.create();
	}

	/**
	 * Returns null for a null list, an empty list, or as soon as two weights differ. For an empty
	 * list, the caller's loop then adds no weight lines.
	 */
	private Double determineUniqueWeightOrNull() {
		if (initialWeights == null) {
			return null;
		}
		Double result = null;
		for (final InitialWeight w : initialWeights) {
			if (result == null) {
				result = w.getWeight();
			}
			else if(!result.equals(w.getWeight())) {
				return null;
			}
		}
		return result;
	}

	/**
	 * The checks run in order: the DEFAULT strategy, an indicator that allows missing data, a null
	 * list, and finally no usable match. Each of these yields 1. A match needs both captions to
	 * equal the entry's names, and null or NaN weights are skipped. For example, entries (LV1,
	 * MV1, NaN) then (LV1, MV1, 0.7) resolve to 0.7.
	 */
	public double lookupInitialWeight(final IManifestVariable indicator, final ILatentVariable latent) {
		if (initialWeightsStrategy == InitialWeightsStrategy.DEFAULT) {
			return 1d;
		}
		if (indicator.isMissingDataAllowed()) {
			return 1d;
		}
		if (initialWeights == null) {
			return 1d;
		}
		return initialWeights.stream()
			.filter(w -> w.getMv().equals(indicator.getCaption()) && w.getLv().equals(latent.getCaption()))
			.map(InitialWeight::getWeight)
			.filter(Objects::nonNull)
			.filter(w -> !Double.isNaN(w))
			.findFirst()
			.orElse(1d);
	}
}
