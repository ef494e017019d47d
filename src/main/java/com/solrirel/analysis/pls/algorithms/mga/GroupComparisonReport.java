package com.solrirel.analysis.pls.algorithms.mga;

import static com.solrirel.licensecheck.ReportSections.beginSection;

import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.Owner;
import com.solrirel.math.licensing.AnalysisOptions;

/** The report of a comparison of data groups: its sections with their tables. */
public class GroupComparisonReport extends AbstractAlgorithmReport<ModelSubset, GroupComparison> {

	public GroupComparisonReport(AlgorithmPlugin plugin, AnalysisOptions data, ModelSubset model, GroupComparison result,
			ModelFileSettings settings) {
		super(plugin, data, model, result, settings);
	}

	@Override
	protected void fillReport(AlgorithmReport report) {
		options.getSections().forEach((title, tables) -> tables.forEach(beginSection(report, Owner.ALGORITHM, title)::addMatrix));
	}
}
