package com.solrirel.analysis.pls.algorithms.pos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrirel.FxThread;
import com.solrirel.activation.Project;
import com.solrirel.analysis.ProgressListener;
import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.analysis.pls.algorithms.fimix.FimixAlgorithmTest;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.EditorType;
import com.solrirel.api.enums.OptimizationCriterionEnum;
import com.solrirel.api.settings.DataFileSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.PosAlgorithmSettings;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.model.activation.ConnectionFactory;

import java.io.File;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;
import org.junit.jupiter.api.Test;

/**
 * POS on cases of X -> Y (one indicator each) from two segments: the R² of Y in a group is the
 * squared correlation of x and y there, and the groups' criterion after POS is not below the
 * initial partition's.
 */
class PosAlgorithmTest {

	private static final int N = 120;
	private final double[][] data = FimixAlgorithmTest.twoSegments(N, new boolean[N]);
	private final ModelSubset subset = FimixAlgorithmTest.subset(data);

	/** Σ over the groups of r²(x, y), each weighted by the group's share when asked. */
	private double criterion(double[] groups, boolean weighted) {
		double sum = 0;
		for (int g = 1; g <= 2; g++) {
			final int group = g;
			int[] rows = IntStream.range(0, N).filter(i -> groups[i] == group).toArray();
			double r = new PearsonsCorrelation().correlation(IntStream.of(rows).mapToDouble(i -> data[i][0]).toArray(),
					IntStream.of(rows).mapToDouble(i -> data[i][1]).toArray());
			sum += r * r * (weighted ? rows.length / (double) N : 1);
		}
		return sum;
	}

	@Test
	void theCriterionDoesNotFallBelowTheInitialPartitions() {
		ModelFileSettings settings = new ModelFileSettings();
		settings.getPosAlgorithmSettings().setMaxIterations(20);
		AnalysisContext context = AnalysisContext.builder().algorithmPlugin(AlgorithmPlugin.POS).settings(settings)
				.project(new Project(new File("data"))).data(new DataFileSettings()).build();
		AlgorithmReport report = ((PosAlgorithm) AlgorithmPlugin.POS.prepareAlgorithm()).analyze(subset, settings, context,
				ProgressListener.none());
		Matrix<?, ?> assignment = (Matrix<?, ?>) report.getSections().get(3).getMatrices().get(0);
		Matrix<?, ?> r2 = (Matrix<?, ?>) report.getSections().get(2).getMatrices().get(1);
		double initial = criterion(assignment.getColumnValues(0), false), result = criterion(assignment.getColumnValues(1), false);
		assertTrue(result > initial);
		assertEquals(result, r2.get(0, 0) + r2.get(0, 1), 1e-9);
		assertEquals(2, r2.columns());
	}

	@Test
	void weightedTargetCriterionWithAllCandidatesMovedInTheFirstRound() {
		ModelFileSettings settings = new ModelFileSettings();
		PosAlgorithmSettings s = settings.getPosAlgorithmSettings();
		s.setMaxIterations(5);
		s.setChangeAllInFirstRound(true);
		s.setOptimizationCriterion(OptimizationCriterionEnum.SUM_OF_WEIGHTED_R_SQUARES);
		s.setLocalConstruct("Y");
		PosResult result = new PosAlgorithm().execute(subset, settings, ProgressListener.none());
		double[] initial = IntStream.of(result.getInitialPartition()).mapToDouble(g -> g + 1).toArray();
		double[] last = IntStream.of(result.getPartition()).mapToDouble(g -> g + 1).toArray();
		assertEquals(criterion(initial, true), result.getInitialCriterion(), 1e-9);
		assertEquals(criterion(last, true), result.getCriterion(), 1e-9);
		assertTrue(result.getCriterion() >= result.getInitialCriterion());
	}

	@Test
	void theSetupTabDrivesTheFimixTabsSegmentsAndAsksForATargetConstruct() throws Exception {
		Messages.fillMissingTranslationsWithDefaultValues();
		ModelFileSettings settings = new ModelFileSettings();
		AnalysisContext context = AnalysisContext.builder().algorithmPlugin(AlgorithmPlugin.POS).settings(settings)
				.graphicModel(ConnectionFactory.createRoot(EditorType.PLS)).build();
		FxThread.run(() -> {
			PosSetupTab pos = (PosSetupTab) AlgorithmPlugin.POS.prepareUi();
			pos.initialize(settings, context);
			AlgorithmPlugin.FIMIX.prepareUi().initialize(settings, context);
			settings.getPosAlgorithmSettings().getGroupsProperty().set(3);
			assertEquals(3, settings.getFimixAlgorithmSettings().getSegments());
			assertTrue(pos.validProperty().get());
			// The target construct's R² needs a target construct.
			settings.getPosAlgorithmSettings().setOptimizationCriterion(OptimizationCriterionEnum.SUM_OF_R_SQUARES);
			PosSetupTab target = (PosSetupTab) AlgorithmPlugin.POS.prepareUi();
			target.initialize(settings, context);
			assertEquals(List.of(Messages.IpaAlgorithm_target_construct_missing.translation()), target.getMessages());
		});
	}
}
