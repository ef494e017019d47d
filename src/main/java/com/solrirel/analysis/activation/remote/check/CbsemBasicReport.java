package com.solrirel.analysis.activation.remote.check;

import static com.solrirel.licensecheck.ReportSections.beginSection;

import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.activation.remote.check.ModelSpecification.ParameterType;
import com.solrirel.analysis.cbsem.CbsemAnalysis;
import com.solrirel.analysis.cbsem.algorithms.basic.model.PathModel;
import com.solrirel.analysis.cbsem.algorithms.basic.model.PathModel.Cell;
import com.solrirel.analysis.regression.algorithms.multipleregression.Texts;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.DecoratorType;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.SettingsToStringBuilder;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.Owner;
import com.solrirel.licensecheck.ReportSections.SectionBuilder;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.matrix.ElementLabels;
import com.solrirel.math.matrix.IndexPair;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.model.graphic.Connection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.IntStream;

/**
 * The report of a CB-SEM estimation: the parameter estimates (unstandardized and standardized,
 * with standard errors, z and p values), the model matrices, R² and effects of each group, the fit
 * measures, and the sample, estimated and residual covariances with the iterations; on the drawn
 * model each group's estimates (see decorate).
 */
public class CbsemBasicReport extends AbstractAlgorithmReport<CbsemAnalysis, CbsemResult> {

	private static final List<ParameterType> MATRICES = List.of(ParameterType.LAMBDA, ParameterType.BETA, ParameterType.PSI,
			ParameterType.THETA, ParameterType.NU, ParameterType.ALPHA);
	private static final List<ITranslationKey> TITLES = List.of(Messages.CbsemBasicAlgorithm_lambda, Messages.CbsemBasicAlgorithm_beta,
			Messages.CbsemBasicAlgorithm_psi, Messages.CbsemBasicAlgorithm_theta, Messages.CbsemBasicAlgorithm_nu, Messages.CbsemBasicAlgorithm_alpha);

	public CbsemBasicReport(AlgorithmPlugin plugin, AnalysisOptions data, CbsemAnalysis model, CbsemResult result, ModelFileSettings settings) {
		super(plugin, data, model, result, settings);
	}

	@Override
	protected void fillReport(AlgorithmReport report) {
		CbsemResult r = options;
		SectionBuilder results = beginSection(report, Owner.ALGORITHM, Messages.CbsemBasicAlgorithm_parameter_estimates);
		results.addMatrix(r.parameterTable(false));
		results.addMatrix(r.parameterTable(true));
		SectionBuilder matrices = beginSection(report, Owner.ALGORITHM, Messages.CbsemBasicAlgorithm_matrix);
		SectionBuilder effects = beginSection(report, Owner.ALGORITHM, Messages.Report_final_results);
		for (int g = 0; g < r.getGroups().size(); g++) {
			Calculation.ScaledItem item = r.getCalculation().getItems().get(g);
			for (int i = 0; i < MATRICES.size(); i++) {
				if (i < 4 || r.getModel().hasMeanStructure()) {
					add(matrices, CbsemResult.matrix(item, MATRICES.get(i)), g, TITLES.get(i), null);
				}
			}
			for (int i = 0; i < 4; i++) {
				add(matrices, CbsemResult.standardized(item, MATRICES.get(i)), g, TITLES.get(i), Messages.CbsemBasicAlgorithm_matrix_standardized);
			}
			add(effects, r.rSquared(g), g, Messages.ReportCommons_r_square, null);
			if (r.getModel().isNormalized()) {
				add(effects, CbsemResult.effects(item, false), g, Messages.ReportCommons_total_effects, null);
				add(effects, CbsemResult.effects(item, true), g, Messages.ReportCommons_total_indirect_effects, null);
			}
		}

		beginSection(report, Owner.ALGORITHM, Messages.Report_quality_criteria).addMatrix(fitTable(r));

		SectionBuilder interim = beginSection(report, Owner.ALGORITHM, Messages.Report_interim_results);
		for (int g = 0; g < r.getGroups().size(); g++) {
			Matrix sample = r.getGroups().get(g).covariance(), sigma = r.getCalculation().getItems().get(g).getSigma();
			add(interim, sample, g, Messages.CbsemBasicAlgorithm_covariance_matrix, null);
			add(interim, sigma, g, Messages.CbsemBasicAlgorithm_estimated_covariance_matrix, null);
			add(interim, sample.subtract(sigma), g, Messages.CbsemBasicAlgorithm_residual_covariance_matrix, null);
		}
		SettingsToStringBuilder status = new SettingsToStringBuilder(Messages.CbsemBasicAlgorithm_iteration_statistics.translation());
		status.addLine(Messages.CbsemBasicAlgorithm_iteration_statistics.translation(),
				(r.isConverged() ? Messages.FimixAlgorithm_converged : Messages.FimixAlgorithm_not_converged).translation());
		status.addLine(Messages.PlsAlgorithm_iteration.translation(), r.getIterations().rows() - 1);
		r.getWarnings().forEach(warning -> status.addLine(warning.translation(), ""));
		interim.addMatrix(status.create());
		interim.addMatrix(r.getIterations());
		decorate(report, r, r.getGroups().size() > 1 ? new ArrayList<>() : null, null);
	}

