package com.solrirel.ui.dialogs.datafile;

import com.solrirel.activation.AppContext;
import com.solrirel.activation.Project;
import com.solrirel.activation.report.DataFileException;
import com.solrirel.api.enums.EscapeSign;
import com.solrirel.api.enums.NumberLocale;
import com.solrirel.api.enums.SeparatorSign;
import com.solrirel.api.settings.DataFileSettings;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.ui.components.controls.ControlFactory;
import com.solrirel.ui.datafileeditor.DataFileEditor;
import com.solrirel.ui.dataimport.DataFileParser;
import com.solrirel.ui.dataimport.DataFileSettingsStore;
import com.solrirel.ui.dialogs.AbstractDialog;
import com.solrirel.ui.dialogs2.Dialogs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/**
 * Imports a text data file into a project: the user sets the separator, the quote sign, the number
 * format, the missing-value marker and whether the file holds a covariance matrix; the file is read
 * again on each change, and a file that cannot be read shows why and cannot be imported. On Import
 * the file is copied into the project and its settings are stored beside it. Without a project the
 * dialog asks for one (as the new-model dialog does): a data file is never written outside the
 * workspace's projects.
 */
public class DataFileImportDialog extends AbstractDialog<DataFileSettings> {

	private static final int PREVIEW_LINES = 12;

	private final ObjectProperty<Project> project = new SimpleObjectProperty<>();
	private final boolean askForProject;
	private final File file;
	private final boolean openAfterImport;
	private final DataFileSettings previous;
	private final String text;
	private final ObjectProperty<SeparatorSign> separator = new SimpleObjectProperty<>();
	private final ObjectProperty<EscapeSign> escapeSign = new SimpleObjectProperty<>(EscapeSign.DOUBLE_QUOTE);
	private final ObjectProperty<NumberLocale> locale = new SimpleObjectProperty<>(NumberLocale.EN);
	private final StringProperty missingValue = new SimpleStringProperty("");
	private final BooleanProperty covarianceData = new SimpleBooleanProperty();
	private final ObjectProperty<DataFileParser.Content> content = new SimpleObjectProperty<>();

	/**
	 * @param project
	 *            the project the file goes to; null: the project that holds the file, else the one
	 *            the user chooses
	 * @param previous
	 *            the settings of an earlier import to start from, or null to guess them
	 * @param openAfterImport
	 *            whether the data-file view shows the file after the import
	 */
	public static DataFileImportDialog create(Project project, File file, DataFileSettings previous, boolean openAfterImport) {
		return new DataFileImportDialog(project, file, previous, openAfterImport);
	}

	private DataFileImportDialog(Project project, File file, DataFileSettings previous, boolean openAfterImport) {
		super(Messages.ImportDataFileDialog_csv_import, DialogButton.CANCEL, DialogButton.IMPORT);
		this.project.set(project != null ? project : projectHolding(file));
		this.askForProject = this.project.get() == null;
		this.file = file;
		this.openAfterImport = openAfterImport;
		this.previous = previous;
		this.text = DataFileParser.readText(file);
		if (previous != null) {
			separator.set(previous.getSeparator());
			escapeSign.set(previous.getEscapeSign());
			locale.set(previous.getLocale());
			missingValue.set(previous.getMissingValue() != null ? previous.getMissingValue() : "");
			covarianceData.set(previous.isCovarianceData());
		} else if (text != null) {
			separator.set(DataFileParser.guessSeparator(text));
			// Semicolons usually separate numbers written with decimal commas.
			locale.set(separator.get() == SeparatorSign.SEMICOLON ? NumberLocale.DE : NumberLocale.EN);
			try {
				covarianceData.set(parser().check(text).isCovarianceData());
			} catch (DataFileException e) {
				// shown by the first reading below
			}
		}
		for (Observable setting : new Observable[] { separator, escapeSign, locale, missingValue, covarianceData }) {
			setting.addListener(changed -> reread());
		}
		reread();
	}

	/**
	 * Shows the dialog; on Import the file is copied into the project, its settings are stored and,
	 * if asked for, it opens in the data-file view. Empty when cancelled or unreadable.
	 */
	public Optional<DataFileSettings> show() {
		if (text == null) {
			Dialogs.showError(Messages.DataFileEditor_source_file_error_msg.withParameters(1));
			return Optional.empty();
		}
		return showDialog().map(settings -> {
			File target = store(settings);
			if (openAfterImport) {
				DataFileEditor.open(target);
			}
			return settings;
		});
	}

