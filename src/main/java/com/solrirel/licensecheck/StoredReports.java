package com.solrirel.licensecheck;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.model.StoredRoot;
import com.solrirel.api.report.StoredChart;
import com.solrirel.api.report.StoredDecoration;
import com.solrirel.api.report.StoredMatrix;
import com.solrirel.api.report.StoredNode;
import com.solrirel.api.report.StoredReport;
import com.solrirel.api.report.StoredReportBag;
import com.solrirel.api.report.StoredStringMatrix;
import com.solrirel.common.i18n.Messages;
import com.solrirel.math.matrix.ElementLabels;
import com.solrirel.math.matrix.HeaderGridMatrix;
import com.solrirel.math.matrix.HeaderMatrix;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.model.integrity.RootWriter;
import com.solrirel.ui.charts.ChartData;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.IntStream;

/**
 * The stored form of reports (api/report Stored*): one bag per run with the drawn model, one
 * StoredReport per data set with its decorations of that model, one StoredNode per section with its
 * tables and charts. Bags are saved as JSON beside the model file.
 */
public final class StoredReports {

	/** Ends the name of a saved report bag. */
	public static final String EXTENSION = ".report.json";

	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues().create();

	private StoredReports() {
	}

	/** The reports of one run, by data set label in run order (as CalculationTask returns them). */
	public static StoredReportBag toBag(AlgorithmPlugin plugin, Map<String, AlgorithmReport> reports, String projectName,
			String modelFileName, String dataFileName) {
		StoredReportBag bag = new StoredReportBag();
		bag.setId(UUID.randomUUID().toString());
		bag.setAlgorithm(plugin.toTransportableString());
		bag.setProjectName(projectName);
		bag.setModelFileName(modelFileName);
		bag.setDataFileName(dataFileName);
		bag.setReports(reports.entrySet().stream().map(entry -> toStored(entry.getKey(), entry.getValue(), modelFileName))
				.toArray(StoredReport[]::new));
		// the model as drawn for the run, whose element ids the decorations name
		reports.values().stream().map(AlgorithmReport::getGraphicModel).filter(Objects::nonNull).findFirst()
				.ifPresent(root -> bag.setModels(new StoredRoot[] { new RootWriter().write(root) }));
		return bag;
	}

	public static StoredReport toStored(String label, AlgorithmReport report, String modelFileName) {
		StoredReport stored = new StoredReport();
		stored.setName(label);
		stored.setAlgorithmId(report.getPlugin().toTransportableString());
		stored.setModelName(report.getModelName());
		stored.setModelFileName(modelFileName);
		stored.setTimestamp(report.getTimestamp());
		stored.setNodes(report.getSections().stream().map(section -> toNode(label, section)).toArray(StoredNode[]::new));
		stored.setDecorations(report.getDecorations().toArray(StoredDecoration[]::new));
		stored.setSegments(report.getSegments().toArray(String[]::new));
		return stored;
	}

	private static StoredNode toNode(String label, ReportSection section) {
		StoredNode node = new StoredNode();
		node.setReportSection(section.getParent() != null ? section.getParent().name() : null);
		node.setReportSubsection(section.getTitleKey() != null ? section.getTitleKey().translation() : null);
		node.setLabel(section.getLabel() != null ? section.getLabel() : label);
		List<StoredMatrix> numbers = new ArrayList<>();
		List<StoredStringMatrix> texts = new ArrayList<>();
		List<HeaderMatrix> matrices = section.getMatrices();
		for (int index = 0; index < matrices.size(); index++) {
			HeaderMatrix<?, ?, ?> matrix = matrices.get(index);
			if (matrix instanceof Matrix<?, ?> numeric) {
				numbers.add(toStoredMatrix(index, numeric));
			} else {
				texts.add(toStoredStringMatrix(index, matrix));
			}
		}
		node.setMatrizes(numbers.toArray(StoredMatrix[]::new));
		node.setStringMatrizes(texts.toArray(StoredStringMatrix[]::new));
		node.setCharts(section.getCharts().stream().map(ChartData::getChart).filter(Objects::nonNull).toArray(StoredChart[]::new));
		return node;
	}

	static StoredMatrix toStoredMatrix(int index, Matrix<?, ?> matrix) {
		StoredMatrix stored = new StoredMatrix();
		stored.setIndex(index);
		stored.setName(name(matrix));
		stored.setRows(matrix.rows());
		stored.setColumns(matrix.columns());
		stored.setRowHeaderLabels(rowLabels(matrix));
		stored.setColumnHeaderLabels(columnLabels(matrix));
		stored.setValues(IntStream.range(0, matrix.rows() * matrix.columns())
				.mapToObj(i -> matrix.get(i / matrix.columns(), i % matrix.columns())).toArray(Double[]::new));
		return stored;
	}