	/**
	 * Shows each group's estimates on the drawn model, unstandardized and standardized with their p
	 * values: paths on the inner model, loadings and causal indicators' weights on the outer model,
	 * covariances and correlations on the drawn correlations, variances on the error terms; R² of
	 * the constructs and indicators. With segments (a list to add to) each group's are a segment,
	 * named by the title and, with several groups, the group.
	 */
	public static void decorate(AlgorithmReport report, CbsemResult r, List<String> segments, String title) {
		PathModel model = r.getPathModel();
		for (int g = 0; g < r.getGroups().size(); g++) {
			Calculation.ScaledItem item = r.getCalculation().getItems().get(g);
			int group = g;
			for (boolean standardized : new boolean[] { false, true }) {
				decorate(report, model, standardized, type -> standardized ? CbsemResult.standardized(item, type) : CbsemResult.matrix(item, type),
						type -> r.pValues(group, type, standardized));
			}
			Matrix<String, String> r2 = r.rSquared(g);
			int constructs = (int) model.getLatentVariables().stream().filter(lv -> !lv.isExogenous()).count();
			report.decorateNodes(DecoratorType.CONSTRUCT, Messages.ReportCommons_r_square, r2.subMatrixByRows(IntStream.range(0, constructs).toArray()), null);
			report.decorateNodes(DecoratorType.INDICATOR, Messages.ReportCommons_r_square, r2.subMatrixByRows(IntStream.range(constructs, r2.rows()).toArray()), null);
			if (segments != null) {
				int index = segments.size();
				report.getDecorations().stream().filter(d -> d.getModelIndex() == null).forEach(d -> d.setModelIndex(index));
				String name = r.getGroups().get(g).label(g);
				segments.add(title == null ? name : r.getGroups().size() > 1 ? title + " – " + name : title);
				report.setSegments(segments);
			}
		}
	}

