package com.solrirel.bootstrap;

import com.solrirel.activation.report.DataFileException;
import com.solrirel.analysis.AnalysisErrorType;
import com.solrirel.analysis.AnalysisException;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.ProgressDispatcher;
import com.solrirel.analysis.ProgressHandle;
import com.solrirel.api.enums.MissingValueAlgorithmEnum;
import com.solrirel.api.settings.DataFileSettings;
import com.solrirel.api.settings.DataSettings;
import com.solrirel.api.settings.GroupDefinition;
import com.solrirel.api.settings.VirtualGroup;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.ui.datafileeditor.parsing.MatrixBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.IntStream;

/**
 * Reads the data sets of a run: the full data (unless the settings skip it and data groups are
 * selected) and, for a multigroup algorithm, each selected data group, in the order of their
 * names; an algorithm that compares groups gets the full data with every data group's data
 * (AbstractAnalysis.getGroupMatricesData). For each it takes the model's indicator columns (and
 * the weighting vector) from the data file, treats missing values as the data settings say
 * (refusing untreated ones), and lets the context's input factory build the algorithm's input.
 */
public class DatasetLoader {

	private final AnalysisContext context;
	private final ProgressDispatcher dispatcher;

	public DatasetLoader(AnalysisContext context, ProgressDispatcher dispatcher) {
		this.context = context;
		this.dispatcher = dispatcher;
	}

	/**
	 * Returns null when the run was cancelled while loading.
	 */
	public List<Dataset> loadDatasets() throws DataFileException {
		DataFileSettings data = context.getData();
		if (data == null || (!data.isCovarianceData() && context.getDataSeries() == null)) {
			throw new DataFileException("the model has no data file");
		}
		AnalysisInputFactory factory = Objects.requireNonNull(context.getInputFactory(), "input factory");
		List<Dataset> datasets = new ArrayList<>();
		if (data.isCovarianceData()) {
			// Covariances give one data set, without cases to group.
			datasets.add(new Dataset(Messages.AlgorithmDialog_calculating_full_data_set.translation(),
					Messages.AlgorithmDialog_base_dataset, factory.createInput(null, null)));
			return datasets;
		}

		DataSettings dataSettings = context.getSettings().getDataSettings();
		// A multigroup algorithm runs on each selected group apart; another one compares the data file's groups in one run.
		boolean runPerGroup = context.getAlgorithmPlugin().isMultigroupPossible();
		List<VirtualGroup> groups = (runPerGroup ? dataSettings.getSelectedGroups() : context.getVirtualGroups()).stream()
				.sorted(Comparator.comparing(VirtualGroup::getName, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER)))
				.toList();
		MatrixBuilder builder = new MatrixBuilder(context.getDataSeries());
		List<IManifestVariable> manifests = factory.getManifestVariables();
		MissingValueAlgorithmEnum treatment = dataSettings.getAlgorithm();

