package com.solrirel.analysis.regression.algorithms.nca;

import static com.solrirel.math.util.PathModelStatistics.text;

import com.solrirel.analysis.AnalysisResult;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.math.matrix.HeaderGridMatrix;
import com.solrirel.math.matrix.Matrix;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.IntStream;

import lombok.Getter;

/**
 * What a necessary condition analysis gives: per condition its CE-FDH and CR-FDH ceiling (index 0
 * and 1), and the tables of the report built from them.
 */
@Getter
public class NcaResult implements AnalysisResult {

	private final String outcome;
	private final double[] outcomeValues;
	private final Map<String, double[]> conditions;
	private final Map<String, CeilingLine[]> ceilings;
	private final int steps;

	public NcaResult(String outcome, double[] outcomeValues, Map<String, double[]> conditions, Map<String, CeilingLine[]> ceilings, int steps) {
		this.outcome = outcome;
		this.outcomeValues = outcomeValues;
		this.conditions = conditions;
		this.ceilings = ceilings;
		this.steps = steps;
	}

	private List<String> names() {
		return new ArrayList<>(conditions.keySet());
	}

	/** Conditions x (CE-FDH, CR-FDH) effect sizes. */
	public Matrix<String, String> effectSizeTable() {
		Matrix<String, String> table = new Matrix<>(names(), List.of(text(Messages.Nca_CE_FDH_effect_size), text(Messages.Nca_CR_FDH_effect_size)));
		names().forEach(c -> table.setRow(table.getRowIndex(c), new double[] { ceilings.get(c)[0].getEffectSize(), ceilings.get(c)[1].getEffectSize() }));
		table.setNameKey(Messages.Nca_effect_size);
		return table;
	}

	/** Conditions x the figures of one ceiling (0 CE-FDH, 1 CR-FDH). */
	public Matrix<String, String> ceilingTable(int line) {
		Matrix<String, String> table = new Matrix<>(names(), List.of(text(Messages.Nca_effect_size), text(Messages.Nca_accuracy),
				text(Messages.Nca_obs_above_ceiling), text(Messages.Nca_observations), text(Messages.Nca_intercept), text(Messages.Nca_slope),
				text(Messages.Nca_condition_inefficiency), text(Messages.Nca_outcome_inefficiency), text(Messages.Nca_abs_inefficiency),
				text(Messages.Nca_rel_inefficiency)));
		for (String c : names()) {
			CeilingLine l = ceilings.get(c)[line];
			table.setRow(table.getRowIndex(c), new double[] { l.getEffectSize(), l.getAccuracy(), l.getAboveCeiling(), outcomeValues.length,
					l.getIntercept(), l.getSlope(), l.getConditionInefficiency(), l.getOutcomeInefficiency(), l.getAbsoluteInefficiency(),
					l.getRelativeInefficiency() });
		}
		table.setNameKey(line == 0 ? Messages.Nca_CE_FDH : Messages.Nca_CR_FDH);
		return table;
	}

	/**
	 * The bottleneck table of one ceiling: outcome levels in steps of its range (rows) x conditions,
	 * the least condition value the ceiling allows for the level; in percent of the ranges, or in
	 * values. NN: not necessary; NA: the ceiling does not reach the level.
	 */
	public HeaderGridMatrix<String, String> bottleneckTable(int line, boolean percent) {
		double yMin = ceilings.values().iterator().next()[0].getYMin(), yMax = ceilings.values().iterator().next()[0].getYMax();
		double[] levels = IntStream.rangeClosed(0, steps).mapToDouble(k -> yMin + k * (yMax - yMin) / steps).toArray();
		List<String> rows = IntStream.rangeClosed(0, steps).mapToObj(k -> format(percent ? 100.0 * k / steps : levels[k])).toList();
		List<String> columns = new ArrayList<>(List.of(outcome));
		columns.addAll(names());
		HeaderGridMatrix<String, String> table = new HeaderGridMatrix<>(rows, columns);
		for (int k = 0; k <= steps; k++) {
			table.setValueAt(k, 0, rows.get(k));
			for (int j = 1; j < columns.size(); j++) {
				CeilingLine l = ceilings.get(columns.get(j))[line];
				double x = l.bottleneck(levels[k]);
				table.setValueAt(k, j, x == Double.NEGATIVE_INFINITY ? text(Messages.Nca_nn) : Double.isNaN(x) ? "NA"
						: format(percent ? 100 * (x - l.getXMin()) / (l.getXMax() - l.getXMin()) : x));
			}
		}
		table.setNameKey(percent ? Messages.Nca_percentiles : Messages.Nca_values);
		return table;
	}

	/** The peers of each condition: peers x (condition, outcome). */
	public List<Matrix<String, String>> cornerTables() {
		List<Matrix<String, String>> tables = new ArrayList<>();
		for (String c : names()) {
			double[][] peers = ceilings.get(c)[0].getPeers();
			Matrix<String, String> table = new Matrix<>(IntStream.rangeClosed(1, peers.length).mapToObj(Integer::toString).toList(), List.of(c, outcome));
			IntStream.range(0, peers.length).forEach(k -> table.setRow(k, peers[k]));
			table.setNameKey(titled(Messages.Nca_corner_tables, c));
			tables.add(table);
		}
		return tables;
	}

	/** The data of each condition's ceiling-line chart: cases x (condition, outcome, CE-FDH, CR-FDH ceiling at the case). */
	public List<Matrix<String, String>> chartTables(List<String> cases) {
		List<Matrix<String, String>> tables = new ArrayList<>();
		for (String c : names()) {
			double[] x = conditions.get(c);
			CeilingLine[] l = ceilings.get(c);
			Matrix<String, String> table = new Matrix<>(cases, List.of(c, outcome, text(Messages.Nca_CE_FDH), text(Messages.Nca_CR_FDH)));
			IntStream.range(0, x.length).forEach(i -> table.setRow(i, new double[] { x[i], outcomeValues[i], l[0].ceiling(x[i]), l[1].ceiling(x[i]) }));
			table.setNameKey(titled(Messages.Nca_ceiling_line_chart, c));
			tables.add(table);
		}
		return tables;
	}

	private static ITranslationKey titled(ITranslationKey key, String condition) {
		return Messages.UNTRANSLATED(text(key) + ": " + condition);
	}

	private static String format(double value) {
		return String.format(Locale.ROOT, "%.3f", value);
	}
}