	/**
	 * The values (and p values) of the model matrices (B, Λ, Ψ, Θ by their type) at the drawn
	 * model's cells: paths on the inner model, loadings and causal indicators' weights on the outer
	 * model, covariances or correlations on the drawn correlations, unstandardized variances on the
	 * error terms.
	 */
	public static void decorate(AlgorithmReport report, PathModel model, boolean standardized, Function<ParameterType, Matrix<?, ?>> values,
			Function<ParameterType, Matrix<?, ?>> p) {
		Predicate<Cell> causal = cell -> model.getCarriers().contains(model.getLatentVariables().get(cell.getRow()));
		ITranslationKey outer = standardized ? Messages.CbsemBasicAlgorithm_outer_weights_loadings_stand : Messages.CbsemBasicAlgorithm_outer_weights_loadings;
		report.decorateConnections(DecoratorType.INNER_MODEL, standardized ? Messages.CbsemBasicAlgorithm_path_coefficients_stand
				: Messages.ReportCommons_path_coefficients, drawn(values.apply(ParameterType.BETA), model, ParameterType.BETA, causal.negate()), p.apply(ParameterType.BETA));
		report.decorateConnections(DecoratorType.OUTER_MODEL, outer, drawn(values.apply(ParameterType.LAMBDA), model, ParameterType.LAMBDA, cell -> true),
				p.apply(ParameterType.LAMBDA));
		report.decorateConnections(DecoratorType.OUTER_MODEL, outer, drawn(values.apply(ParameterType.BETA), model, ParameterType.BETA, causal),
				p.apply(ParameterType.BETA));
		for (ParameterType type : List.of(ParameterType.PSI, ParameterType.THETA)) {
			ITranslationKey key = standardized ? Messages.CbsemBootstrapping_factor_correlations : Messages.CbsemBootstrapping_factor_covariances;
			Matrix<?, ?> correlations = drawn(values.apply(type), model, type, cell -> cell.getRow() != cell.getColumn());
			report.decorateConnections(DecoratorType.CORRELATIONS, key, correlations, p.apply(type));
			report.decorateConnections(DecoratorType.CORRELATIONS, key, errorTerms(report, correlations), errorTerms(report, p.apply(type)));
			if (!standardized) {
				report.decorateNodes(DecoratorType.ERROR_TERM, Messages.CbsemBasicAlgorithm_outer_model_error_terms,
						variances(errorTerms(report, values.apply(type))), variances(errorTerms(report, p.apply(type))));
			}
		}
	}

	/** The cells between the variables with a drawn error term, headed by their error terms' captions (null without a drawn model). */
	private static Matrix<String, String> errorTerms(AlgorithmReport report, Matrix<?, ?> matrix) {
		if (report.getGraphicModel() == null) {
			return null;
		}
		Map<String, String> terms = new HashMap<>();
		for (Connection c : report.getGraphicModel().getConnections(ModelType.CBSEM_CONNECTION_BETWEEN_MV_AND_ERROR_TERM,
				ModelType.CBSEM_CONNECTION_BETWEEN_LV_AND_ERROR_TERM)) {
			boolean sourceIsError = c.getSource().getModelType() == ModelType.CBSEM_ERROR_TERM;
			terms.put((sourceIsError ? c.getTarget() : c.getSource()).getCaption(), (sourceIsError ? c.getSource() : c.getTarget()).getCaption());
		}
		int[] kept = IntStream.range(0, matrix.rows()).filter(i -> terms.containsKey(ElementLabels.toLabel(matrix.getRowHeader(i)))).toArray();
		List<String> names = Arrays.stream(kept).mapToObj(i -> terms.get(ElementLabels.toLabel(matrix.getRowHeader(i)))).toList();
		Matrix<String, String> result = new Matrix<>(names, names);
		for (int a = 0; a < kept.length; a++) {
			for (int b = 0; b < kept.length; b++) {
				result.set(a, b, matrix.get(kept[a], kept[b]));
			}
		}
		return result;
	}

	/** The diagonal as one column. */
	private static Matrix<String, String> variances(Matrix<String, String> matrix) {
		return matrix == null ? null : new Matrix<>(matrix.getRowHeaders(), List.of(""), matrix.getDiagonal());
	}

	/**
	 * A copy with NaN outside the drawn model's cells of the type that keep holds for (which the
	 * drawn elements set, not the zeros between other elements).
	 */
	private static Matrix<?, ?> drawn(Matrix<?, ?> matrix, PathModel model, ParameterType type, Predicate<Cell> keep) {
		Matrix<?, ?> copy = matrix.filledLike(Double.NaN);
		for (Cell cell : model.getCells()) {
			if (cell.getType() == type && keep.test(cell)) {
				copy.set(cell.getRow(), cell.getColumn(), matrix.get(cell.getRow(), cell.getColumn()));
				copy.setAt(type == ParameterType.PSI || type == ParameterType.THETA ? new IndexPair(cell.getColumn(), cell.getRow())
						: new IndexPair(cell.getRow(), cell.getColumn()), matrix.get(cell.getRow(), cell.getColumn()));
			}
		}
		return copy;
	}

