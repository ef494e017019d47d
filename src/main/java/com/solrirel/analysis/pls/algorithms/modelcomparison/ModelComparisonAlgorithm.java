package com.solrirel.analysis.pls.algorithms.modelcomparison;

import com.solrirel.activation.Project;
import com.solrirel.activation.Project2;
import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.AnalysisErrorType;
import com.solrirel.analysis.AnalysisException;
import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.fimix.integrity.PlsAlgorithm;
import com.solrirel.analysis.fimix.integrity.PlsResult;
import com.solrirel.analysis.floatinglicense.PlsPredictAlgorithm;
import com.solrirel.analysis.floatinglicense.PredictionResult;
import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.EditorType;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.i18n.Messages;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.matrix.RelationMatrix;
import com.solrirel.model.graphic.PlsModelInput;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

/**
 * Compares the model with another PLS model of the project on the same data (its indicators
 * taken from the same cases): both are estimated with the model's PLS settings. For each
 * endogenous construct the regression of its scores on its predecessors' scores gives the
 * information criteria AIC = n ln(SSE/n) + 2k and BIC = n ln(SSE/n) + k ln n (k: predictors plus
 * the intercept); PLSpredict with the model's settings gives each endogenous indicator's RMSE and
 * MAE.
 */
public class ModelComparisonAlgorithm extends AbstractAlgorithm<ModelSubset, ModelComparisonResult> {

	public ModelComparisonAlgorithm() {
		super(AlgorithmPlugin.MODELCOMPARISON);
	}

	/** The PLS model file of the project with this name; null when there is none. */
	public static Project2 comparisonModel(Project project, String fileName) {
		Project2 file = project != null && fileName != null ? project.findItem(fileName) : null;
		return file != null && file.getEditorType() == EditorType.PLS ? file : null;
	}

	@Override
	protected ModelComparisonResult computeResult(ModelSubset input, ModelFileSettings settings) {
		if (input.getManifestData() == null) {
			AnalysisErrorType.PROBLEM_WITH_DATAFILE.raise();
		}
		String fileName = settings.getModelComparisonAlgorithmSettings().getComparisonModelFileName();
		Project2 file = comparisonModel(getHandler() != null ? getHandler().getProject() : null, fileName);
		if (file == null || file.getModel() == null) {
			throw new AnalysisException(AnalysisErrorType.PROBLEM_WITH_DATAFILE, Messages.ModelComparison_File_needs_to_be_selected_does_not_exist, null);
		}
		PlsModelInput factory = new PlsModelInput(file.getModel(), null);
		List<IManifestVariable> indicators = factory.getManifestVariables();
		Matrix<String, IManifestVariable> data = input.getManifestData(), cases = new Matrix<>(data.getRowHeaders(), indicators);
		for (int j = 0; j < indicators.size(); j++) {
			String name = indicators.get(j).getDataName();
			IManifestVariable same = data.getColumnHeaders().stream().filter(mv -> mv.getDataName().equals(name)).findFirst()
					.orElseThrow(() -> new AnalysisException(AnalysisErrorType.PROBLEM_WITH_DATAFILE,
							Messages.AlgorithmDialog_alternative_model_uses_different_indicators, null));
			cases.setColumn(j, data.getColumnValues(same));
		}
		ModelSubset other = (ModelSubset) factory.createInput(cases, input.getCaseWeights());
		return new ModelComparisonResult(fileName, criteria(input, settings), criteria(other, settings), errors(input, settings),
				errors(other, settings));
	}

	/** Per endogenous construct (by caption) its regression's (BIC, AIC). */
	private Map<String, double[]> criteria(ModelSubset input, ModelFileSettings settings) {
		PlsResult pls = new PlsAlgorithm(activeDataSet, null).execute(input, settings, getMonitor());
		Matrix<String, ILatentVariable> scores = pls.getWeights();
		RelationMatrix<ILatentVariable> relations = input.getLatentVariableMatrix();
		int n = scores.rows();
		Map<String, double[]> result = new LinkedHashMap<>();
		for (int j = 0; j < scores.columns(); j++) {
			int[] predecessors = relations.indicesRelatedTo(relations.getColumnIndex(scores.getColumnHeader(j)));
			if (predecessors.length > 0) {
				double[][] x = new double[n][predecessors.length];
				for (int p = 0; p < predecessors.length; p++) {
					double[] column = scores.getColumnValues(relations.getColumnHeader(predecessors[p]));
					for (int i = 0; i < n; i++) {
						x[i][p] = column[i];
					}
				}
				OLSMultipleLinearRegression ols = new OLSMultipleLinearRegression();
				ols.newSampleData(scores.getColumnValues(j), x);
				double fit = n * Math.log(ols.calculateResidualSumOfSquares() / n);
				int k = predecessors.length + 1;
				result.put(scores.getColumnHeader(j).getCaption(), new double[] { fit + k * Math.log(n), fit + 2 * k });
			}
		}
		return result;
	}

	/** Per endogenous indicator (by caption) PLSpredict's (RMSE, MAE). */
	private Map<String, double[]> errors(ModelSubset input, ModelFileSettings settings) {
		PredictionResult prediction = new PlsPredictAlgorithm().execute(input, settings, getMonitor());
		Matrix<IManifestVariable, String> summary = prediction.getManifestSummary();
		Map<String, double[]> result = new LinkedHashMap<>();
		for (int i = 0; i < summary.rows(); i++) {
			result.put(summary.getRowHeader(i).getCaption(), new double[] { summary.get(i, 1), summary.get(i, 2) });
		}
		return result;
	}

	@Override
	protected AbstractAlgorithmReport<ModelSubset, ModelComparisonResult> buildReport(ModelSubset input, ModelComparisonResult result,
			ModelFileSettings settings) {
		return new ModelComparisonReport(activeDataSet, input, result, settings);
	}
}
