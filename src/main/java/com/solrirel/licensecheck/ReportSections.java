package com.solrirel.licensecheck;

import com.solrirel.api.report.StoredChart;
import com.solrirel.api.report.StoredChartAxis;
import com.solrirel.api.report.StoredChartPlot;
import com.solrirel.api.report.StoredChartPoint;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.math.matrix.HeaderMatrix;
import com.solrirel.ui.charts.ChartData;

import java.util.List;
import java.util.stream.IntStream;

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

	/** A chart of the plots, titled, on axes with the given titles. */
	public static StoredChart chart(String name, String xLabel, String yLabel, StoredChartPlot... plots) {
		StoredChart chart = new StoredChart();
		chart.setName(name);
		chart.setXAxis(new StoredChartAxis());
		chart.getXAxis().setLabel(xLabel);
		chart.setYAxis(new StoredChartAxis());
		chart.getYAxis().setLabel(yLabel);
		chart.setPlots(plots);
		return chart;
	}

	/** A LINE or SCATTER plot of the points (x[i], y[i]); points with a NaN coordinate are left out. */
	public static StoredChartPlot plot(String type, String legend, double[] x, double[] y) {
		StoredChartPlot plot = new StoredChartPlot();
		plot.setType(type);
		plot.setLegendLabel(legend);
		plot.setPoints(IntStream.range(0, x.length).filter(i -> !Double.isNaN(x[i]) && !Double.isNaN(y[i])).mapToObj(i -> {
			StoredChartPoint point = new StoredChartPoint();
			point.setX(x[i]);
			point.setY(y[i]);
			return point;
		}).toArray(StoredChartPoint[]::new));
		return plot;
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
