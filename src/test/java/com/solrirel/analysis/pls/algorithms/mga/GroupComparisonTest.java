package com.solrirel.analysis.pls.algorithms.mga;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrirel.FxThread;
import com.solrirel.GroupSelector;
import com.solrirel.activation.Project;
import com.solrirel.activation.report.DataCell;
import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.AnalysisException;
import com.solrirel.analysis.ProgressListener;
import com.solrirel.analysis.fimix.integrity.PlsAlgorithm;
import com.solrirel.analysis.fimix.integrity.PlsFixture;
import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.ChinResultAmountEnum;
import com.solrirel.api.enums.DecoratorType;
import com.solrirel.api.enums.EditorType;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.enums.Operator;
import com.solrirel.api.settings.DataFileSettings;
import com.solrirel.api.settings.GroupDefinition;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.Term;
import com.solrirel.api.settings.VirtualGroup;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.data.series.Series;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.matrix.HeaderMatrix;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.random.RandomSource;
import com.solrirel.math.statistics.Permutations;
import com.solrirel.model.ModelFixture;
import com.solrirel.model.graphic.Node;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;

import javafx.scene.control.ScrollPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * MGA and permutation on the PLS fixture's cases split into two data groups (even and odd cases) by
 * a data file column: the PLS-MGA p value against the groups' bootstrap samples redrawn in the test,
 * the permutation p value against the permutations redrawn in the test, and equal groups refused.
 */
class GroupComparisonTest {

	private static final int SAMPLES = 20;
	private final PlsFixture fixture = new PlsFixture();
	private final ModelSubset subset = fixture.subset(false);
	private final VirtualGroup even = new VirtualGroup(UUID.randomUUID(), "even", 20);
	private final VirtualGroup odd = new VirtualGroup(UUID.randomUUID(), "odd", 20);
	private final int[] evenRows = IntStream.range(0, PlsFixture.N).filter(i -> i % 2 == 0).toArray();
	private final int[] oddRows = IntStream.range(0, PlsFixture.N).filter(i -> i % 2 == 1).toArray();
	private final ModelFileSettings settings = new ModelFileSettings();

	@BeforeAll
	static void texts() {
		Messages.fillMissingTranslationsWithDefaultValues();
	}

	@SuppressWarnings("unchecked")
	private AlgorithmReport analyze(AlgorithmPlugin plugin) {
		DataFileSettings data = new DataFileSettings();
		for (VirtualGroup group : List.of(even, odd)) {
			GroupDefinition definition = new GroupDefinition();
			definition.setId(group.getId());
			definition.setName(group.getName());
			Term term = new Term();
			term.setName("g");
			term.setOperator(Operator.EQUALS);
			term.setLeftTerm(group == even ? "0" : "1");
			definition.addTerm(term);
			data.getGroupModel().getGroups().add(definition);
		}
		List<Series> series = new ArrayList<>();
		for (int j = 0; j <= 6; j++) {
			final int column = j;
			series.add(new Series(j < 6 ? "m" + j : "g", IntStream.range(0, PlsFixture.N).mapToObj(i -> column < 6 ? fixture.data[i][column] : i % 2)
					.map(v -> new DataCell(v.toString(), v.doubleValue())).toList()));
		}
		ModelFixture model = new ModelFixture(EditorType.PLS);
		Node y = model.node(ModelType.LATENT_VARIABLE, "Y");
		Node x1 = model.node(ModelType.LATENT_VARIABLE, "X1");
		model.connect(x1, y, ModelType.CONNECTION_BETWEEN_LV_AND_LV);
		model.connect(model.node(ModelType.LATENT_VARIABLE, "X2"), y, ModelType.CONNECTION_BETWEEN_LV_AND_LV);
		model.connect(x1, model.node(ModelType.STANDARD_MANIFEST_VARIABLE, "m0"), ModelType.CONNECTION_BETWEEN_LV_AND_MV);
		AnalysisContext context = AnalysisContext.builder().algorithmPlugin(plugin).settings(settings).data(data).dataSeries(series)
				.virtualGroups(List.of(even, odd)).project(new Project(new File("data.csv"))).graphicModel(model.root()).build();
		return ((AbstractAlgorithm<ModelSubset, ?>) plugin.prepareAlgorithm()).analyze(subset, settings, context, ProgressListener.none());
	}

