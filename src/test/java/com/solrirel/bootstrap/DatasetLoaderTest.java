package com.solrirel.bootstrap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.solrirel.activation.report.DataCell;
import com.solrirel.activation.report.DataFileException;
import com.solrirel.analysis.AbstractAnalysis;
import com.solrirel.analysis.AnalysisException;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.VariableType;
import com.solrirel.analysis.ProgressDispatcher;
import com.solrirel.analysis.ProgressHandle;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.MissingValueAlgorithmEnum;
import com.solrirel.api.enums.Operator;
import com.solrirel.api.settings.DataFileSettings;
import com.solrirel.api.settings.GroupDefinition;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.api.settings.Term;
import com.solrirel.api.settings.VirtualGroup;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.data.series.Series;
import com.solrirel.math.matrix.Matrix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The data sets of a run: the full data and each selected data group, with the missing values treated. */
public class DatasetLoaderTest {

	private final VirtualGroup young = new VirtualGroup(UUID.randomUUID(), "young", 2);
	private final VirtualGroup old = new VirtualGroup(UUID.randomUUID(), "old", 2);
	private final List<String> steps = new ArrayList<>();
	private final ModelFileSettings settings = new ModelFileSettings();

	@BeforeAll
	static void texts() {
		Messages.fillMissingTranslationsWithDefaultValues();
	}

	@Test
	void fullDataAndEachGroupInNameOrderWithCasewiseDeletion() throws Exception {
		settings.getDataSettings().setSelectedGroups(Set.of(young, old));
		settings.getDataSettings().setAlgorithm(MissingValueAlgorithmEnum.CASEWISE_DELETION);

		List<Dataset> datasets = load(AlgorithmPlugin.PLS, data(young, old));

		assertEquals(List.of(Messages.AlgorithmDialog_base_dataset.translation(), "old", "young"),
				datasets.stream().map(d -> d.getLabelKey().translation()).toList());
		// case 2 misses x2, so the full data keeps three cases and the young group one
		assertArrayEquals(new double[] { 1, 3, 4 }, data(datasets.get(0)).getColumnValues(0));
		assertArrayEquals(new double[] { 3, 4 }, data(datasets.get(1)).getColumnValues(0));
		assertArrayEquals(new double[] { 5 }, data(datasets.get(2)).getColumnValues(1));
		assertEquals(3, steps.size());
	}

	@Test
	void meanReplacementAndSkippedFullDataWithWeights() throws Exception {
		settings.getDataSettings().setSelectedGroups(Set.of(old));
		settings.getDataSettings().setSkipCompleteDataset(true);
		settings.getDataSettings().setAlgorithm(MissingValueAlgorithmEnum.MEAN_REPLACEMENT);
		settings.getDataSettings().setWeightingVector("w");

		List<Dataset> datasets = load(AlgorithmPlugin.PLS, data(young, old));

		assertEquals(1, datasets.size());
		assertArrayEquals(new double[] { 7, 8 }, data(datasets.get(0)).getColumnValues(1));
		assertArrayEquals(new double[] { 0.5, 2 }, datasets.get(0).getAnalysis().getCaseWeights());
		settings.getDataSettings().setSelectedGroups(Set.of());
		settings.getDataSettings().setSkipCompleteDataset(false);
		Dataset full = load(AlgorithmPlugin.PLS, data(young, old)).get(0);
		assertEquals((5 + 7 + 8) / 3.0, data(full).get(1, 1), 1e-12);
		// PREDICT takes no weighting vector
		assertEquals(null, load(AlgorithmPlugin.PREDICT, data(young, old)).get(0).getAnalysis().getCaseWeights());
	}

	@Test
	void anAlgorithmComparingGroupsRunsOnceWithEveryGroupsData() throws Exception {
		settings.getDataSettings().setSelectedGroups(Set.of(young));
		settings.getDataSettings().setAlgorithm(MissingValueAlgorithmEnum.CASEWISE_DELETION);

		List<Dataset> datasets = load(AlgorithmPlugin.MGA, data(young, old));

		assertEquals(1, datasets.size());
		assertEquals(3, data(datasets.get(0)).rows());
		Map<VirtualGroup, Matrix<String, IManifestVariable>> groups = datasets.get(0).getAnalysis().getGroupMatricesData();
		assertEquals(List.of(old, young), List.copyOf(groups.keySet()));
		assertArrayEquals(new double[] { 3, 4 }, groups.get(old).getColumnValues(0));
		assertArrayEquals(new double[] { 1 }, groups.get(young).getColumnValues(0));
	}

