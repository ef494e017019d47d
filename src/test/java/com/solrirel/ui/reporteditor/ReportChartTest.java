package com.solrirel.ui.reporteditor;

import static com.solrirel.licensecheck.ReportSections.beginSection;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.solrirel.FxThread;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.report.StoredChart;
import com.solrirel.api.report.StoredChartAxis;
import com.solrirel.api.report.StoredChartPlot;
import com.solrirel.api.report.StoredChartPoint;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.Owner;
import com.solrirel.licensecheck.StoredReports;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javafx.scene.chart.LineChart;
import javafx.scene.chart.XYChart;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A section's chart is saved with the report and drawn from its stored points: lines and scatter points on titled axes. */
class ReportChartTest {

	@Test
	void aSavedChartIsDrawnWithItsLinesPointsAndAxisTitles(@TempDir Path folder) throws Exception {
		StoredChart chart = new StoredChart();
		chart.setName("Ceiling line");
		chart.setXAxis(axis("X"));
		chart.setYAxis(axis("Y"));
		chart.setPlots(new StoredChartPlot[] { plot("SCATTER", "cases", 1, 2, 2, 3, 3, 3), plot("LINE", "ceiling", 1, 2, 3, 3) });
		AlgorithmReport report = new AlgorithmReport(AlgorithmPlugin.PLS, "model");
		beginSection(report, Owner.ALGORITHM, Messages.Report_final_results).addChart(chart);
		Path saved = StoredReports.save(folder.resolve("model.splsm"),
				StoredReports.toBag(AlgorithmPlugin.PLS, Map.of("full", report), "project", "model.splsm", "data.csv"));

		StoredChart reread = StoredReports.toReports(StoredReports.load(saved)).get("full").getSections().get(0).getCharts().get(0).getChart();
		@SuppressWarnings("unchecked")
		LineChart<Number, Number> drawn = (LineChart<Number, Number>) FxThread.call(() -> ReportEditor.chart(reread));
		assertEquals(List.of("X", "Y"), List.of(drawn.getXAxis().getLabel(), drawn.getYAxis().getLabel()));
		assertEquals(List.of("cases", "ceiling"), drawn.getData().stream().map(XYChart.Series::getName).toList());
		assertEquals(List.of(2.0, 3.0), drawn.getData().get(1).getData().stream().map(XYChart.Data::getYValue).toList());
		// the scatter plot shows its points without a line, the line without points
		assertEquals("-fx-stroke: transparent;", drawn.getData().get(0).getNode().getStyle());
		assertEquals(List.of(true, true, true, false, false), drawn.getData().stream().flatMap(s -> s.getData().stream())
				.map(d -> d.getNode().isVisible()).toList());
	}

	private static StoredChartAxis axis(String label) {
		StoredChartAxis axis = new StoredChartAxis();
		axis.setLabel(label);
		return axis;
	}

	private static StoredChartPlot plot(String type, String legend, double... xy) {
		StoredChartPlot plot = new StoredChartPlot();
		plot.setType(type);
		plot.setLegendLabel(legend);
		StoredChartPoint[] points = new StoredChartPoint[xy.length / 2];
		for (int i = 0; i < points.length; i++) {
			points[i] = new StoredChartPoint();
			points[i].setX(xy[2 * i]);
			points[i].setY(xy[2 * i + 1]);
		}
		plot.setPoints(points);
		return plot;
	}
}
