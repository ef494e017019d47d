package com.solrirel.analysis.bootstrap.cbsem;

import static com.solrirel.analysis.activation.remote.check.ModelSpecification.ParameterType.BETA;
import static com.solrirel.analysis.activation.remote.check.ModelSpecification.ParameterType.LAMBDA;
import static com.solrirel.analysis.activation.remote.check.ModelSpecification.ParameterType.PSI;
import static com.solrirel.analysis.activation.remote.check.ModelSpecification.ParameterType.THETA;

import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.activation.remote.LatentVariable;
import com.solrirel.analysis.activation.remote.check.Calculation;
import com.solrirel.analysis.activation.remote.check.CbsemResult;
import com.solrirel.analysis.cbsem.algorithms.basic.model.PathModel;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.LatentSet;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.matrix.RelationMatrix;
import com.solrirel.math.util.PathModelStatistics;
import com.solrirel.math.util.PathModelStatistics.Effects;

import java.util.List;

import lombok.Getter;

/**
 * The results of one CB-SEM estimation (one group) that bootstrapping samples: paths, effects,
 * loadings and causal indicators' weights, unstandardized and standardized ("target"); the
 * quality criteria AVE, composite reliability, Cronbach's alpha, R² and HTMT; the construct
 * (co)variances and correlations; the error covariances and correlations of the indicators
 * (measurement model) and of the constructs (structural model).
 */
@Getter
public class CbsemSample {

	private final PathModel model;
	private final Matrix<ILatentVariable, ILatentVariable> innerWeights, innerPathsTarget, totalEffects, totalEffectsTarget,
			indirectEffects, indirectEffectsTarget, lvCovariance, lvCorrelation, structuralModelCovariances, structuralModelCorrelations, htmtMatrix;
	private final Matrix<LatentSet<ILatentVariable>, String> specificIndirectEffects, specificEffectsTarget;
	private final Matrix<IManifestVariable, ILatentVariable> outerLoadings, outerLoadingsTarget, outerWeights, outerWeightsTarget;
	private final Matrix<IManifestVariable, IManifestVariable> measurementModelCovariances, measurementModelCorrelations;
	private final Matrix<ILatentVariable, String> averageVarianceExtracted, rSquared, compositeReliability, cronbachsAlpha;

	@SuppressWarnings("unchecked")
	public CbsemSample(CbsemResult result, int group) {
		this.model = result.getPathModel();
		Calculation.ScaledItem item = result.getCalculation().getItems().get(group);
		List<LatentVariable> carriers = model.getCausalIndicators().values().stream().flatMap(List::stream).toList();
		List<LatentVariable> lvs = model.getLatentVariables();
		innerWeights = CbsemResult.matrix(item, BETA).copy2();
		innerPathsTarget = CbsemResult.standardized(item, BETA);
		totalEffects = (Matrix) CbsemResult.effects(item, false);
		indirectEffects = (Matrix) CbsemResult.effects(item, true);
		double[] sd = CbsemResult.constructDeviations(item);
		totalEffectsTarget = standardizedEffects(totalEffects, sd);
		indirectEffectsTarget = standardizedEffects(indirectEffects, sd);
		outerLoadings = CbsemResult.matrix(item, LAMBDA).copy2();
		outerLoadingsTarget = CbsemResult.standardized(item, LAMBDA);
		outerWeights = outerLoadings.emptyLike();
		outerWeightsTarget = outerLoadings.emptyLike();
		for (LatentVariable carrier : carriers) {
			int k = lvs.indexOf(carrier);
			int indicator = model.getManifestVariables().stream().map(IManifestVariable::getCaption).toList().indexOf(carrier.getCaption());
			for (int construct = 0; construct < lvs.size(); construct++) {
				outerWeights.set(indicator, construct, innerWeights.get(k, construct));
				outerWeightsTarget.set(indicator, construct, innerPathsTarget.get(k, construct));
			}
			outerLoadings.fillColumn(k, 0);
			outerLoadingsTarget.fillColumn(k, 0);
		}
		RelationMatrix<ILatentVariable> paths = model.getPathMatrix();
		specificIndirectEffects = specific(innerWeights, paths);
		specificEffectsTarget = specific(innerPathsTarget, paths);

		Matrix<ILatentVariable, ILatentVariable> a = item.getBeta();
		lvCovariance = a.multiply(item.getLatentResiduals()).multiply(a.transpose());
		lvCorrelation = correlations(lvCovariance);
		structuralModelCovariances = item.getLatentResiduals().copy2();
		structuralModelCorrelations = CbsemResult.standardized(item, PSI);
		measurementModelCovariances = item.getIndicatorResiduals().copy2();
		measurementModelCorrelations = CbsemResult.standardized(item, THETA);

		List<ILatentVariable> drawn = lvs.stream().filter(lv -> !carriers.contains(lv)).map(ILatentVariable.class::cast).toList();
		averageVarianceExtracted = new Matrix<>(drawn, List.of(PathModelStatistics.text(Messages.ReportCommons_average_variance_extracted_ave)));
		compositeReliability = new Matrix<>(drawn, List.of(PathModelStatistics.text(Messages.ReportCommons_composite_reliability)));
		cronbachsAlpha = new Matrix<>(drawn, List.of(PathModelStatistics.text(Messages.ReportCommons_cronbachs_alpha)));
		rSquared = new Matrix<>(drawn, List.of(PathModelStatistics.text(Messages.ReportCommons_r_square)));
		Matrix<IManifestVariable, IManifestVariable> s = result.getGroups().get(group).covariance();
		Matrix<IManifestVariable, IManifestVariable> r = correlations(s);
		htmtMatrix = new Matrix<>(drawn, drawn);
		for (int c = 0; c < drawn.size(); c++) {
			int[] block = block(lvs.indexOf(drawn.get(c)));
			double sum = 0, squares = 0, variance = 0, total = 0;
			for (int j : block) {
				double loading = outerLoadingsTarget.get(j, lvs.indexOf(drawn.get(c)));
				sum += loading;
				squares += loading * loading;
				variance += s.get(j, j);
				for (int k : block) {
					total += s.get(j, k);
				}
			}
			averageVarianceExtracted.set(c, 0, squares / block.length);
			compositeReliability.set(c, 0, sum * sum / (sum * sum + block.length - squares));
			cronbachsAlpha.set(c, 0, block.length > 1 ? block.length / (block.length - 1.0) * (1 - variance / total) : Double.NaN);
			rSquared.set(c, 0, 1 - structuralModelCovariances.get(lvs.indexOf(drawn.get(c)), lvs.indexOf(drawn.get(c)))
					/ lvCovariance.get(lvs.indexOf(drawn.get(c)), lvs.indexOf(drawn.get(c))));
			for (int d = 0; d < drawn.size(); d++) {
				int[] other = block(lvs.indexOf(drawn.get(d)));
				htmtMatrix.set(c, d, c == d ? 1 : meanCorrelation(r, block, other) / Math.sqrt(meanCorrelation(r, block, block) * meanCorrelation(r, other, other)));
			}
		}
	}

