package com.solrirel.ui.reporteditor;

import com.solrirel.api.report.StoredCategoryPoint;
import com.solrirel.api.report.StoredChart;
import com.solrirel.api.report.StoredChartAxis;
import com.solrirel.api.report.StoredChartPlot;
import com.solrirel.api.report.StoredChartPoint;
import com.solrirel.api.report.StoredReportBag;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.ReportSection;
import com.solrirel.licensecheck.StoredReports;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.math.matrix.ElementLabels;
import com.solrirel.math.matrix.HeaderMatrix;
import com.solrirel.ui.dialogs2.Dialogs;
import com.solrirel.ui.editor.EditorManager;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;

/**
 * The report view: an editor tab with the sections of a run's reports (one report per data set) in
 * a list, the tables and charts of the chosen section beside it, and the drawn model with its
 * results ({@link ModelResultView}). It shows a run's reports as the algorithm dialog hands them
 * over, and saved reports ({@link StoredReports}) as the explorer opens them.
 */
public final class ReportEditor {

	/** Rows a table shows before it scrolls. */
	static final int VISIBLE_ROWS = 15;

	private ReportEditor() {
	}

	/** Opens the reports (by data set label) in a new tab of the main window's editor tabs and selects it. */
	public static Tab open(String title, Map<String, AlgorithmReport> reports) {
		return open(title, reports, EditorManager.getInstance().getTabPane());
	}

	public static Tab open(String title, Map<String, AlgorithmReport> reports, TabPane editors) {
		return open(title, reports, null, editors);
	}

	/**
	 * Opens the reports with their stored form (bag: the drawn model and its decorations, shown
	 * beside the tables; null: tables only) and the model file whose settings keep the view's picks.
	 */
	public static Tab open(String title, Map<String, AlgorithmReport> reports, StoredReportBag bag, Path modelFile) {
		return open(title, reports, bag != null ? ModelResultView.of(bag, modelFile) : null, EditorManager.getInstance().getTabPane());
	}

	private static Tab open(String title, Map<String, AlgorithmReport> reports, ModelResultView model, TabPane editors) {
		Tab tab = new Tab(title, content(reports, model));
		if (editors != null) {
			editors.getTabs().add(tab);
			editors.getSelectionModel().select(tab);
		}
		return tab;
	}

	/** Opens a saved report; null, after telling the user, when it cannot be read. */
	public static Tab open(Path storedReport) {
		try {
			String name = storedReport.getFileName().toString();
			StoredReportBag bag = StoredReports.load(storedReport);
			return open(name.substring(0, name.length() - StoredReports.EXTENSION.length()), StoredReports.toReports(bag), bag,
					bag.getModelFileName() != null ? storedReport.resolveSibling(bag.getModelFileName()) : null);
		} catch (IOException | RuntimeException e) {
			ErrorReporter.log(e);
			Dialogs.showWarning(Messages.ProjectExplorer_could_not_open_file);
			return null;
		}
	}

	static SplitPane content(Map<String, AlgorithmReport> reports, ModelResultView model) {
		List<Entry> entries = new ArrayList<>();
		reports.forEach((label, report) -> report.getSections()
				.forEach(section -> entries.add(new Entry(reports.size() > 1 ? label : null, section))));
		ListView<Entry> sections = new ListView<>(FXCollections.observableArrayList(entries));
		VBox tables = new VBox(8);
		tables.setPadding(new Insets(10));
		sections.getSelectionModel().selectedItemProperty().addListener((o, old, entry) -> {
			tables.getChildren().clear();
			if (entry != null) {
				for (HeaderMatrix<?, ?, ?> matrix : entry.section().getMatrices()) {
					if (matrix.isReportable()) {
						Label name = new Label(matrix.getNameKey() != null ? matrix.getNameKey().translation() : "");
						name.getStyleClass().add("title-4");
						tables.getChildren().addAll(name, table(matrix));
					}
				}
				entry.section().getCharts().stream().filter(c -> c.getChart() != null).forEach(c -> tables.getChildren().add(chart(c.getChart())));
			}
		});
		sections.getSelectionModel().selectFirst();
		ScrollPane scroll = new ScrollPane(tables);
		scroll.setFitToWidth(true);
		SplitPane split = new SplitPane(sections, scroll);
		split.setDividerPositions(0.25);
		if (model != null) {
			split.getItems().add(model);
			split.setDividerPositions(0.2, 0.55);
		}
		return split;
	}