	/** The project of the workspace whose folder holds the file, or null. */
	private static Project projectHolding(File file) {
		File folder = file.getAbsoluteFile().getParentFile();
		return AppContext.getInstance().getProjects().stream()
				.filter(candidate -> candidate.getDirectory().getAbsoluteFile().equals(folder)).findFirst().orElse(null);
	}

	private DataFileParser parser() {
		return new DataFileParser(separator.get(), escapeSign.get(), locale.get(), missingValue.get());
	}

	private void reread() {
		try {
			content.set(parser().parse(text, covarianceData.get()));
			errorMessageProperty().set(null);
		} catch (DataFileException e) {
			content.set(null);
			errorMessageProperty().set(Messages.UNTRANSLATED(e.getMessage()));
		}
	}

	@Override
	protected void buildContent(VBox box) {
		if (askForProject) {
			box.getChildren().addAll(ControlFactory.plainLabel(Messages.NewModelFileNameDialog_project),
					ControlFactory.boundComboBox(project, AppContext.getInstance().getProjects()));
		}
		GridPane grid = ControlFactory.grid(2, false, 10, 8);
		addRow(grid, 0, Messages.ImportDataFileDialog_delimiter_character,
				ControlFactory.boundComboBox(SeparatorSign.values(), separator, sign -> sign.getTranslationKey().translation()));
		addRow(grid, 1, Messages.ImportDataFileDialog_escape_character,
				ControlFactory.boundComboBox(EscapeSign.values(), escapeSign, sign -> sign.getTranslationKey().translation()));
		addRow(grid, 2, Messages.ImportDataFileDialog_locale,
				ControlFactory.boundComboBox(NumberLocale.values(), locale, NumberLocale::getDescription));
		TextField marker = new TextField();
		marker.textProperty().bindBidirectional(missingValue);
		marker.setPromptText(Messages.ImportDataFileDialog_define_a_mv_marker_txt.translation());
		addRow(grid, 3, Messages.ImportDataFileDialog_missing, marker);
		CheckBox covariances = ControlFactory.wrappingCheckBox(Messages.DataFileEditor_special_covariance_matrix_format, covarianceData);
		TextArea preview = new TextArea(text == null ? "" : text.lines().limit(PREVIEW_LINES).collect(Collectors.joining("\n")));
		preview.setEditable(false);
		preview.setPrefRowCount(PREVIEW_LINES);
		preview.setStyle("-fx-font-family: monospace;");
		box.getChildren().addAll(grid, covariances, preview);
	}

	private static void addRow(GridPane grid, int row, ITranslationKey label, javafx.scene.Node control) {
		grid.add(ControlFactory.plainLabel(label), 0, row);
		grid.add(control, 1, row);
	}

	@Override
	protected ObservableValue<Boolean> disabledWhen(DialogButton type) {
		return type == DialogButton.IMPORT ? content.isNull().or(project.isNull()) : null;
	}

	@Override
	protected DataFileSettings resultFor(DialogButton type) {
		DataFileParser.Content read = content.get();
		if (type != DialogButton.IMPORT || read == null) {
			return null;
		}
		DataFileSettings settings = new DataFileSettings();
		settings.setSeparator(separator.get());
		settings.setEscapeSign(escapeSign.get());
		settings.setLocale(locale.get());
		settings.setMissingValue(missingValue.get());
		settings.setCovarianceData(covarianceData.get());
		settings.setIndicators(read.getIndicators());
		settings.setNumberOfIndicators(read.getIndicators().length);
		settings.setNumberOfCases(read.getNumberOfCases());
		settings.setNumberOfMissingValues(read.getNumberOfMissingValues());
		settings.setIndicatorCorrelations(read.getCorrelations());
		settings.setIndicatorCovariances(read.getCovariances());
		if (previous != null && previous.getGroupModel() != null) {
			// A new import of the same file keeps its data groups.
			settings.setGroupModel(previous.getGroupModel());
		}
		return settings;
	}

	/** Copies the file into the project (unless it is there) and stores the settings beside it. */
	private File store(DataFileSettings settings) {
		File target = new File(project.get().getDirectory(), file.getName());
		try {
			if (!target.getCanonicalFile().equals(file.getCanonicalFile())) {
				Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			DataFileSettingsStore.save(target, settings);
		} catch (IOException | RuntimeException e) {
			ErrorReporter.report(e);
		}
		return target;
	}
}
