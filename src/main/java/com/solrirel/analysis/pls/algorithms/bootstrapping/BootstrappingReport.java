package com.solrirel.analysis.pls.algorithms.bootstrapping;

import static com.solrirel.licensecheck.ReportSections.beginSection;

import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.DecoratorType;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.SettingsToStringBuilder;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.Owner;
import com.solrirel.licensecheck.ReportSections.SectionBuilder;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.matrix.IndicatorMatrix;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.matrix.RelationMatrix;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.IntFunction;

/**
 * The report of bootstrapping: per parameter group the table of estimates, standard deviations, t
 * and p values and confidence intervals; the samples' estimates when the settings ask for them; on the
 * drawn model path coefficients (with their p values), p and t values, loadings and weights, R².
 */
public class BootstrappingReport extends AbstractAlgorithmReport<ModelSubset, BootstrappingResult> {

	public BootstrappingReport(AlgorithmPlugin plugin, AnalysisOptions data, ModelSubset model, BootstrappingResult result,
			ModelFileSettings settings) {
		super(plugin, data, model, result, settings);
	}

	@Override
	protected void fillReport(AlgorithmReport report) {
		addBootstrapSections(report, options.getStatistics(), options.getSamples(), options.getFailedSamples(),
				modelFileSettings.getBootstrappingAlgorithmSettings().isResultsPerSample());
		decorate(report, model, options.getStatistics()::get, BootstrappingResult.ORIGINAL, BootstrappingResult.P_VALUE,
				BootstrappingResult.T_STATISTIC);
	}

	/**
	 * Path coefficients (with their p values), p and t values, loadings and weights (with their p
	 * values) and R² on the drawn model, from the tables of the parameter groups (rows as
	 * BootstrappingAlgorithm gives them) and their columns of estimates o, p values p and t values t
	 * (-1: none).
	 */
	public static void decorate(AlgorithmReport report, ModelSubset model, Function<ITranslationKey, Matrix<String, String>> tables, int o,
			int p, int t) {
		Matrix<String, String> paths = tables.apply(Messages.ReportCommons_path_coefficients);
		report.decorateConnections(DecoratorType.INNER_MODEL, Messages.ReportCommons_path_coefficients, inner(model, paths, o),
				inner(model, paths, p));
		report.decorateConnections(DecoratorType.INNER_MODEL, Messages.BootstrappingAlgorithm_p_values, inner(model, paths, p), null);
		report.decorateConnections(DecoratorType.INNER_MODEL, Messages.BootstrappingAlgorithm_t_statistics, inner(model, paths, t), null);
		for (ITranslationKey key : List.of(Messages.ReportCommons_outer_loadings, Messages.ReportCommons_outer_weights)) {
			Matrix<String, String> table = tables.apply(key);
			report.decorateConnections(DecoratorType.OUTER_MODEL, key, outer(model, table, o), outer(model, table, p));
		}
		Matrix<String, String> r2 = tables.apply(Messages.ReportCommons_r_square);
		report.decorateNodes(DecoratorType.CONSTRUCT, Messages.ReportCommons_r_square, column(r2, o), column(r2, p));
	}

	/**
	 * A column of a table of path rows as constructs x constructs, in the rows' order
	 * (BootstrappingAlgorithm's path rows); null without table or column.
	 */
	public static Matrix<ILatentVariable, ILatentVariable> inner(ModelSubset model, Matrix<String, String> table, int column) {
		RelationMatrix<ILatentVariable> relations = model.getLatentVariableMatrix();
		return cells(relations.getRowHeaders(), relations.getColumnHeaders(), relations::indicesRelatedTo, table, column);
	}

	/** A column of a table of indicator rows as indicators x constructs, in the rows' order; null without table or column. */
	private static Matrix<IManifestVariable, ILatentVariable> outer(ModelSubset model, Matrix<String, String> table, int column) {
		IndicatorMatrix<IManifestVariable, ILatentVariable> indicators = model.getManifestToLatentMatrix();
		return cells(indicators.getRowHeaders(), indicators.getColumnHeaders(), indicators::getIndicatorIndices, table, column);
	}

	/** The table's rows, in order, put in the cells (row of rowsOf(c), c) column by column. */
	private static <R, C> Matrix<R, C> cells(List<R> rows, List<C> columns, IntFunction<int[]> rowsOf, Matrix<String, String> table, int column) {
		if (table == null || column < 0) {
			return null;
		}
		Matrix<R, C> result = new Matrix<>(rows, columns, Double.NaN);
		int k = 0;
		for (int c = 0; c < columns.size(); c++) {
			for (int r : rowsOf.apply(c)) {
				result.set(r, c, table.get(k++, column));
			}
		}
		return result;
	}

	private static Matrix<String, String> column(Matrix<String, String> table, int column) {
		return table == null || column < 0 ? null : new Matrix<>(table.getRowHeaders(), List.of(""), table.getColumnValues(column));
	}

	/**
	 * The statistics of each parameter group, a line counting the failed samples, and the samples'
	 * estimates when the settings ask for them.
	 */
	public static void addBootstrapSections(AlgorithmReport report, Map<ITranslationKey, Matrix<String, String>> statistics,
			Map<ITranslationKey, Matrix<String, String>> samples, int failedSamples, boolean resultsPerSample) {
		SectionBuilder results = beginSection(report, Owner.ALGORITHM, Messages.BootstrappingAlgorithm_mean_stdev_t_values_p_values);
		statistics.forEach((key, table) -> {
			Matrix<String, String> named = table.copy2();
			named.setNameKey(key);
			results.addMatrix(named);
		});
		if (failedSamples > 0) {
			SettingsToStringBuilder failed = new SettingsToStringBuilder(Messages.BootstrappingAlgorithm_samples.translation());
			failed.addLine(Messages.BootstrappingAlgorithm_x_samples_failed.withParameters(failedSamples).translation(), failedSamples);
			results.addMatrix(failed.create());
		}
		if (resultsPerSample) {
			SectionBuilder sampleSection = beginSection(report, Owner.ALGORITHM, Messages.BootstrappingAlgorithm_samples);
			samples.forEach((key, values) -> {
				Matrix<String, String> named = values.copy2();
				named.setNameKey(key);
				sampleSection.addMatrix(named);
			});
		}
	}
}
