package com.solrirel.ui.datafileeditor;

import com.solrirel.SolriRelApplication;
import com.solrirel.actions.ClearDataGroupsAction;
import com.solrirel.activation.report.DataCell;
import com.solrirel.activation.report.DataFileException;
import com.solrirel.api.enums.ScaleType;
import com.solrirel.api.matrix.PersistableMatrix;
import com.solrirel.api.settings.DataFileSettings;
import com.solrirel.api.settings.GroupDefinition;
import com.solrirel.api.settings.IndicatorDetails;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.data.series.Series;
import com.solrirel.ui.components.controls.ControlFactory;
import com.solrirel.ui.dataimport.DataFileSettingsStore;
import com.solrirel.ui.dialogs.datafile.DataFileImportDialog;
import com.solrirel.ui.dialogs2.Dialogs;

import java.io.File;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.StringConverter;

/**
 * The data-file view: one editor tab with a tab per {@link DataFileSection} (indicators with their
 * statistics, covariances, correlations, data groups, raw data) of the data file that
 * {@link DataFileEditorModel} holds. There is one such tab; opening another data file shows that
 * file in it.
 */
public final class DataFileEditor {

	/** The raw-data tab shows at most this many cases. */
	static final int RAW_ROWS = 1000;

	private static Tab tab;

	private DataFileEditor() {
	}

	/**
	 * Opens the data file in the data-file tab and selects it in the editors' tab pane (adding it on
	 * first use). Null, after telling the user, when the file cannot be read.
	 */
	public static Tab open(File dataFile, TabPane editors) {
		if (DataFileSettingsStore.load(dataFile) == null) {
			// Not imported yet (or its settings are lost): the import comes first.
			return DataFileImportDialog.create(null, dataFile, null, false).show().isPresent() ? open(dataFile, editors) : null;
		}
		try {
			DataFileEditorModel.getInstance().load(dataFile);
		} catch (DataFileException e) {
			Dialogs.showError(Messages.UNTRANSLATED(e.getMessage()));
			return null;
		}
		if (tab == null) {
			tab = new Tab();
			tab.setOnClosed(event -> tab = null);
		}
		tab.setText(dataFile.getName());
		tab.setContent(sections(DataFileEditorModel.getInstance()));
		TabPane pane = editors != null ? editors : tab.getTabPane() != null ? tab.getTabPane() : mainTabPane();
		if (pane != null) {
			if (!pane.getTabs().contains(tab)) {
				pane.getTabs().add(tab);
			}
			pane.getSelectionModel().select(tab);
		}
		return tab;
	}

	/** The main window's editor tabs, as EditorManager finds them; null without a main window. */
	private static TabPane mainTabPane() {
		Stage main = SolriRelApplication.getPrimaryStage();
		return main != null && main.getScene() != null ? (TabPane) main.getScene().lookup(".tab-pane") : null;
	}

	/** Opens the data file in the data-file tab, which shows in the tab pane it is in or in the main window's. */
	public static Tab open(File dataFile) {
		return open(dataFile, null);
	}

	static TabPane sections(DataFileEditorModel model) {
		DataFileSettings data = model.getSettings();
		TabPane sections = new TabPane();
		sections.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
		for (DataFileSection section : DataFileSection.values()) {
			Node content;
			switch (section) {
				case INDICATORS:
					content = indicators(data.getIndicators(), model);
					break;
				case COVARIANCES:
					content = matrix(data.getIndicatorCovariances());
					break;
				case CORRELATIONS:
					content = matrix(data.getIndicatorCorrelations());
					break;
				case GROUPS:
					content = new DataGroupsPane(model);
					break;
				default:
					content = raw(model.getSeries(), data.getNumberOfCases());
					break;
			}
			Tab tab = new Tab(section.getLabel().translation(), content);
			tab.setUserData(section);
			tab.setDisable(content == null);
			sections.getTabs().add(tab);
		}
		return sections;
	}

