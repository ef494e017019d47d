package com.solrirel.analysis.fimix.integrity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solrirel.analysis.ProgressListener;
import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.ReportSection;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.math.matrix.HeaderMatrix;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The PLS report lists the estimates under their titles. */
class PlsReportTest {

	@Test
	void reportHoldsTheEstimatesUnderTheirTitles() {
		ModelSubset subset = new PlsFixture().subset(false);
		ModelFileSettings settings = new ModelFileSettings();
		PlsResult result = new PlsAlgorithm(AnalysisOptions.DEFAULT, null).execute(subset, settings, ProgressListener.none());
		AlgorithmReport report = new AlgorithmReport(AlgorithmPlugin.PLS, "model");
		new BootstrapAlgorithm(AnalysisOptions.DEFAULT, subset, result, settings).fillReport(report);
		List<HeaderMatrix> results = report.getSections().get(0).getMatrices();
		assertEquals(Messages.ReportCommons_path_coefficients, results.get(0).getNameKey());
		assertEquals(result.getPathCoefficients().get(0, 2), ((com.solrirel.math.matrix.Matrix<?, ?>) results.get(0)).get(0, 2));
		HeaderMatrix ave = report.getSections().stream().map(ReportSection::getMatrices).flatMap(List::stream)
				.filter(t -> t.getNameKey() == Messages.ReportCommons_average_variance_extracted_ave).findFirst().orElseThrow();
		assertEquals("AVE", ((com.solrirel.math.matrix.Matrix<?, ?>) ave).getRowHeader(0));

	}
}