	private static Matrix<?, ?> table(AlgorithmReport report, ITranslationKey section, ITranslationKey name) {
		HeaderMatrix<?, ?, ?> table = report.getSections().stream().filter(s -> s.getTitleKey() == section)
				.flatMap(s -> s.getMatrices().stream()).filter(m -> m.getNameKey() == name).findFirst().orElseThrow();
		return (Matrix<?, ?>) table;
	}

	/** The path X1 -> Y estimated by PLS on the given rows of the fixture. */
	private double path(int[] rows) {
		return new PlsAlgorithm(AnalysisOptions.DEFAULT, ChinResultAmountEnum.BASIC_BOOTSTRAPPING)
				.execute(subset.withRows(subset.getManifestData().subMatrixByRows(rows), null), settings, ProgressListener.none())
				.getPathCoefficients().get(0, 2);
	}

	@Test
	void plsMgaPValueComparesTheGroupsBootstrapSamples() {
		settings.getBootstrappingAlgorithmSettings().setSamples(SAMPLES);
		settings.getTTestAlgorithmSettings().setGroupsA(Set.of(even));
		settings.getTTestAlgorithmSettings().setGroupsB(Set.of(odd));
		AlgorithmReport report = analyze(AlgorithmPlugin.MGA);

		// the groups draw their samples one after the other from the run's fixed seeds
		long[] seeds = RandomSource.fixed().createSeeds(2 * SAMPLES);
		double[][] samples = new double[2][SAMPLES];
		for (int g = 0; g < 2; g++) {
			int[] group = g == 0 ? evenRows : oddRows;
			for (int b = 0; b < SAMPLES; b++) {
				Random random = new Random(seeds[g * SAMPLES + b]);
				samples[g][b] = path(IntStream.range(0, group.length).map(i -> group[random.nextInt(group.length)]).toArray());
			}
		}
		double meanA = Arrays.stream(samples[0]).average().getAsDouble(), meanB = Arrays.stream(samples[1]).average().getAsDouble();
		int count = 0;
		for (double a : samples[0]) {
			for (double b : samples[1]) {
				count += 2 * meanA - a - 2 * meanB + b > 0 ? 1 : 0;
			}
		}
		Matrix<?, ?> mga = table(report, Messages.MgaAlgorithm_pls_mga, Messages.ReportCommons_path_coefficients);
		assertEquals(path(evenRows) - path(oddRows), mga.get(0, 0), 1e-9);
		assertEquals(1 - count / (double) (SAMPLES * SAMPLES), mga.get(0, 1), 1e-12);
		assertTrue(table(report, Messages.MgaAlgorithm_welch_satterthwait_test, Messages.ReportCommons_path_coefficients).get(0, 2) <= 1);
		// on the drawn path X1 -> Y: per group its estimate with its p value, per pair the difference with its two-tailed p value,
		// each segment under the default choice (path coefficients)
		Matrix<?, ?> estimates = table(report, Messages.MgaAlgorithm_bootstrapping_results, Messages.ReportCommons_path_coefficients);
		assertEquals(List.of("even", "odd", mga.getColumnHeader(0)), report.getSegments());
		assertArrayEquals(new double[] { estimates.get(0, 5), estimates.get(0, 9) },
				ModelFixture.decorated(report, DecoratorType.INNER_MODEL, Messages.ReportCommons_path_coefficients.name(), 1, "X1", "Y"));
		assertArrayEquals(new double[] { mga.get(0, 0), mga.get(0, 2) },
				ModelFixture.decorated(report, DecoratorType.INNER_MODEL, Messages.ReportCommons_path_coefficients.name(), 2, "X1", "Y"));
		Matrix<?, ?> loadings = table(report, Messages.MgaAlgorithm_pls_mga, Messages.ReportCommons_outer_loadings);
		assertArrayEquals(new double[] { loadings.get(0, 0), loadings.get(0, 2) },
				ModelFixture.decorated(report, DecoratorType.OUTER_MODEL, Messages.ReportCommons_outer_loadings.name(), 2, "X1", "m0"));
	}

