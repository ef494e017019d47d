package com.solrirel.licensecheck;

import com.solrirel.api.report.StoredChart;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.math.matrix.HeaderMatrix;
import com.solrirel.ui.charts.ChartData;

import java.util.List;

/**
 * Fills reports: {@code beginSection(report, owner, title).addMatrix(..).addMatrices(..).addChart(..)}
 * appends a section to the report and its tables and charts to the section, in call order.
 */
public final class ReportSections {

	private ReportSections() {
	}

	public static SectionBuilder beginSection(AlgorithmReport report, Owner owner, ITranslationKey titleKey) {
		ReportSection section = new ReportSection(titleKey, owner);
		report.addSection(section);
		return new SectionBuilder(section);
	}

	public static final class SectionBuilder {
		private final ReportSection section;

		private SectionBuilder(ReportSection section) {
			this.section = section;
		}

		public SectionBuilder addMatrix(HeaderMatrix<?, ?, ?> matrix) {
			section.addItem(matrix);
			return this;
		}

		public SectionBuilder addMatrices(List<? extends HeaderMatrix<?, ?, ?>> matrices) {
			matrices.forEach(this::addMatrix);
			return this;
		}

		/** A chart the report view draws from its points (line, scatter or bar plots, as each plot's type says). */
		public SectionBuilder addChart(StoredChart chart) {
			ChartData item = new ChartData();
			item.setChart(chart);
			section.addItem(item);
			return this;
		}

		public SectionBuilder addItem(ChartDescriptor item) {
			section.addItem(item);
			return this;
		}

		public ReportSection getSection() {
			return section;
		}
	}
}
