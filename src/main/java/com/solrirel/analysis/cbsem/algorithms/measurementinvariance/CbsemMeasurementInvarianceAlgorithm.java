package com.solrirel.analysis.cbsem.algorithms.measurementinvariance;

import static com.solrirel.licensecheck.ReportSections.beginSection;

import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.AnalysisResult;
import com.solrirel.analysis.activation.remote.check.CbsemBasicReport;
import com.solrirel.analysis.activation.remote.check.CbsemResult;
import com.solrirel.analysis.activation.remote.check.ValidationModels;
import com.solrirel.analysis.cbsem.CbsemAnalysis;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.MeasurementInvarianceSetup;
import com.solrirel.api.settings.CbsemMeasurementInvarianceAlgorithmSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.VirtualGroup;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.Owner;
import com.solrirel.licensecheck.ReportSections.SectionBuilder;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.util.PathModelStatistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Measurement invariance of a CB-SEM model across data groups: the sequence of invariance models
 * (configural, metric, scalar, then equal means or, strict, equal residual variances), each
 * estimated in the groups at once and compared with the one before by the likelihood-ratio test
 * (χ² difference on the df difference) and the differences of CFI and RMSEA.
 */
public class CbsemMeasurementInvarianceAlgorithm extends AbstractAlgorithm<CbsemAnalysis, CbsemMeasurementInvarianceAlgorithm.Sequence> {

	public CbsemMeasurementInvarianceAlgorithm() {
		super(AlgorithmPlugin.CBSEM_MEASUREMENT_INVARIANCE);
	}

	/** The models of the sequence and their estimates. */
	public record Sequence(List<MeasurementInvarianceSetup> setups, List<CbsemResult> fits) implements AnalysisResult {

		/** Per model χ², df, CFI, RMSEA and, against the model before, the differences and the p value of χ²(Δdf). */
		public Matrix<String, String> comparison() {
			Matrix<String, String> table = new Matrix<>(setups.stream().map(s -> text(s.getShortName())).toList(),
					List.of(text(Messages.PlsAlgorithm_chi_square), text(Messages.CbsemBasicAlgorithm_degrees_of_freedom),
							text(Messages.CbsemBasicAlgorithm_cfi), text(Messages.CbsemBasicAlgorithm_rmsea),
							text(Messages.CbsemInvarianceTesting_chisqr_difference), text(Messages.CbsemInvarianceTesting_df_difference),
							text(Messages.MultipleRegressionAlgorithm_p_value), text(Messages.CbsemInvarianceTesting_cfi_difference),
							text(Messages.CbsemInvarianceTesting_rmsea_difference)));
			for (int i = 0; i < fits.size(); i++) {
				CbsemResult fit = fits.get(i);
				double[] row = { fit.getChiSquare(), fit.getDegreesOfFreedom(), fit.getCfi(), fit.getRmsea(), Double.NaN, Double.NaN, Double.NaN,
						Double.NaN, Double.NaN };
				if (i > 0) {
					CbsemResult before = fits.get(i - 1);
					row[4] = fit.getChiSquare() - before.getChiSquare();
					row[5] = fit.getDegreesOfFreedom() - before.getDegreesOfFreedom();
					row[6] = ValidationModels.chiSquarePValue(row[4], (int) row[5]);
					row[7] = fit.getCfi() - before.getCfi();
					row[8] = fit.getRmsea() - before.getRmsea();
				}
				table.setRow(i, row);
			}
			table.setNameKey(Messages.CbsemInvarianceTesting_model_fit_comparison_likelihood_ratio_test);
			return table;
		}
	}

	@Override
	protected Sequence computeResult(CbsemAnalysis analysis, ModelFileSettings settings) {
		CbsemMeasurementInvarianceAlgorithmSettings s = settings.getCbsemMeasurementInvarianceAlgorithmSettings();
		List<VirtualGroup> groups = new ArrayList<>(new TreeSet<>(s.getGroups()));
		List<MeasurementInvarianceSetup> setups = Arrays.asList(MeasurementInvarianceSetup.sequence(s.isStrict()));
		List<CbsemResult> fits = new ArrayList<>();
		for (MeasurementInvarianceSetup setup : setups) {
			if (isActive()) {
				fits.add(ValidationModels.getInstance().estimateGroups(analysis, settings, settings.getCbsemBasicAlgorithmSettings(), groups, setup, true,
						getMonitor()));
			}
		}
		return new Sequence(setups, fits);
	}

	@Override
	protected AbstractAlgorithmReport<CbsemAnalysis, Sequence> buildReport(CbsemAnalysis analysis, Sequence result, ModelFileSettings settings) {
		return new AbstractAlgorithmReport<>(getPlugin(), activeDataSet, analysis, result, settings) {
			@Override
			protected void fillReport(AlgorithmReport report) {
				beginSection(report, Owner.ALGORITHM, Messages.CbsemInvarianceTesting_model_fit_comparison_likelihood_ratio_test)
						.addMatrix(options.comparison());
				List<String> segments = new ArrayList<>();
				for (int i = 0; i < options.fits().size(); i++) {
					SectionBuilder model = beginSection(report, Owner.ALGORITHM, options.setups().get(i).getLongName());
					model.addMatrix(options.fits().get(i).parameterTable(false));
					model.addMatrix(CbsemBasicReport.fitTable(options.fits().get(i)));
					// on the drawn model a segment per model of the sequence and group
					CbsemBasicReport.decorate(report, options.fits().get(i), segments, text(options.setups().get(i).getShortName()));
				}
			}
		};
	}

	private static String text(ITranslationKey key) {
		return PathModelStatistics.text(key);
	}
}
