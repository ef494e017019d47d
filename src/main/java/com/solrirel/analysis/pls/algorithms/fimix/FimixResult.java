package com.solrirel.analysis.pls.algorithms.fimix;

import com.solrirel.analysis.AnalysisResult;
import com.solrirel.analysis.fimix.integrity.PlsResult;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import com.solrirel.common.i18n.Messages;

import lombok.Getter;

/**
 * What FIMIX-PLS gives: the PLS estimation, the mixture's runs (one per repetition), the best one
 * and the lnL of the one-segment solution; the model selection criteria of the best run.
 */
@Getter
public class FimixResult implements AnalysisResult {

	private final PlsResult pls;
	private final FiniteMixture mixture;
	private final List<FiniteMixture.Fit> fits;
	private final FiniteMixture.Fit best;
	private final double oneSegmentLnL;

	FimixResult(PlsResult pls, FiniteMixture mixture, List<FiniteMixture.Fit> fits, FiniteMixture.Fit best, double oneSegmentLnL) {
		this.pls = pls;
		this.mixture = mixture;
		this.fits = fits;
		this.best = best;
		this.oneSegmentLnL = oneSegmentLnL;
	}

	/** Each case's segment of highest membership probability (0-based). */
	public int[] assignment() {
		return Arrays.stream(best.probabilities)
				.mapToInt(p -> IntStream.range(0, p.length).reduce((a, b) -> p[b] > p[a] ? b : a).getAsInt()).toArray();
	}

	/**
	 * With n cases, K segments, lnL, the entropy E = -Σ p ln p of the probabilities and as many
	 * parameters as K - 1 shares plus per segment each regression's intercept, paths and variance:
	 * the information criteria -2 lnL + penalty, the classification likelihood lnL - E, the normed
	 * entropy 1 - E / (n ln K), NEC = E / (lnL - lnL of one segment) and the non-fuzzy index.
	 */
	public Map<Messages, Double> criteria() {
		int n = mixture.cases, k = best.segments;
		double parameters = k - 1 + k * Arrays.stream(mixture.predictors).mapToInt(p -> p.length + 2).sum();
		double entropy = 0, squares = 0;
		for (double[] row : best.probabilities) {
			for (double p : row) {
				entropy -= p > 0 ? p * Math.log(p) : 0;
				squares += p * p;
			}
		}
		double deviance = -2 * best.lnL, ln = Math.log(n);
		Map<Messages, Double> c = new LinkedHashMap<>();
		c.put(Messages.FimixAlgorithm_aic_akaikes_information_criterion, deviance + 2 * parameters);
		c.put(Messages.FimixAlgorithm_aic3_modified_aic_with_factor_3, deviance + 3 * parameters);
		c.put(Messages.FimixAlgorithm_aic4_modified_aic_with_factor_4, deviance + 4 * parameters);
		c.put(Messages.FimixAlgorithm_bic_bayesian_information_criterion, deviance + ln * parameters);
		c.put(Messages.FimixAlgorithm_caic_consistent_aic, deviance + (ln + 1) * parameters);
		c.put(Messages.FimixAlgorithm_hq_hannan_quinn_criterion, deviance + 2 * Math.log(ln) * parameters);
		c.put(Messages.FimixAlgorithm_mdl5_minimum_description_length_with_factor_5, deviance + 5 * ln * parameters);
		c.put(Messages.FimixAlgorithm_lnl_loglikelihood, best.lnL);
		c.put(Messages.FimixAlgorithm_lnlc_loglikelihood, best.lnL - entropy);
		c.put(Messages.FimixAlgorithm_en_entropy_statistic_normed, 1 - entropy / (n * Math.log(k)));
		c.put(Messages.FimixAlgorithm_nec_normalized_entropy_criterion, entropy / (best.lnL - oneSegmentLnL));
		c.put(Messages.FimixAlgorithm_nfi_non_fuzzy_index, (k * squares - n) / (n * (k - 1.0)));
		return c;
	}
}
