package com.solrirel.analysis.cbsem.algorithms.modelcomparison;

import static com.solrirel.licensecheck.ReportSections.beginSection;

import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.AnalysisErrorType;
import com.solrirel.analysis.AnalysisException;
import com.solrirel.analysis.AnalysisResult;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.activation.remote.check.CbsemBasicReport;
import com.solrirel.analysis.activation.remote.check.CbsemResult;
import com.solrirel.analysis.activation.remote.check.ValidationModels;
import com.solrirel.analysis.activation.remote.check.ValidationModels.Moments;
import com.solrirel.analysis.cbsem.CbsemAnalysis;
import com.solrirel.analysis.cbsem.algorithms.basic.model.PathModel;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.settings.CbsemBasicAlgorithmSettings;
import com.solrirel.api.settings.CbsemModelComparisonAlgorithmSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.Owner;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.util.PathModelStatistics;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * CB-SEM model comparison: two models estimated on the same data, each with its own special
 * assumptions and mean structure; the drawn model against another model file of the project, or
 * (multigroup) the drawn model in the chosen data groups under two invariance setups. Their fit,
 * and for nested models (same indicators and mean structure, fewer degrees of freedom in one) the
 * likelihood-ratio test: the χ² difference on the df difference.
 */
public final class CbsemModelComparisonFactory {

	private CbsemModelComparisonFactory() {
	}

	/** The fits of the two models. */
	public record Comparison(CbsemResult model1, CbsemResult model2) implements AnalysisResult {

		/** The models are nested: the same indicators and mean structure, and different degrees of freedom. */
		public boolean isNested() {
			return model1.getModel().hasMeanStructure() == model2.getModel().hasMeanStructure()
					&& model1.getDegreesOfFreedom() != model2.getDegreesOfFreedom();
		}

		/** χ², df, p, CFI, TLI, RMSEA, SRMR, AIC and BIC of both models; the χ² and df differences and the p value of the test. */
		public Matrix<String, String> table() {
			Matrix<String, String> table = new Matrix<>(List.of(text(Messages.Report_settings_model_1), text(Messages.Report_settings_model_2)),
					List.of(text(Messages.PlsAlgorithm_chi_square), text(Messages.CbsemBasicAlgorithm_degrees_of_freedom),
							text(Messages.MultipleRegressionAlgorithm_p_value), text(Messages.CbsemBasicAlgorithm_cfi), text(Messages.CbsemBasicAlgorithm_tli),
							text(Messages.CbsemBasicAlgorithm_rmsea), text(Messages.CbsemBasicAlgorithm_srmr), text(Messages.CbsemBasicAlgorithm_aic),
							text(Messages.CbsemBasicAlgorithm_bic), text(Messages.CbsemInvarianceTesting_chisqr_difference),
							text(Messages.CbsemInvarianceTesting_df_difference), text(Messages.CbsemInvarianceTesting_model_fit_comparison_likelihood_ratio_test)));
			List<CbsemResult> fits = List.of(model1, model2);
			// the less restricted model (fewer df) is the reference of the test
			CbsemResult free = model1.getDegreesOfFreedom() <= model2.getDegreesOfFreedom() ? model1 : model2;
			for (int i = 0; i < 2; i++) {
				CbsemResult fit = fits.get(i);
				double difference = fit.getChiSquare() - free.getChiSquare();
				int df = fit.getDegreesOfFreedom() - free.getDegreesOfFreedom();
				boolean tested = isNested() && fit != free;
				table.setRow(i, new double[] { fit.getChiSquare(), fit.getDegreesOfFreedom(), fit.getPValue(), fit.getCfi(), fit.getTli(),
						fit.getRmsea(), fit.getSrmr(), fit.getAic(), fit.getBic(), tested ? difference : Double.NaN, tested ? df : Double.NaN,
						tested ? ValidationModels.chiSquarePValue(difference, df) : Double.NaN });
			}
			table.setNameKey(Messages.CbsemInvarianceTesting_model_fit_comparison_likelihood_ratio_test);
			return table;
		}
	}

	/** The drawn model against the comparison model file, on the same cases. */
	public static AbstractAlgorithm<CbsemAnalysis, Comparison> createModelComparison() {
		return new ComparisonAlgorithm(AlgorithmPlugin.CBSEM_MODELCOMPARISON) {
			@Override
			protected Comparison computeResult(CbsemAnalysis analysis, ModelFileSettings settings) {
				CbsemModelComparisonAlgorithmSettings s = settings.getCbsemModelComparisonAlgorithmSettings();
				PathModel other = analysis.getComparisonModels().apply(s.getComparisonModelFileName());
				if (other == null) {
					throw new AnalysisException(AnalysisErrorType.UNEXPECTED_ERROR, Messages.ModelComparison_File_needs_to_be_selected_does_not_exist, null);
				}
				List<IManifestVariable> mvs = analysis.getModel().getManifestVariables();
				List<String> names = mvs.stream().map(IManifestVariable::getDataName).toList();
				if (!new TreeSet<>(names).equals(new TreeSet<>(other.getManifestVariables().stream().map(IManifestVariable::getDataName).toList()))) {
					throw new AnalysisException(AnalysisErrorType.UNEXPECTED_ERROR,
							Messages.CbsemModelComparison_models_not_nested_ff.withParameters(" (" + s.getComparisonModelFileName() + ")"), null);
				}
				// the other model's indicators, in its order, take the same cases
				Matrix<String, IManifestVariable> cases = analysis.getManifestData();
				Matrix<String, IManifestVariable> otherCases = new Matrix<>(cases.getRowHeaders(), other.getManifestVariables());
				for (int j = 0; j < otherCases.columns(); j++) {
					otherCases.setColumn(j, cases.getColumnValues(names.indexOf(other.getManifestVariables().get(j).getDataName())));
				}
				CbsemBasicAlgorithmSettings basic = settings.getCbsemBasicAlgorithmSettings();
				ValidationModels estimation = ValidationModels.getInstance();
				return new Comparison(
						estimation.estimate(analysis.getModel(), List.of(Moments.of(analysis)), options(basic, s, 1), s.getMeanStructureStrategy1(),
								cell -> true, false, getMonitor()),
						estimation.estimate(other, List.of(Moments.of(otherCases, null)), options(basic, s, 2), s.getMeanStructureStrategy2(),
								cell -> true, false, getMonitor()));
			}
		};
	}

