package com.solrirel.ui.datafileeditor;

import com.solrirel.activation.report.DataCell;
import com.solrirel.activation.report.DataFileException;
import com.solrirel.api.enums.Operator;
import com.solrirel.api.enums.ScaleType;
import com.solrirel.api.settings.DataFileSettings;
import com.solrirel.api.settings.GroupDefinition;
import com.solrirel.api.settings.IndicatorDetails;
import com.solrirel.api.settings.ScaleInformation;
import com.solrirel.api.settings.Term;
import com.solrirel.data.series.Series;
import com.solrirel.model.actions.ConditionUtils;
import com.solrirel.model.graphic.Root;
import com.solrirel.ui.datafileeditor.parsing.GroupIndexer;
import com.solrirel.ui.dataimport.DataFileParser;
import com.solrirel.ui.dataimport.DataFileSettingsStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * The data file the data-file view shows: its import settings, its columns and its data groups.
 * Changes to the groups are saved beside the data file at once.
 */
public final class DataFileEditorModel {

	/** Columns with more different numbers than this are no group columns. */
	static final int MAX_GROUP_VALUES = 20;

	private static final DataFileEditorModel INSTANCE = new DataFileEditorModel();

	private final ObjectProperty<DataFileSettings> settings = new SimpleObjectProperty<>();
	private final ObservableList<GroupDefinition> groups = FXCollections.observableArrayList();
	private File file;
	private List<Series> series = List.of();

	public static DataFileEditorModel getInstance() {
		return INSTANCE;
	}

	/**
	 * Gives the model the data file's indicators, to become its manifest variables, and its nodes
	 * the scale types of their indicators: the model keeps the file's name. False when the file
	 * has no (readable) import settings.
	 */
	public static boolean useDataFile(Root model, File dataFile) {
		DataFileSettings data = DataFileSettingsStore.load(dataFile);
		if (data == null || data.getIndicators() == null) {
			return false;
		}
		model.setDataFileId(dataFile.getName());
		model.setIndicatorDetails(Arrays.stream(data.getIndicators())
				.collect(Collectors.toMap(IndicatorDetails::getName, Function.identity(), (a, b) -> a, LinkedHashMap::new)));
		ConditionUtils.scaleTypeUpdate(model).execute();
		return true;
	}

	/** Shows the data file: reads its settings and its columns. */
	public void load(File dataFile) throws DataFileException {
		DataFileSettings loaded = DataFileSettingsStore.load(dataFile);
		if (loaded == null) {
			throw new DataFileException("no import settings for " + dataFile.getName());
		}
		List<Series> columns = readSeries(dataFile, loaded);
		file = dataFile;
		series = columns;
		settings.set(loaded);
		groups.setAll(loaded.getGroupModel().getGroups());
	}

	/** The columns of a data file as its import settings read it; none for covariance data. */
	public static List<Series> readSeries(File dataFile, DataFileSettings data) throws DataFileException {
		if (data.isCovarianceData()) {
			return List.of();
		}
		String text = DataFileParser.readText(dataFile);
		if (text == null) {
			throw new DataFileException("cannot read " + dataFile.getName());
		}
		return new DataFileParser(data.getSeparator(), data.getEscapeSign(), data.getLocale(), data.getMissingValue())
				.parse(text, false).getSeries();
	}

	public BooleanExpression dataFileLoadedProperty() {
		return settings.isNotNull();
	}

	public ReadOnlyObjectProperty<DataFileSettings> settingsProperty() {
		return settings;
	}

	public DataFileSettings getSettings() {
		return settings.get();
	}

	public File getFile() {
		return file;
	}

	public List<Series> getSeries() {
		return series;
	}

	public ObservableList<GroupDefinition> getGroups() {
		return groups;
	}

	public void clearGroups() {
		groups.clear();
		save();
	}

	/** Adds the group with its number of cases. */
	public void addGroup(GroupDefinition group) {
		if (group.getId() == null) {
			group.setId(UUID.randomUUID());
		}
		group.setHits((int) GroupIndexer.matchingIndices(series, group).count());
		groups.add(group);
		save();
	}

	/** Sets the indicator's scale type and saves it with the data file's settings. */
	public void setScaleType(IndicatorDetails indicator, ScaleType type) {
		if (indicator.getScaleInformation() == null) {
			indicator.setScaleInformation(new ScaleInformation());
		}
		indicator.getScaleInformation().setType(type);
		save();
	}

	/** The columns that can define groups: whole numbers only, with 2 to {@value #MAX_GROUP_VALUES} different values. */
	public List<String> getGroupColumns() {
		return series.stream().filter(s -> {
			long distinct = s.getCells().stream().filter(DataCell::isSet).map(DataCell::getText).distinct().count();
			return s.getCells().stream().allMatch(cell -> !cell.isSet() || (cell.isValid() && cell.getValue() == Math.rint(cell.getValue())))
					&& distinct >= 2
					&& distinct <= MAX_GROUP_VALUES;
		}).map(Series::getName).toList();
	}

	/**
	 * One group for each combination of the columns' values that at least minCases cases share,
	 * named like "sex=1, age=2"; not added.
	 */
	public List<GroupDefinition> generateGroups(List<String> columns, int minCases) {
		Map<List<Double>, Integer> counts = new LinkedHashMap<>();
		List<Series> chosen = columns.stream()
				.map(name -> series.stream().filter(s -> s.getName().equals(name)).findFirst().orElseThrow()).toList();
		int rows = series.isEmpty() ? 0 : series.get(0).getCells().size();
		for (int row = 0; row < rows; row++) {
			final int r = row;
			List<Double> key = chosen.stream().map(s -> s.getCells().get(r).getValue()).toList();
			if (key.stream().allMatch(Objects::nonNull)) {
				counts.merge(key, 1, Integer::sum);
			}
		}
		List<GroupDefinition> result = new ArrayList<>();
		counts.entrySet().stream().filter(entry -> entry.getValue() >= minCases)
				.sorted(Map.Entry.comparingByKey(DataFileEditorModel::compareKeys)).forEach(entry -> {
					GroupDefinition group = new GroupDefinition();
					List<String> parts = new ArrayList<>();
					for (int i = 0; i < columns.size(); i++) {
						Term term = new Term();
						term.setName(columns.get(i));
						term.setOperator(Operator.EQUALS);
						term.setLeftTerm(format(entry.getKey().get(i)));
						group.addTerm(term);
						parts.add(columns.get(i) + "=" + term.getLeftTerm());
					}
					group.setName(String.join(", ", parts));
					result.add(group);
				});
		return result;
	}

	private static int compareKeys(List<Double> a, List<Double> b) {
		for (int i = 0; i < a.size(); i++) {
			int c = Double.compare(a.get(i), b.get(i));
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	static String format(double value) {
		return value == Math.rint(value) && Math.abs(value) < 1e15 ? String.valueOf((long) value) : String.valueOf(value);
	}

	private void save() {
		if (settings.get() != null) {
			settings.get().getGroupModel().setGroups(new ArrayList<>(groups));
			DataFileSettingsStore.save(file, settings.get());
		}
	}
}
