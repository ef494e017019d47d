package com.solrirel.analysis.pca;

import static com.solrirel.licensecheck.ReportSections.beginSection;
import static com.solrirel.licensecheck.ReportSections.chart;
import static com.solrirel.licensecheck.ReportSections.plot;

import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.AbstractAnalysis;
import com.solrirel.analysis.regression.algorithms.multipleregression.Texts;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.DecoratorType;
import com.solrirel.api.report.StoredChartPlot;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.Owner;
import com.solrirel.licensecheck.ReportSections.SectionBuilder;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.matrix.Matrix;

import java.util.stream.IntStream;

/**
 * The report of a principal component analysis: eigenvalues, loadings, KMO and MSA, the scree plot
 * (its data and chart) with parallel analysis; on the drawn indicators their loadings and MSA.
 */
public class PcaReport extends AbstractAlgorithmReport<AbstractAnalysis, PcaResult> {

	public PcaReport(AlgorithmPlugin plugin, AnalysisOptions data, AbstractAnalysis input, PcaResult result, ModelFileSettings settings) {
		super(plugin, data, input, result, settings);
	}

	@Override
	protected void fillReport(AlgorithmReport report) {
		SectionBuilder results = beginSection(report, Owner.ALGORITHM, Messages.Report_final_results).addMatrix(options.eigenvalueTable())
				.addMatrix(options.selectionTable()).addMatrix(options.loadingTable(false));
		if (options.getRotatedLoadings() != null) {
			results.addMatrix(options.loadingTable(true)).addMatrix(options.rotatedStatisticsTable());
		}
		beginSection(report, Owner.ALGORITHM, Messages.PcaAlgorithm_kmo_statistics).addMatrix(options.kmoTable());
		Matrix<String, String> scree = options.screeTable();
		double[] components = IntStream.rangeClosed(1, scree.rows()).asDoubleStream().toArray();
		beginSection(report, Owner.ALGORITHM, Messages.PcaAlgorithm_scree_plot).addMatrix(scree).addChart(chart(Texts.of(Messages.PcaAlgorithm_scree_plot),
				Texts.of(Messages.PcaAlgorithm_component), Texts.of(Messages.PcaAlgorithm_eigenvalue), IntStream.range(0, scree.columns())
						.mapToObj(c -> plot("LINE", scree.getColumnHeader(c), components, scree.getColumnValues(c))).toArray(StoredChartPlot[]::new)));
		// on the drawn indicators: their loadings on each retained component (rotated where rotated) and their MSA
		Matrix<String, String> loadings = options.loadingTable(options.getRotatedLoadings() != null);
		for (int k = 0; k < loadings.columns(); k++) {
			report.decorateNodes(DecoratorType.INDICATOR, Messages.UNTRANSLATED(loadings.getColumnHeader(k)), loadings.subMatrixByColumn(k), null);
		}
		report.decorateNodes(DecoratorType.INDICATOR, Messages.PcaAlgorithm_msa, options.kmoTable(), null);
	}
}