	/** The drawn model in the chosen data groups, under the two measurement invariance setups. */
	public static AbstractAlgorithm<CbsemAnalysis, Comparison> createMgaModelComparison() {
		return new ComparisonAlgorithm(AlgorithmPlugin.CBSEM_MGA_MODELCOMPARISON) {
			@Override
			protected Comparison computeResult(CbsemAnalysis analysis, ModelFileSettings settings) {
				CbsemModelComparisonAlgorithmSettings s = settings.getCbsemModelComparisonAlgorithmSettings();
				List<com.solrirel.api.settings.VirtualGroup> groups = new ArrayList<>(new TreeSet<>(s.getGroups()));
				CbsemBasicAlgorithmSettings basic = settings.getCbsemBasicAlgorithmSettings();
				ValidationModels estimation = ValidationModels.getInstance();
				return new Comparison(estimation.estimateGroups(analysis, settings, options(basic, s, 1), groups, s.getSetup1(), true, getMonitor()),
						estimation.estimateGroups(analysis, settings, options(basic, s, 2), groups, s.getSetup2(), true, getMonitor()));
			}
		};
	}

	/** The estimation settings with the special assumptions and mean structure of model 1 or 2. */
	private static CbsemBasicAlgorithmSettings options(CbsemBasicAlgorithmSettings basic, CbsemModelComparisonAlgorithmSettings s, int model) {
		CbsemBasicAlgorithmSettings options = new CbsemBasicAlgorithmSettings();
		options.setStartingValueStrategy(basic.getStartingValueStrategy());
		options.setApplyConfiguredStartValues(basic.isApplyConfiguredStartValues());
		options.setMaximumIterations(basic.getMaximumIterations());
		options.setEpsilon(basic.getEpsilon());
		options.setDelta(basic.getDelta());
		options.setMeanStructureStrategy(model == 1 ? s.getMeanStructureStrategy1() : s.getMeanStructureStrategy2());
		options.setImplyLatentVariableCorrelations(model == 1 ? s.isImplyLatentVariableCorrelations1() : s.isImplyLatentVariableCorrelations2());
		options.setImplyCausalIndicatorCorrelationsPerConstruct(
				model == 1 ? s.isImplyCausalIndicatorCorrelationsPerConstruct1() : s.isImplyCausalIndicatorCorrelationsPerConstruct2());
		options.setImplyCausalIndicatorVarianceOfOne(model == 1 ? s.isImplyCausalIndicatorVarianceOfOne1() : s.isImplyCausalIndicatorVarianceOfOne2());
		return options;
	}

	/**
	 * Both comparisons' report: the comparison table (or why the models are not nested) and each
	 * model's estimates and fit, also on the drawn model.
	 */
	private abstract static class ComparisonAlgorithm extends AbstractAlgorithm<CbsemAnalysis, Comparison> {

		ComparisonAlgorithm(AlgorithmPlugin plugin) {
			super(plugin);
		}

		@Override
		protected AbstractAlgorithmReport<CbsemAnalysis, Comparison> buildReport(CbsemAnalysis analysis, Comparison result, ModelFileSettings settings) {
			return new AbstractAlgorithmReport<>(getPlugin(), activeDataSet, analysis, result, settings) {
				@Override
				protected void fillReport(AlgorithmReport report) {
					var comparison = beginSection(report, Owner.ALGORITHM, Messages.CbsemInvarianceTesting_model_fit_comparison_likelihood_ratio_test);
					comparison.addMatrix(options.table());
					Messages why = options.model1().getModel().hasMeanStructure() != options.model2().getModel().hasMeanStructure()
							? Messages.CbsemModelComparison_mean_structure_diff_ff : options.isNested() ? null : Messages.CbsemModelComparison_models_not_nested_ff;
					if (why != null) {
						Matrix<String, String> note = new Matrix<>(List.of(), List.of(why.withParameters("").translation()));
						note.setNameKey(why.withParameters(""));
						comparison.addMatrix(note);
					}
					List<ITranslationKey> titles = List.of(Messages.CbsemModelComparison_fit_model1, Messages.CbsemModelComparison_fit_model2);
					List<CbsemResult> fits = List.of(options.model1(), options.model2());
					List<String> segments = new ArrayList<>();
					for (int i = 0; i < 2; i++) {
						beginSection(report, Owner.ALGORITHM, titles.get(i)).addMatrix(CbsemBasicReport.fitTable(fits.get(i)))
								.addMatrix(fits.get(i).parameterTable(false));
						// on the drawn model a segment per model (and group); model 2's where its elements' captions are drawn
						CbsemBasicReport.decorate(report, fits.get(i), segments, text(i == 0 ? Messages.Report_settings_model_1 : Messages.Report_settings_model_2));
					}
				}
			};
		}
	}

	private static String text(ITranslationKey key) {
		return PathModelStatistics.text(key);
	}
}