	/** The indicators loading on the construct. */
	private int[] block(int construct) {
		return java.util.stream.IntStream.range(0, outerLoadings.rows()).filter(j -> outerLoadings.get(j, construct) != 0).toArray();
	}

	/** The mean absolute correlation between two blocks' different indicators (1 without any). */
	private static double meanCorrelation(Matrix<?, ?> r, int[] a, int[] b) {
		double sum = 0;
		int count = 0;
		for (int i : a) {
			for (int j : b) {
				if (i != j) {
					sum += Math.abs(r.get(i, j));
					count++;
				}
			}
		}
		return count > 0 ? sum / count : 1;
	}

	private static <R> Matrix<R, R> correlations(Matrix<R, R> covariance) {
		Matrix<R, R> result = covariance.copy2();
		for (int i = 0; i < result.rows(); i++) {
			for (int j = 0; j < result.columns(); j++) {
				result.set(i, j, covariance.get(i, j) / Math.sqrt(covariance.get(i, i) * covariance.get(j, j)));
			}
		}
		return result;
	}

	/** Effects in standard deviations of the constructs: sd(source) / sd(target) times the effect. */
	private static Matrix<ILatentVariable, ILatentVariable> standardizedEffects(Matrix<ILatentVariable, ILatentVariable> effects, double[] sd) {
		Matrix<ILatentVariable, ILatentVariable> result = effects.copy2();
		for (int i = 0; i < result.rows(); i++) {
			for (int j = 0; j < result.columns(); j++) {
				result.set(i, j, effects.get(i, j) * sd[i] / sd[j]);
			}
		}
		return result;
	}

	/** One row per indirect path of the model: the product of its coefficients. */
	private static Matrix<LatentSet<ILatentVariable>, String> specific(Matrix<ILatentVariable, ILatentVariable> coefficients,
			RelationMatrix<ILatentVariable> paths) {
		Effects effects = PathModelStatistics.specificEffects(coefficients, coefficients,
				PathModelStatistics.collectPaths(coefficients, paths, AnalysisOptions.DEFAULT), paths);
		return new Matrix<>(effects.byPath().keySet().stream().map(LatentSet::new).toList(),
				List.of(PathModelStatistics.text(Messages.ReportCommons_specific_indirect_effects)),
				effects.byPath().values().stream().mapToDouble(Double::doubleValue).toArray());
	}
}
