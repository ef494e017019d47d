package com.solrirel.analysis.process.algorithms.pathanalysis;

import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.AnalysisErrorType;
import com.solrirel.analysis.ControlVariable;
import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.process.ProcessAlgorithmData;
import com.solrirel.analysis.process.ProcessAlgorithmData.Moderation;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.ProcessDataMetricEnum;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.ProcessAlgorithmSettings;
import com.solrirel.common.i18n.Messages;
import com.solrirel.math.licensing.MatrixOps;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.matrix.RelationMatrix;
import com.solrirel.structure.EffectPath;
import com.solrirel.structure.Relation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.QRDecomposition;
import org.apache.commons.math3.linear.SingularMatrixException;

/**
 * PROCESS path analysis: each construct's score is the mean of its indicators (in the data metric
 * of the settings: as read, mean-centred or standardized); every endogenous construct is regressed
 * (ordinary least squares with intercept) on its predecessors, on the moderators of its incoming
 * paths, on the products predecessor x moderator, and on the control variables pointing at it when
 * the settings consider them. Direct, total and specific indirect effects follow from the
 * coefficients at the moderators' means; conditional direct and indirect effects at the
 * moderators' levels (0 and 1 for a binary moderator, otherwise mean - SD, mean and mean + SD).
 */
public class ProcessAlgorithm extends AbstractAlgorithm<ProcessAlgorithmData, ProcessAlgorithmResult> {

	public ProcessAlgorithm() {
		super(AlgorithmPlugin.PROCESS);
	}

