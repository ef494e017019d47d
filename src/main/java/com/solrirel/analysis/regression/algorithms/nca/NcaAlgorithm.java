package com.solrirel.analysis.regression.algorithms.nca;

import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.AnalysisErrorType;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.regression.algorithms.multipleregression.RegressionInput;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.settings.ModelFileSettings;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Necessary condition analysis: each independent variable of the regression model is a condition
 * of the dependent one (the outcome); the CE-FDH and CR-FDH ceilings of each with their effect
 * sizes, accuracies and inefficiencies, and the bottleneck tables in the settings' steps.
 */
public class NcaAlgorithm extends AbstractAlgorithm<RegressionInput, NcaResult> {

	public NcaAlgorithm() {
		super(AlgorithmPlugin.NECESSARY_CONDITION_ANALYSIS);
	}

	@Override
	protected NcaResult computeResult(RegressionInput input, ModelFileSettings settings) {
		return analyse(input, settings.getNcaAlgorithmSettings().getNumberOfSteps());
	}

	/** The ceilings of every condition of the input. */
	public static NcaResult analyse(RegressionInput input, int steps) {
		double[] y = input.dependentValues();
		if (y.length < 2) {
			AnalysisErrorType.SAMPLE_SIZE_TOO_SMALL.raise(2);
		}
		Map<String, double[]> conditions = new LinkedHashMap<>();
		Map<String, CeilingLine[]> ceilings = new LinkedHashMap<>();
		for (IManifestVariable condition : input.getIndependents()) {
			double[] x = input.getManifestData().getColumnValues(condition);
			conditions.put(condition.getCaption(), x);
			ceilings.put(condition.getCaption(), CeilingLine.of(x, y));
		}
		return new NcaResult(input.getDependent().getCaption(), y, conditions, ceilings, steps);
	}

	@Override
	protected AbstractAlgorithmReport<RegressionInput, NcaResult> buildReport(RegressionInput input, NcaResult result, ModelFileSettings settings) {
		return new NcaReport<>(AlgorithmPlugin.NECESSARY_CONDITION_ANALYSIS, activeDataSet, input, result, settings);
	}
}