	/**
	 * A chart drawn from its stored points: bars (category points) when a plot's type is BAR, else
	 * number axes with each plot a line (LINE) or points (SCATTER); axis titles, bounds and legend as
	 * stored.
	 */
	static XYChart<?, ?> chart(StoredChart stored) {
		StoredChartPlot[] plots = stored.getPlots() != null ? stored.getPlots() : new StoredChartPlot[0];
		XYChart<?, ?> chart;
		if (Arrays.stream(plots).anyMatch(plot -> "BAR".equalsIgnoreCase(plot.getType()))) {
			CategoryAxis categories = new CategoryAxis();
			categories.setLabel(stored.getXAxis() != null ? stored.getXAxis().getLabel() : null);
			NumberAxis values = axis(stored.getYAxis());
			// bars rise from zero
			values.setForceZeroInRange(true);
			BarChart<String, Number> bars = new BarChart<>(categories, values);
			for (StoredChartPlot plot : plots) {
				XYChart.Series<String, Number> series = new XYChart.Series<>();
				series.setName(plot.getLegendLabel());
				Arrays.stream(plot.getCategoryPoints() != null ? plot.getCategoryPoints() : new StoredCategoryPoint[0]).filter(p -> p.getY() != null)
						.forEach(p -> series.getData().add(new XYChart.Data<>(p.getX(), p.getY())));
				bars.getData().add(series);
			}
			chart = bars;
		} else {
			LineChart<Number, Number> lines = new LineChart<>(axis(stored.getXAxis()), axis(stored.getYAxis()));
			for (StoredChartPlot plot : plots) {
				XYChart.Series<Number, Number> series = new XYChart.Series<>();
				series.setName(plot.getLegendLabel());
				Arrays.stream(plot.getPoints() != null ? plot.getPoints() : new StoredChartPoint[0]).filter(p -> p.getX() != null && p.getY() != null)
						.forEach(p -> series.getData().add(new XYChart.Data<>(p.getX(), p.getY())));
				lines.getData().add(series);
				boolean scatter = "SCATTER".equalsIgnoreCase(plot.getType());
				series.getNode().setStyle(scatter ? "-fx-stroke: transparent;" : "");
				series.getData().forEach(point -> point.getNode().setVisible(scatter));
			}
			chart = lines;
		}
		chart.setTitle(stored.getName());
		chart.setLegendVisible(!Boolean.FALSE.equals(stored.getShowLegend()));
		chart.setMinHeight(320);
		return chart;
	}

	private static NumberAxis axis(StoredChartAxis stored) {
		NumberAxis axis = new NumberAxis();
		axis.setForceZeroInRange(false);
		if (stored != null) {
			axis.setLabel(stored.getLabel());
			if (stored.getLowerBound() != null && stored.getUpperBound() != null) {
				axis.setAutoRanging(false);
				axis.setLowerBound(stored.getLowerBound());
				axis.setUpperBound(stored.getUpperBound());
				axis.setTickUnit((stored.getUpperBound() - stored.getLowerBound()) / 10);
			}
		}
		return axis;
	}

	/** One table: the row headers first, then a column per column header; numbers with three decimals. */
	static TableView<Integer> table(HeaderMatrix<?, ?, ?> matrix) {
		TableView<Integer> table = new TableView<>(FXCollections.observableArrayList(IntStream.range(0, matrix.rows()).boxed().toList()));
		if (matrix.hasRowHeaders()) {
			table.getColumns().add(column(matrix.getLeftCornerDescription(), row -> ElementLabels.toLabel(matrix.getRowHeader(row))));
		}
		for (int c = 0; c < matrix.columns(); c++) {
			final int col = c;
			table.getColumns().add(column(matrix.hasColumnHeaders() ? ElementLabels.toLabel(matrix.getColumnHeader(c)) : "",
					row -> format(matrix.getValueAt(row, col))));
		}
		table.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
		table.setFixedCellSize(24);
		table.setPrefHeight(24 * (Math.min(matrix.rows(), VISIBLE_ROWS) + 1) + 20);
		table.setMinHeight(javafx.scene.layout.Region.USE_PREF_SIZE);
		return table;
	}

	private static TableColumn<Integer, String> column(String title, java.util.function.IntFunction<String> value) {
		TableColumn<Integer, String> column = new TableColumn<>(title != null ? title : "");
		column.setCellValueFactory(cell -> new SimpleStringProperty(value.apply(cell.getValue())));
		column.setSortable(false);
		return column;
	}

	static String format(Object value) {
		if (value instanceof Double number) {
			return number.isNaN() ? "" : String.format("%.3f", number);
		}
		return value != null ? value.toString() : "";
	}

	/** A section in the list, with the label of its data set when the run had several. */
	record Entry(String dataset, ReportSection section) {
		@Override
		public String toString() {
			String title = section.getTitleKey() != null ? section.getTitleKey().translation() : "";
			return dataset != null ? dataset + ": " + title : title;
		}
	}
}