	@Override
	protected ProcessAlgorithmResult computeResult(ProcessAlgorithmData data, ModelFileSettings settings) {
		ProcessAlgorithmSettings s = settings.getProcessAlgorithmSettings() != null ? settings.getProcessAlgorithmSettings()
				: new ProcessAlgorithmSettings();
		Matrix<String, IManifestVariable> cases = data.getManifestData();
		if (cases == null) {
			// Products of constructs and their levels need the cases; covariances do not give them.
			AnalysisErrorType.PROBLEM_WITH_DATAFILE.raise();
		}
		RelationMatrix<ILatentVariable> structure = data.getLatentVariableMatrix().copy();
		List<ILatentVariable> lvs = structure.getRowHeaders();
		List<Moderation> moderations = data.getModerations();
		for (Moderation m : moderations) {
			structure.addEdge(m.moderator(), m.target());
		}
		List<ControlVariable> controls = s.isConsiderControlVariables() ? data.getControlVariables() : List.of();
		Matrix<String, ILatentVariable> scores = new Matrix<>(cases.getRowHeaders(), lvs);
		Map<ILatentVariable, double[]> levels = new LinkedHashMap<>();
		for (int j = 0; j < lvs.size(); j++) {
			double[] raw = meanScore(cases, data.getLatentIndicators().get(lvs.get(j)));
			scores.setColumn(j, toMetric(raw, s.getDataMetric()));
			levels.put(lvs.get(j), levels(meanScore(data.getLevelData(), data.getLatentIndicators().get(lvs.get(j))), raw, s.getDataMetric()));
		}
		Matrix<String, ControlVariable> controlScores = new Matrix<>(cases.getRowHeaders(), controls);
		for (int c = 0; c < controls.size(); c++) {
			controlScores.setColumn(c, toMetric(meanScore(cases, data.getControlIndicators().get(controls.get(c))), s.getDataMetric()));
		}

		ProcessAlgorithmResult result = new ProcessAlgorithmResult();
		result.setModelStructure(structure);
		result.setScores(scores);
		Matrix<ILatentVariable, ILatentVariable> inner = new Matrix<>(lvs, lvs);
		Matrix<ILatentVariable, ILatentVariable> fSquare = new Matrix<>(lvs, lvs);
		Matrix<String, String> interactions = new Matrix<>(moderations.stream().map(ProcessAlgorithm::label).toList(),
				List.of(text(Messages.ReportCommons_path_coefficients)));
		Matrix<ControlVariable, ILatentVariable> controlWeights = new Matrix<>(controls, lvs);
		List<ILatentVariable> endogenous = Arrays.stream(structure.nonMinimalIndices()).mapToObj(lvs::get).toList();
		Matrix<ILatentVariable, String> intercepts = new Matrix<>(endogenous, List.of(text(Messages.MultipleRegressionAlgorithm_intercept)));
		Matrix<ILatentVariable, String> rSquare = new Matrix<>(endogenous, List.of(text(Messages.ReportCommons_r_square)));
		Matrix<ILatentVariable, String> rSquareAdjusted = new Matrix<>(endogenous, List.of(text(Messages.PlsAlgorithm_r_square_adjusted)));

		for (int e = 0; e < endogenous.size(); e++) {
			ILatentVariable y = endogenous.get(e);
			int target = lvs.indexOf(y);
			int[] predictors = structure.indicesRelatedTo(target);
			List<Moderation> products = moderations.stream().filter(m -> m.target() == y).toList();
			List<ControlVariable> own = controls.stream().filter(c -> data.getControlTargets().get(c).contains(y)).toList();
			List<double[]> columns = new ArrayList<>();
			for (int p : predictors) {
				columns.add(scores.getColumnValues(p));
			}
			for (Moderation m : products) {
				double[] x = scores.getColumnValues(lvs.indexOf(m.source())), w = scores.getColumnValues(lvs.indexOf(m.moderator()));
				columns.add(IntStream.range(0, x.length).mapToDouble(i -> x[i] * w[i]).toArray());
			}
			for (ControlVariable c : own) {
				columns.add(controlScores.getColumnValues(controls.indexOf(c)));
			}
			double[] dependent = scores.getColumnValues(target);
			if (dependent.length < columns.size() + 2) {
				AnalysisErrorType.SAMPLE_SIZE_TOO_SMALL.raise(columns.size() + 2);
			}
			double[] b = regress(dependent, columns);
			double r2 = rSquared(dependent, columns, b);
			for (int k = 0; k < predictors.length; k++) {
				inner.set(predictors[k], target, b[1 + k]);
			}
			for (int k = 0; k < products.size(); k++) {
				interactions.set(moderations.indexOf(products.get(k)), 0, b[1 + predictors.length + k]);
			}
			for (int k = 0; k < own.size(); k++) {
				controlWeights.set(controls.indexOf(own.get(k)), target, b[1 + predictors.length + products.size() + k]);
			}
			intercepts.set(e, 0, b[0]);
			rSquare.set(e, 0, r2);
			int n = dependent.length;
			rSquareAdjusted.set(e, 0, 1 - (1 - r2) * (n - 1) / (n - columns.size() - 1));
			for (int k = 0; k < predictors.length; k++) {
				// f²: the share of unexplained variance the predictor (with its products) explains.
				ILatentVariable x = lvs.get(predictors[k]);
				List<double[]> reduced = new ArrayList<>();
				for (int c = 0; c < columns.size(); c++) {
					boolean product = c >= predictors.length && c < predictors.length + products.size();
					Moderation m = product ? products.get(c - predictors.length) : null;
					if (c != k && (m == null || (m.source() != x && m.moderator() != x))) {
						reduced.add(columns.get(c));
					}
				}
				double r2Excluded = rSquared(dependent, reduced, regress(dependent, reduced));
				fSquare.set(predictors[k], target, (r2 - r2Excluded) / (1 - r2));
			}
		}
		result.setInnerWeights(inner);
		result.setInteractionWeights(interactions);
		result.setControlWeights(controlWeights);
		result.setIntercepts(intercepts);
		result.setRSquare(rSquare);
		result.setRSquareAdjusted(rSquareAdjusted);
		result.setFSquare(fSquare);

		Map<ILatentVariable, Double> means = new LinkedHashMap<>();
		lvs.forEach(lv -> means.put(lv, Arrays.stream(scores.getColumnValues(lvs.indexOf(lv))).average().orElse(0)));
		Matrix<ILatentVariable, ILatentVariable> atMeans = effects(inner, interactions, moderations, means, null, 0);
		Matrix<ILatentVariable, ILatentVariable> total = MatrixOps.multiplyRelations(structure, atMeans);
		result.setTotalEffects(total);
		result.setTotalIndirectEffects(MatrixOps.indirectEffects(total, atMeans));
		List<EffectPath<ILatentVariable>> paths = indirectPaths(structure);
		Matrix<EffectPath<ILatentVariable>, String> specific = new Matrix<>(paths, List.of(text(Messages.ReportCommons_specific_indirect_effects)));
		for (int p = 0; p < paths.size(); p++) {
			specific.set(p, 0, product(paths.get(p), atMeans));
		}
		result.setSpecificIndirectEffects(specific);
		conditionalEffects(result, inner, interactions, moderations, means, levels, paths);
		return result;
	}