	/** The fit measures of an estimate, against the independence model. */
	public static Matrix<String, String> fitTable(CbsemResult r) {
		Map<String, Double> fit = new LinkedHashMap<>();
		fit.put(Texts.of(Messages.PlsAlgorithm_chi_square), r.getChiSquare());
		fit.put(Texts.of(Messages.CbsemBasicAlgorithm_degrees_of_freedom), (double) r.getDegreesOfFreedom());
		fit.put(Texts.of(Messages.MultipleRegressionAlgorithm_p_value), r.getPValue());
		fit.put(Texts.of(Messages.CbsemBasicAlgorithm_chisqr_df), r.getChiSquare() / r.getDegreesOfFreedom());
		fit.put(Texts.of(Messages.CbsemBasicAlgorithm_cfi), r.getCfi());
		fit.put(Texts.of(Messages.CbsemBasicAlgorithm_tli), r.getTli());
		fit.put(Texts.of(Messages.CbsemBasicAlgorithm_nfi), r.getNfi());
		fit.put(Texts.of(Messages.CbsemBasicAlgorithm_gfi), r.getGfi());
		fit.put(Texts.of(Messages.CbsemBasicAlgorithm_agfi), r.getAgfi());
		fit.put(Texts.of(Messages.CbsemBasicAlgorithm_rmsea), r.getRmsea());
		fit.put(Texts.of(Messages.CbsemBasicAlgorithm_rmsea_lower_ci), r.getRmseaLower());
		fit.put(Texts.of(Messages.CbsemBasicAlgorithm_rmsea_upper_ci), r.getRmseaUpper());
		fit.put(Texts.of(Messages.CbsemBasicAlgorithm_srmr), r.getSrmr());
		fit.put(Texts.of(Messages.CbsemBasicAlgorithm_aic), r.getAic());
		fit.put(Texts.of(Messages.CbsemBasicAlgorithm_bic), r.getBic());
		fit.put(Texts.of(Messages.CbsemBasicAlgorithm_number_of_model_parameters), (double) r.getEstimates().length);
		fit.put(Texts.of(Messages.CbsemBasicAlgorithm_number_of_observations), (double) r.getObservations());
		fit.put(Texts.of(Messages.CbsemBasicAlgorithm_null_model) + ": " + Texts.of(Messages.PlsAlgorithm_chi_square), r.getNullChiSquare());
		fit.put(Texts.of(Messages.CbsemBasicAlgorithm_null_model) + ": " + Texts.of(Messages.CbsemBasicAlgorithm_degrees_of_freedom),
				(double) r.getNullDegreesOfFreedom());
		Matrix<String, String> table = new Matrix<>(new ArrayList<>(fit.keySet()), List.of(Texts.of(Messages.LogisticRegressionAlgorithm_value)),
				fit.values().stream().mapToDouble(Double::doubleValue).toArray());
		table.setNameKey(Messages.PlsAlgorithm_model_fit);
		return table;
	}

	/** A copy titled by the key (and the qualifier), with the group's number when there are several groups. */
	private void add(SectionBuilder section, Matrix<?, ?> matrix, int group, ITranslationKey title, ITranslationKey qualifier) {
		Matrix<?, ?> named = matrix.copy2();
		String text = title.translation() + (qualifier != null ? " (" + qualifier.translation() + ")" : "");
		named.setNameKey(options.getGroups().size() > 1 ? Messages.UNTRANSLATED(text + " – " + groupName(group))
				: qualifier != null ? Messages.UNTRANSLATED(text) : title);
		section.addMatrix(named);
	}

	private String groupName(int group) {
		return options.getGroups().get(group).label(group);
	}
}
