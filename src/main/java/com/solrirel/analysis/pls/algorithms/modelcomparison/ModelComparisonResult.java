package com.solrirel.analysis.pls.algorithms.modelcomparison;

import static com.solrirel.math.util.PathModelStatistics.text;

import com.solrirel.analysis.AnalysisResult;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.math.matrix.Matrix;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

/**
 * What a model comparison gives: per endogenous construct of the model (1) and the comparison
 * model (2) the (BIC, AIC) of its regression, and per endogenous indicator PLSpredict's (RMSE,
 * MAE); a construct or indicator that is endogenous in one model only has no value in the other.
 */
@Getter
public class ModelComparisonResult implements AnalysisResult {

	private final String comparisonModel;
	private final Map<String, double[]> criteria1, criteria2, errors1, errors2;

	public ModelComparisonResult(String comparisonModel, Map<String, double[]> criteria1, Map<String, double[]> criteria2,
			Map<String, double[]> errors1, Map<String, double[]> errors2) {
		this.comparisonModel = comparisonModel;
		this.criteria1 = criteria1;
		this.criteria2 = criteria2;
		this.errors1 = errors1;
		this.errors2 = errors2;
	}

	/** Endogenous constructs x (BIC and Akaike criterion of model 1 and model 2). */
	public Matrix<String, String> criteriaTable() {
		return table(criteria1, criteria2, Messages.ModelComparison_BIC_Comparison, Messages.ModelComparison_Model1_BIC,
				Messages.ModelComparison_Model2_BIC, Messages.ModelComparison_Model1_Akaike, Messages.ModelComparison_Model2_Akaike);
	}

	/** Endogenous indicators x (RMSE and MAE of model 1 and model 2). */
	public Matrix<String, String> predictionTable() {
		return table(errors1, errors2, Messages.ModelComparison_MV_prediction_comparison_between_Model1_and_Model2,
				Messages.ModelComparison_Model1_RMSE, Messages.ModelComparison_Model2_RMSE, Messages.ModelComparison_Model1_MAE,
				Messages.ModelComparison_Model2_MAE);
	}

	/** Rows: the keys of both maps; columns: the first value of each map's row, then the second. */
	private static Matrix<String, String> table(Map<String, double[]> one, Map<String, double[]> two, ITranslationKey name, ITranslationKey... columns) {
		Set<String> keys = new LinkedHashSet<>(one.keySet());
		keys.addAll(two.keySet());
		List<String> rows = new ArrayList<>(keys);
		Matrix<String, String> table = new Matrix<>(rows, List.of(columns).stream().map(c -> text(c)).toList(), Double.NaN);
		for (int r = 0; r < rows.size(); r++) {
			double[] a = one.get(rows.get(r)), b = two.get(rows.get(r));
			for (int v = 0; v < 2; v++) {
				table.set(r, 2 * v, a != null ? a[v] : Double.NaN);
				table.set(r, 2 * v + 1, b != null ? b[v] : Double.NaN);
			}
		}
		table.setNameKey(name);
		return table;
	}
}