	static StoredStringMatrix toStoredStringMatrix(int index, HeaderMatrix<?, ?, ?> matrix) {
		StoredStringMatrix stored = new StoredStringMatrix();
		stored.setIndex(index);
		stored.setName(name(matrix));
		stored.setRows(matrix.rows());
		stored.setColumns(matrix.columns());
		stored.setRowHeaderLabels(rowLabels(matrix));
		stored.setColumnHeaderLabels(columnLabels(matrix));
		stored.setValues(IntStream.range(0, matrix.rows() * matrix.columns())
				.mapToObj(i -> ElementLabels.toLabel(matrix.getValueAt(i / matrix.columns(), i % matrix.columns())))
				.toArray(String[]::new));
		return stored;
	}

	/**
	 * Saves the bag beside the model file as {@code <model>_<ALGORITHM>_<yyyyMMdd-HHmmss>.report.json}
	 * and returns its path.
	 */
	public static Path save(Path modelFile, StoredReportBag bag) throws IOException {
		String model = modelFile.getFileName().toString().replaceFirst("\\.[^.]*$", "");
		String time = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
		Path target = modelFile.resolveSibling(model + "_" + bag.getAlgorithm() + "_" + time + EXTENSION);
		try (Writer writer = Files.newBufferedWriter(target, StandardCharsets.UTF_8)) {
			GSON.toJson(bag, writer);
		}
		return target;
	}

	public static StoredReportBag load(Path file) throws IOException {
		try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			return GSON.fromJson(reader, StoredReportBag.class);
		}
	}

	/**
	 * The reports of a saved bag again, by data set label, for the report view: each node a section
	 * with its tables in their stored order (numbers as Matrix, texts as HeaderGridMatrix).
	 */
	public static Map<String, AlgorithmReport> toReports(StoredReportBag bag) {
		Map<String, AlgorithmReport> reports = new LinkedHashMap<>();
		for (StoredReport stored : bag.getReports() != null ? bag.getReports() : new StoredReport[0]) {
			AlgorithmReport report = new AlgorithmReport(AlgorithmPlugin.fromTransportableString(stored.getAlgorithmId()),
					stored.getModelName());
			for (StoredNode node : stored.getNodes() != null ? stored.getNodes() : new StoredNode[0]) {
				ReportSection section = new ReportSection(Messages.UNTRANSLATED(node.getReportSubsection()),
						node.getReportSection() != null ? Owner.valueOf(node.getReportSection()) : null, node.getLabel());
				Map<Integer, HeaderMatrix<?, ?, ?>> tables = new TreeMap<>();
				for (StoredMatrix matrix : node.getMatrizes() != null ? node.getMatrizes() : new StoredMatrix[0]) {
					Matrix<String, String> table = new Matrix<>(headers(matrix.getRowHeaderLabels(), matrix.getRows()),
							headers(matrix.getColumnHeaderLabels(), matrix.getColumns()));
					for (int i = 0; i < table.rows() * table.columns(); i++) {
						Double value = matrix.getValues()[i];
						table.set(i / table.columns(), i % table.columns(), value != null ? value : Double.NaN);
					}
					tables.put(matrix.getIndex(), table.withName(Messages.UNTRANSLATED(matrix.getName())));
				}
				for (StoredStringMatrix matrix : node.getStringMatrizes() != null ? node.getStringMatrizes() : new StoredStringMatrix[0]) {
					tables.put(matrix.getIndex(), new HeaderGridMatrix<>(headers(matrix.getRowHeaderLabels(), matrix.getRows()),
							headers(matrix.getColumnHeaderLabels(), matrix.getColumns()), matrix.getValues())
							.withName(Messages.UNTRANSLATED(matrix.getName())));
				}
				tables.values().forEach(section::addItem);
				for (StoredChart chart : node.getCharts() != null ? node.getCharts() : new StoredChart[0]) {
					ChartData item = new ChartData();
					item.setChart(chart);
					section.addItem(item);
				}
				report.addSection(section);
			}
			Arrays.stream(stored.getDecorations() != null ? stored.getDecorations() : new StoredDecoration[0]).forEach(report::addDecoration);
			report.setSegments(stored.getSegments() != null ? Arrays.asList(stored.getSegments()) : List.of());
			reports.put(stored.getName(), report);
		}
		return reports;
	}

	/** The stored labels, or as many missing headers as there are rows or columns. */
	private static List<String> headers(String[] labels, Integer count) {
		return labels != null ? Arrays.asList(labels) : Collections.nCopies(count != null ? count : 0, null);
	}

	private static String name(HeaderMatrix<?, ?, ?> matrix) {
		return matrix.getNameKey() != null ? matrix.getNameKey().translation() : null;
	}

	private static String[] rowLabels(HeaderMatrix<?, ?, ?> matrix) {
		return matrix.hasRowHeaders() ? matrix.getRowHeaders().stream().map(ElementLabels::toLabel).toArray(String[]::new) : null;
	}

	private static String[] columnLabels(HeaderMatrix<?, ?, ?> matrix) {
		return matrix.hasColumnHeaders() ? matrix.getColumnHeaders().stream().map(ElementLabels::toLabel).toArray(String[]::new)
				: null;
	}
}