	/**
	 * Conditions: each moderator at each of its levels, the other moderators at their means. Columns:
	 * the moderated paths, and the indirect paths through a moderated path.
	 */
	private void conditionalEffects(ProcessAlgorithmResult result, Matrix<ILatentVariable, ILatentVariable> inner,
			Matrix<String, String> interactions, List<Moderation> moderations, Map<ILatentVariable, Double> means,
			Map<ILatentVariable, double[]> levels, List<EffectPath<ILatentVariable>> paths) {
		List<Relation<ILatentVariable, ILatentVariable>> moderated = new ArrayList<>();
		List<ILatentVariable> moderators = new ArrayList<>();
		for (Moderation m : moderations) {
			Relation<ILatentVariable, ILatentVariable> r = new Relation<>(m.source(), m.target());
			if (!moderated.contains(r)) {
				moderated.add(r);
			}
			if (!moderators.contains(m.moderator())) {
				moderators.add(m.moderator());
			}
		}
		List<EffectPath<ILatentVariable>> conditionalPaths = paths.stream().filter(p -> IntStream.range(1, p.elements().size())
				.anyMatch(i -> moderated.contains(new Relation<>(p.elements().get(i - 1), p.elements().get(i))))).toList();
		List<String> conditions = new ArrayList<>();
		result.setModeratorLevels(levels);
		List<double[]> direct = new ArrayList<>(), indirect = new ArrayList<>();
		for (ILatentVariable w : moderators) {
			for (double level : levels.get(w)) {
				conditions.add(w + " = " + String.format("%.3f", level));
				Matrix<ILatentVariable, ILatentVariable> at = effects(inner, interactions, moderations, means, w, level);
				direct.add(moderated.stream().mapToDouble(r -> at.getAt(r.source(), r.target())).toArray());
				indirect.add(conditionalPaths.stream().mapToDouble(p -> product(p, at)).toArray());
			}
		}
		Matrix<String, Relation<ILatentVariable, ILatentVariable>> conditionalDirect = new Matrix<>(conditions, moderated);
		Matrix<String, EffectPath<ILatentVariable>> conditionalIndirect = new Matrix<>(conditions, conditionalPaths);
		for (int c = 0; c < conditions.size(); c++) {
			conditionalDirect.setRow(c, direct.get(c));
			conditionalIndirect.setRow(c, indirect.get(c));
		}
		result.setConditionalDirectEffects(conditionalDirect);
		result.setConditionalIndirectEffects(conditionalIndirect);
	}

	/**
	 * The direct effects with every product term resolved: the effect of X on Y moderated by W is
	 * b_X + b_XW w, the effect of W on Y is b_W + b_XW x, with w the given level of the given moderator
	 * and every other construct at its mean.
	 */
	private static Matrix<ILatentVariable, ILatentVariable> effects(Matrix<ILatentVariable, ILatentVariable> inner,
			Matrix<String, String> interactions, List<Moderation> moderations, Map<ILatentVariable, Double> means,
			ILatentVariable moderator, double level) {
		Matrix<ILatentVariable, ILatentVariable> effects = inner.copy2();
		for (int i = 0; i < moderations.size(); i++) {
			Moderation m = moderations.get(i);
			double c = interactions.get(i, 0);
			double w = m.moderator() == moderator ? level : means.get(m.moderator());
			int x = inner.getRowIndex(m.source()), mw = inner.getRowIndex(m.moderator()), y = inner.getColumnIndex(m.target());
			effects.set(x, y, effects.get(x, y) + c * w);
			effects.set(mw, y, effects.get(mw, y) + c * means.get(m.source()));
		}
		return effects;
	}

	/** Every chain of at least two paths through the structure. */
	static List<EffectPath<ILatentVariable>> indirectPaths(RelationMatrix<ILatentVariable> structure) {
		List<EffectPath<ILatentVariable>> paths = new ArrayList<>();
		for (ILatentVariable start : structure.getRowHeaders()) {
			extend(structure, new ArrayList<>(List.of(start)), paths);
		}
		return paths;
	}

	private static void extend(RelationMatrix<ILatentVariable> structure, List<ILatentVariable> chain,
			List<EffectPath<ILatentVariable>> paths) {
		int last = structure.getRowIndex(chain.get(chain.size() - 1));
		for (int j = 0; j < structure.columns(); j++) {
			ILatentVariable next = structure.getColumnHeader(j);
			if (structure.get(last, j) == 1 && !chain.contains(next)) {
				chain.add(next);
				if (chain.size() > 2) {
					paths.add(new EffectPath<>(List.copyOf(chain)));
				}
				extend(structure, chain, paths);
				chain.remove(chain.size() - 1);
			}
		}
	}

