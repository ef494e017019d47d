package com.solrirel.analysis.pls.algorithms.cta;

import static com.solrirel.licensecheck.ReportSections.beginSection;

import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.Owner;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.matrix.Matrix;

/** The report of the tetrad analysis: the table of the tetrads' tests. */
public class CtaReport extends AbstractAlgorithmReport<ModelSubset, CtaResult> {

	public CtaReport(AnalysisOptions data, ModelSubset model, CtaResult result, ModelFileSettings settings) {
		super(AlgorithmPlugin.CTAPLS, data, model, result, settings);
	}

	@Override
	protected void fillReport(AlgorithmReport report) {
		Matrix<String, String> table = options.getStatistics().copy2();
		table.setNameKey(Messages.Report_confirmatory_tetrad_analysis);
		beginSection(report, Owner.ALGORITHM, Messages.Report_confirmatory_tetrad_analysis).addMatrix(table);
	}
}
