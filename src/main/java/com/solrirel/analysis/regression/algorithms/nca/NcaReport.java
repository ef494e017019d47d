package com.solrirel.analysis.regression.algorithms.nca;

import static com.solrirel.licensecheck.ReportSections.beginSection;
import static com.solrirel.licensecheck.ReportSections.chart;
import static com.solrirel.licensecheck.ReportSections.plot;

import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.AnalysisResult;
import com.solrirel.analysis.regression.algorithms.multipleregression.MultipleRegressionReport;
import com.solrirel.analysis.regression.algorithms.multipleregression.RegressionInput;
import com.solrirel.analysis.regression.algorithms.multipleregression.Texts;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.Owner;
import com.solrirel.licensecheck.ReportSections.SectionBuilder;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.matrix.Matrix;

/**
 * The report of a necessary condition analysis: effect sizes and the ceilings' figures, the
 * bottleneck tables of both ceilings, the peers and the ceiling-line charts (their data, and the
 * ceiling lines over the cases); on the drawn paths of the conditions their effect sizes.
 */
public class NcaReport<E extends AnalysisResult> extends AbstractAlgorithmReport<RegressionInput, E> {

	public NcaReport(AlgorithmPlugin plugin, AnalysisOptions data, RegressionInput input, E result, ModelFileSettings settings) {
		super(plugin, data, input, result, settings);
	}

	@Override
	protected void fillReport(AlgorithmReport report) {
		fill(report, (NcaResult) options);
	}

	protected void fill(AlgorithmReport report, NcaResult r) {
		beginSection(report, Owner.ALGORITHM, Messages.Nca_ceiling_line_effect_size).addMatrix(r.effectSizeTable()).addMatrix(r.ceilingTable(0))
				.addMatrix(r.ceilingTable(1));
		beginSection(report, Owner.ALGORITHM, Messages.Nca_CE_FDH_bottlenecktables).addMatrix(r.bottleneckTable(0, true))
				.addMatrix(r.bottleneckTable(0, false));
		beginSection(report, Owner.ALGORITHM, Messages.Nca_CR_FDH_bottlenecktables).addMatrix(r.bottleneckTable(1, true))
				.addMatrix(r.bottleneckTable(1, false));
		r.cornerTables().forEach(beginSection(report, Owner.ALGORITHM, Messages.Nca_corner_tables)::addMatrix);
		SectionBuilder charts = beginSection(report, Owner.ALGORITHM, Messages.Nca_charts);
		for (Matrix<String, String> table : r.chartTables(model.getManifestData().getRowHeaders())) {
			// the cases (condition, outcome) and both ceiling lines over them
			double[] x = table.getColumnValues(0);
			charts.addMatrix(table).addChart(chart(table.getNameKey().translation(), table.getColumnHeader(0), table.getColumnHeader(1),
					plot("SCATTER", Texts.of(Messages.Nca_observations), x, table.getColumnValues(1)),
					plot("LINE", table.getColumnHeader(2), x, table.getColumnValues(2)), plot("LINE", table.getColumnHeader(3), x, table.getColumnValues(3))));
		}
		for (int line = 0; line < 2; line++) {
			MultipleRegressionReport.decorate(report, line == 0 ? Messages.Nca_CE_FDH_effect_size : Messages.Nca_CR_FDH_effect_size, r.effectSizeTable(),
					r.getOutcome(), line, -1);
		}
	}
}