	private static double product(EffectPath<ILatentVariable> path, Matrix<ILatentVariable, ILatentVariable> effects) {
		double product = 1;
		for (int i = 1; i < path.elements().size(); i++) {
			product *= effects.getAt(path.elements().get(i - 1), path.elements().get(i));
		}
		return product;
	}

	/** Ordinary least squares with intercept (first coefficient), by QR decomposition. */
	static double[] regress(double[] y, List<double[]> predictors) {
		double[][] design = new double[y.length][predictors.size() + 1];
		for (int i = 0; i < y.length; i++) {
			design[i][0] = 1;
			for (int k = 0; k < predictors.size(); k++) {
				design[i][k + 1] = predictors.get(k)[i];
			}
		}
		try {
			return new QRDecomposition(new Array2DRowRealMatrix(design, false)).getSolver().solve(new ArrayRealVector(y, false)).toArray();
		} catch (SingularMatrixException e) {
			// Collinear predictors (e.g. a constant indicator): the coefficients are not determined.
			throw AnalysisErrorType.PROBLEM_WITH_DATAFILE.toException();
		}
	}

	private static double rSquared(double[] y, List<double[]> predictors, double[] b) {
		double mean = Arrays.stream(y).average().orElse(0), residual = 0, totalSum = 0;
		for (int i = 0; i < y.length; i++) {
			double fitted = b[0];
			for (int k = 0; k < predictors.size(); k++) {
				fitted += b[k + 1] * predictors.get(k)[i];
			}
			residual += (y[i] - fitted) * (y[i] - fitted);
			totalSum += (y[i] - mean) * (y[i] - mean);
		}
		return 1 - residual / totalSum;
	}

	private static double[] meanScore(Matrix<String, IManifestVariable> cases, List<IManifestVariable> indicators) {
		double[] score = new double[cases.rows()];
		for (IManifestVariable mv : indicators) {
			double[] values = cases.getColumnValues(mv);
			for (int i = 0; i < score.length; i++) {
				score[i] += values[i] / indicators.size();
			}
		}
		return score;
	}

	private static double[] toMetric(double[] values, ProcessDataMetricEnum metric) {
		if (metric == ProcessDataMetricEnum.UNSTANDARDIZED) {
			return values;
		}
		double mean = Arrays.stream(values).average().orElse(0);
		double sd = Math.sqrt(Arrays.stream(values).map(v -> (v - mean) * (v - mean)).sum() / (values.length - 1));
		double scale = metric == ProcessDataMetricEnum.STANDARDIZED ? sd : 1;
		return Arrays.stream(values).map(v -> (v - mean) / scale).toArray();
	}

	/**
	 * A moderator's levels, set by the cases of the level data (0 and 1 for a binary moderator,
	 * otherwise its mean and one standard deviation below and above), in the metric the scores of
	 * these cases are analysed in.
	 */
	private static double[] levels(double[] levelScores, double[] raw, ProcessDataMetricEnum metric) {
		double[] levels;
		if (Arrays.stream(levelScores).allMatch(v -> v == 0 || v == 1) && Arrays.stream(levelScores).distinct().count() == 2) {
			levels = new double[] { 0, 1 };
		} else {
			double mean = Arrays.stream(levelScores).average().orElse(0);
			double sd = Math.sqrt(Arrays.stream(levelScores).map(v -> (v - mean) * (v - mean)).sum() / (levelScores.length - 1));
			levels = new double[] { mean - sd, mean, mean + sd };
		}
		if (metric == ProcessDataMetricEnum.UNSTANDARDIZED) {
			return levels;
		}
		double mean = Arrays.stream(raw).average().orElse(0);
		double sd = Math.sqrt(Arrays.stream(raw).map(v -> (v - mean) * (v - mean)).sum() / (raw.length - 1));
		double scale = metric == ProcessDataMetricEnum.STANDARDIZED ? sd : 1;
		return Arrays.stream(levels).map(v -> (v - mean) / scale).toArray();
	}

	private static String label(Moderation m) {
		return m.source() + " x " + m.moderator() + " -> " + m.target();
	}

	/** The translation, or the key's name while no translation is loaded. */
	static String text(Messages key) {
		return key.translation() != null ? key.translation() : key.name();
	}

	@Override
	protected AbstractAlgorithmReport<ProcessAlgorithmData, ProcessAlgorithmResult> buildReport(ProcessAlgorithmData data,
			ProcessAlgorithmResult result, ModelFileSettings settings) {
		return new ProcessAlgorithmReport(activeDataSet, data, result, settings);
	}
}