		if (!runPerGroup || !dataSettings.isSkipCompleteDataset() || groups.isEmpty()) {
			Matrix<String, IManifestVariable> matrix = read(Messages.AlgorithmDialog_reading_score_matrix_of_complete_data_set,
					() -> builder.buildMatrix(manifests));
			double[] weights = weights(dataSettings, vector -> Messages.AlgorithmDialog_reading_weighting_vector_x_of_complete_data_set.withParameters(vector),
					vector -> builder.buildSeriesMatrix(vector));
			datasets.add(createDataset(Messages.AlgorithmDialog_calculating_full_data_set.translation(),
					Messages.AlgorithmDialog_base_dataset, treat(matrix, weights, treatment), factory));
		}
		Map<VirtualGroup, Matrix<String, IManifestVariable>> groupData = new LinkedHashMap<>();
		for (VirtualGroup group : groups) {
			if (dispatcher.isCancelled()) {
				return null;
			}
			GroupDefinition definition = findDefinition(data, group);
			Matrix<String, IManifestVariable> matrix = read(Messages.AlgorithmDialog_reading_score_matrix_of_group_x.withParameters(group.getName()),
					() -> builder.buildGroupMatrix(definition, manifests));
			double[] weights = weights(dataSettings,
					vector -> Messages.AlgorithmDialog_reading_weighting_vector_x_of_group_y.withParameters(vector, group.getName()),
					vector -> builder.buildGroupSeriesMatrix(definition, vector));
			Cases cases = treat(matrix, weights, treatment);
			if (runPerGroup) {
				datasets.add(createDataset(Messages.AlgorithmDialog_calculating_group_x.withParameters(group.getName()).translation(),
						Messages.UNTRANSLATED(group.getName()), cases, factory));
			} else {
				groupData.put(group, cases.data());
			}
		}
		if (!runPerGroup) {
			datasets.get(0).getAnalysis().setGroupMatricesData(groupData);
		}
		return dispatcher.isCancelled() ? null : datasets;
	}

	private static Dataset createDataset(String name, ITranslationKey label, Cases cases, AnalysisInputFactory factory) {
		return new Dataset(name, label, factory.createInput(cases.data(), cases.weights()));
	}

	/**
	 * The cases after the missing-value treatment (pairwise deletion keeps the marks for the
	 * statistics); missing values that nothing treats refuse the run.
	 */
	static Cases treat(Matrix<String, IManifestVariable> matrix, double[] weights, MissingValueAlgorithmEnum treatment) {
		int[] complete = completeRows(matrix, weights);
		if (treatment == MissingValueAlgorithmEnum.NONE && complete.length < matrix.rows()) {
			throw new AnalysisException(AnalysisErrorType.PROBLEM_WITH_DATAFILE, Messages.AlgorithmDialog__missing_values_need_to_be_handled_ff, null);
		}
		if (treatment == MissingValueAlgorithmEnum.CASEWISE_DELETION && complete.length < matrix.rows()) {
			matrix = matrix.subMatrixByRows(complete);
			if (weights != null) {
				final double[] all = weights;
				weights = IntStream.of(complete).mapToDouble(row -> all[row]).toArray();
			}
		}
		if (treatment == MissingValueAlgorithmEnum.MEAN_REPLACEMENT) {
			replaceByMeans(matrix);
			if (weights != null) {
				double mean = Arrays.stream(weights).filter(w -> !isMissing(w)).average().orElse(Double.NaN);
				weights = Arrays.stream(weights).map(w -> isMissing(w) ? mean : w).toArray();
			}
		}
		return new Cases(matrix, weights);
	}

	/** One data set's cases x indicators and case weights (null: unweighted). */
	record Cases(Matrix<String, IManifestVariable> data, double[] weights) {
	}

	private Matrix<String, IManifestVariable> read(ITranslationKey step,
			Supplier<Matrix<String, IManifestVariable>> reader) {
		ProgressHandle handle = dispatcher.startStep(step, 1);
		Matrix<String, IManifestVariable> matrix = reader.get();
		dispatcher.updateStep(handle, null, 1);
		dispatcher.finishStep(handle);
		return matrix;
	}

	/** The weighting vector's values, or null when the plugin or the settings use none. */
	private double[] weights(DataSettings dataSettings, Function<String, ITranslationKey> step,
			Function<String, Matrix<String, String>> reader) throws DataFileException {
		String vector = dataSettings.getWeightingVector();
		if (vector == null || vector.isEmpty() || !context.getAlgorithmPlugin().supportsWeightingVector()) {
			return null;
		}
		ProgressHandle handle = dispatcher.startStep(step.apply(vector), 1);
		Matrix<String, String> column = reader.apply(vector);
		dispatcher.finishStep(handle);
		if (column == null) {
			throw new DataFileException("no column " + vector + " for the weighting vector");
		}
		return column.getColumnValues(0);
	}

	private static GroupDefinition findDefinition(DataFileSettings data, VirtualGroup group) throws DataFileException {
		return data.getGroupModel().getGroups().stream().filter(definition -> Objects.equals(definition.getId(), group.getId()))
				.findFirst().orElseThrow(() -> new DataFileException("no data group " + group.getName()));
	}

	/** Rows without a missing value, in the indicators and in the weights. */
	public static int[] completeRows(Matrix<String, ?> matrix, double[] weights) {
		return IntStream.range(0, matrix.rows())
				.filter(row -> IntStream.range(0, matrix.columns()).noneMatch(col -> isMissing(matrix.get(row, col)))
						&& (weights == null || !isMissing(weights[row])))
				.toArray();
	}

	/** Each missing value becomes the mean of the column's other values. */
	static void replaceByMeans(Matrix<String, ?> matrix) {
		for (int col = 0; col < matrix.columns(); col++) {
			double mean = Arrays.stream(matrix.getColumnValues(col)).filter(v -> !isMissing(v)).average()
					.orElse(Double.NaN);
			matrix.replaceInColumn(col, DataFileSettings.MISSING_VALUE_PLACEHOLDER, mean);
		}
	}

	private static boolean isMissing(double value) {
		return value == DataFileSettings.MISSING_VALUE_PLACEHOLDER;
	}
}