	@Test
	void permutationPValueIsTheShareOfPermutedDifferencesAtLeastAsLarge() {
		settings.getPermutationAlgorithmSettings().setSamples(SAMPLES);
		settings.getPermutationAlgorithmSettings().setGroupA(even);
		settings.getPermutationAlgorithmSettings().setGroupB(odd);
		AlgorithmReport report = analyze(AlgorithmPlugin.PERMUTATION);

		int[] pooled = IntStream.concat(IntStream.of(evenRows), IntStream.of(oddRows)).toArray();
		double difference = path(evenRows) - path(oddRows);
		int atLeast = 0;
		for (long seed : RandomSource.fixed().createSeeds(SAMPLES)) {
			int[] order = Permutations.permutation(seed, 0, PlsFixture.N);
			double permuted = path(IntStream.range(0, 20).map(i -> pooled[order[i]]).toArray())
					- path(IntStream.range(20, PlsFixture.N).map(i -> pooled[order[i]]).toArray());
			atLeast += Math.abs(permuted) >= Math.abs(difference) ? 1 : 0;
		}
		Matrix<?, ?> paths = table(report, Messages.PermutationAlgorithm_permutation_p_values, Messages.ReportCommons_path_coefficients);
		assertEquals(difference, paths.get(0, 2), 1e-9);
		assertEquals(atLeast / (double) SAMPLES, paths.get(0, 6), 1e-12);
		assertArrayEquals(new double[] { difference, paths.get(0, 6) }, ModelFixture.decorated(report, DecoratorType.INNER_MODEL,
				Messages.PermutationAlgorithm_original_difference.name(), null, "X1", "Y"), 1e-9);
		assertEquals(3, table(report, Messages.PermutationAlgorithm_micom, Messages.PermutationAlgorithm_step_2).rows());
	}

	@Test
	void equalGroupsAreRefused() {
		settings.getPermutationAlgorithmSettings().setGroupA(even);
		settings.getPermutationAlgorithmSettings().setGroupB(even);
		assertEquals(Messages.PermutationAlgorithm_groups_must_be_different,
				assertThrows(AnalysisException.class, () -> analyze(AlgorithmPlugin.PERMUTATIONC)).getMessageKey());
		settings.getTTestAlgorithmSettings().setGroupsA(Set.of(odd));
		settings.getTTestAlgorithmSettings().setGroupsB(Set.of(odd));
		assertEquals(Messages.MgaAlgorithm_at_least_two_different_datagroups_must_be_chosen,
				assertThrows(AnalysisException.class, () -> analyze(AlgorithmPlugin.MGAC)).getMessageKey());
	}

	@Test
	@SuppressWarnings("unchecked")
	void theMgaTabAsksForAGroupPerSideAndTwoDifferentGroups() throws Exception {
		FxThread.run(() -> {
			MgaSetupTab tab = (MgaSetupTab) AlgorithmPlugin.MGA.prepareUi();
			tab.initialize(settings, AnalysisContext.builder().algorithmPlugin(AlgorithmPlugin.MGA).settings(settings)
					.virtualGroups(List.of(even, odd)).build());
			assertEquals(List.of(Messages.MgaAlgorithm_at_least_one_datagroup_a_must_be_chosen.translation(),
					Messages.MgaAlgorithm_at_least_one_datagroup_b_must_be_chosen.translation()), tab.getMessages());
			List<GroupSelector<?>> selectors = ((GridPane) ((VBox) ((ScrollPane) tab.getContent()).getContent()).getChildren().get(0)).getChildren()
					.stream().filter(GroupSelector.class::isInstance).<GroupSelector<?>>map(GroupSelector.class::cast).toList();
			((GroupSelector<VirtualGroup>) selectors.get(0)).select(odd);
			((GroupSelector<VirtualGroup>) selectors.get(1)).select(odd);
			assertEquals(List.of(Messages.MgaAlgorithm_at_least_two_different_datagroups_must_be_chosen.translation()), tab.getMessages());
			((GroupSelector<VirtualGroup>) selectors.get(1)).select(even);
			assertTrue(tab.validProperty().get());
			assertEquals(Set.of(odd), settings.getTTestAlgorithmSettings().getGroupsA());
		});
	}
}