	/** The indicators with their statistics; the scale type is chosen in the Type column and saved with the data file. */
	private static TableView<IndicatorDetails> indicators(IndicatorDetails[] indicators, DataFileEditorModel model) {
		TableView<IndicatorDetails> table = new TableView<>(FXCollections.observableArrayList(indicators));
		table.getColumns().add(column(Messages.DataFileEditor_nr, details -> String.valueOf(details.getIndex() + 1)));
		table.getColumns().add(column(Messages.ImportDataFileDialog_name, IndicatorDetails::getName));
		table.getColumns().add(column(Messages.DataFileEditor_missing, details -> String.valueOf(details.getNumberOfMissingValues())));
		table.getColumns().add(column(Messages.DataFileEditor_mean, details -> format(details.getMean())));
		table.getColumns().add(column(Messages.DataFileEditor_median, details -> format(details.getMedian())));
		table.getColumns().add(column(Messages.DataFileEditor_observed_min, details -> format(details.getLowestValue())));
		table.getColumns().add(column(Messages.DataFileEditor_observed_max, details -> format(details.getHighestValue())));
		table.getColumns().add(column(Messages.DataFileEditor_standard_deviation, details -> format(details.getStandardDeviation())));
		table.getColumns().add(column(Messages.DataFileEditor_excess_kurtosis, details -> format(details.getKurtosis())));
		table.getColumns().add(column(Messages.DataFileEditor_skewness, details -> format(details.getSkewNess())));
		table.getColumns().add(column(Messages.DataFileEditor_cramer_van_mises_p_value, details -> format(details.getCramerVanMises())));
		TableColumn<IndicatorDetails, ScaleType> type = new TableColumn<>(Messages.DataFileEditor_type.translation());
		type.setCellValueFactory(cell -> new SimpleObjectProperty<>(cell.getValue().getScaleInformation() != null
				? cell.getValue().getScaleInformation().getType() : null));
		type.setCellFactory(ComboBoxTableCell.forTableColumn(new StringConverter<>() {
			@Override
			public String toString(ScaleType scale) {
				return scale != null ? scale.getDescription() : "";
			}

			@Override
			public ScaleType fromString(String text) {
				return null;
			}
		}, ScaleType.forIndicatorScale()));
		type.setOnEditCommit(edit -> model.setScaleType(edit.getRowValue(), edit.getNewValue()));
		type.setSortable(false);
		table.getColumns().add(type);
		table.setEditable(true);
		return table;
	}

	private static TableView<Integer> matrix(PersistableMatrix matrix) {
		if (matrix == null) {
			return null;
		}
		TableView<Integer> table = new TableView<>(FXCollections.observableArrayList(IntStream.range(0, matrix.rows()).boxed().toList()));
		table.getColumns().add(column(Messages.UNTRANSLATED(""), row -> matrix.getRowHeaders()[row]));
		for (int c = 0; c < matrix.columns(); c++) {
			final int column = c;
			table.getColumns().add(column(Messages.UNTRANSLATED(matrix.getColumnHeaders()[c]), row -> format(matrix.get(row, column))));
		}
		return table;
	}

	private static Node raw(List<Series> series, int cases) {
		if (series.isEmpty()) {
			return null;
		}
		int shown = Math.min(cases, RAW_ROWS);
		TableView<Integer> table = new TableView<>(FXCollections.observableArrayList(IntStream.range(0, shown).boxed().toList()));
		table.getColumns().add(column(Messages.common_case_index, row -> String.valueOf(row + 1)));
		for (Series column : series) {
			table.getColumns().add(column(Messages.UNTRANSLATED(column.getName()), row -> {
				DataCell cell = column.getCells().get(row);
				return cell.isSet() ? cell.getText() : "";
			}));
		}
		VBox.setVgrow(table, Priority.ALWAYS);
		return new VBox(6, new Label(Messages.DataFileEditor_raw_data_first_n_of.withParameters(shown, cases).translation()), table);
	}

	static <T> TableColumn<T, String> column(ITranslationKey title, Function<T, String> value) {
		TableColumn<T, String> column = new TableColumn<>(title.translation());
		column.setCellValueFactory(cell -> new SimpleStringProperty(value.apply(cell.getValue())));
		column.setSortable(false);
		return column;
	}

	static String format(Double value) {
		return value == null || value.isNaN() ? "" : String.format("%.3f", value);
	}

	/** The groups of the data file, with their terms and cases, and the buttons that add, generate and clear them. */
	static final class DataGroupsPane extends VBox {

		DataGroupsPane(DataFileEditorModel model) {
			super(8);
			TableView<GroupDefinition> table = new TableView<>(model.getGroups());
			table.getColumns().add(column(Messages.DataGroupDialog_group_name, GroupDefinition::getName));
			table.getColumns().add(column(Messages.DataGroupDialog_link_multiple_terms, group -> group.getTerms().stream()
					.map(DataGroupDialog::describe).collect(Collectors.joining(" " + group.getLogic().toString() + " "))));
			table.getColumns().add(column(Messages.common_cases, group -> group.getHits() != null ? String.valueOf(group.getHits()) : ""));
			VBox.setVgrow(table, Priority.ALWAYS);
			Label count = new Label();
			count.textProperty().bind(Bindings.createStringBinding(
					() -> Messages.DataFileEditor_n_datagroups_defined.withParameters(model.getGroups().size()).translation(), model.getGroups()));
			Button add = ControlFactory.button(Messages.MainToolbar_add_data_group,
					event -> new DataGroupDialog(model.getSeries()).showDialog().ifPresent(model::addGroup));
			Button generate = ControlFactory.button(Messages.MainToolbar_generate_data_groups,
					event -> new DataGroupGenerationDialog(model).showDialog().ifPresent(groups -> groups.forEach(model::addGroup)));
			// Covariance data has no cases to group.
			add.setDisable(model.getSeries().isEmpty());
			generate.setDisable(model.getSeries().isEmpty());
			HBox buttons = new HBox(8, add, generate, new ClearDataGroupsAction().toButton(), count);
			getChildren().addAll(buttons, table);
		}
	}
}