	@Test
	void untreatedMissingValuesAGroupMissingFromTheDataFileOrNoDataFileAreRefused() {
		settings.getDataSettings().setSelectedGroups(Set.of(young, old));
		AnalysisException untreated = assertThrows(AnalysisException.class, () -> load(AlgorithmPlugin.PLS, data(young, old)));
		assertEquals(Messages.AlgorithmDialog__missing_values_need_to_be_handled_ff, untreated.getMessageKey());
		settings.getDataSettings().setAlgorithm(MissingValueAlgorithmEnum.MEAN_REPLACEMENT);
		assertThrows(DataFileException.class, () -> load(AlgorithmPlugin.PLS, data(young)));
		assertThrows(DataFileException.class, () -> load(AlgorithmPlugin.PLS, null));
	}

	private List<Dataset> load(AlgorithmPlugin plugin, DataFileSettings data) throws DataFileException {
		AnalysisContext context = AnalysisContext.builder().algorithmPlugin(plugin).settings(settings).data(data)
				.dataSeries(series()).virtualGroups(List.of(young, old)).inputFactory(new Factory()).build();
		return new DatasetLoader(context, new Recorder()).loadDatasets();
	}

	@SuppressWarnings("unchecked")
	private static Matrix<String, IManifestVariable> data(Dataset dataset) {
		return dataset.getAnalysis().getManifestData();
	}

	/** x1, x2 (case 2 missing), the weights w and the grouping column age (1 young, 2 old). */
	private static List<Series> series() {
		return List.of(column("x1", 1, 2, 3, 4), column("x2", 5, null, 7, 8), column("w", 1, 1, 0.5, 2),
				column("age", 1, 1, 2, 2));
	}

	private static Series column(String name, Number... values) {
		return new Series(name, Arrays.stream(values).map(v -> new DataCell(v == null ? null : v.toString(), v == null ? null : v.doubleValue())).collect(Collectors.toList()));
	}

	private static DataFileSettings data(VirtualGroup... groups) {
		DataFileSettings data = new DataFileSettings();
		for (VirtualGroup group : groups) {
			data.getGroupModel().getGroups().add(definition(group, "age", "young".equals(group.getName()) ? "1" : "2"));
		}
		return data;
	}

	/** The group's definition: the cases whose column holds the value. */
	public static GroupDefinition definition(VirtualGroup group, String column, String value) {
		GroupDefinition definition = new GroupDefinition();
		definition.setId(group.getId());
		definition.setName(group.getName());
		Term term = new Term();
		term.setName(column);
		term.setOperator(Operator.EQUALS);
		term.setLeftTerm(value);
		definition.addTerm(term);
		return definition;
	}

	private static IManifestVariable indicator(String name) {
		return new IManifestVariable() {
			public String getCaption() { return name; }
			public boolean isMissingDataAllowed() { return false; }
			public String getDataName() { return name; }
			public ScaleInformation getScaleInformation() { return null; }
			public boolean isTransformed() { return false; }
			public VariableType getType() { return null; }
			public String toString() { return name; }
		};
	}

	static class Input extends AbstractAnalysis {
		Input(Matrix<String, IManifestVariable> data) {
			super(data, null, null, data == null ? 0 : data.rows(), null, Map.of(), Map.of(), Map.of(), null, List.of());
		}
	}

	static class Factory implements AnalysisInputFactory {
		public List<IManifestVariable> getManifestVariables() {
			return List.of(indicator("x1"), indicator("x2"));
		}

		public AbstractAnalysis createInput(Matrix<String, IManifestVariable> data, double[] caseWeights) {
			Input input = new Input(data);
			input.setCaseWeights(caseWeights);
			return input;
		}
	}

	class Recorder implements ProgressDispatcher {
		public ProgressHandle startStep(ITranslationKey key, int totalWork) {
			steps.add(key.translation());
			return new ProgressHandle(key, totalWork);
		}
		public void setStatus(ITranslationKey key) { }
		public void finishStep(ProgressHandle handle) { }
		public void cancelStep(ProgressHandle handle) { }
		public void updateStep(ProgressHandle handle, String message, int doneWork) { }
		public boolean isCancelled() { return false; }
	}
}
