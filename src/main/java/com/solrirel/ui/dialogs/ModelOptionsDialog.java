package com.solrirel.ui.dialogs;

import com.solrirel.api.enums.IndicatorAlignment;
import com.solrirel.api.enums.IndicatorSortOrder;
import com.solrirel.api.enums.MeasurementModelType;
import com.solrirel.api.enums.MeasurementModelWeightingMode;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.enums.ScaleType;
import com.solrirel.common.NumberFormatter;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.model.actions.CompositeCondition;
import com.solrirel.model.actions.ConditionFactory;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.NodeCharacteristic;
import com.solrirel.model.graphic.ReliabilityInfo;
import com.solrirel.ui.components.controls.ControlFactory;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import lombok.Builder;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * Edit dialog of a model node: its name (the caption the model draws and its file keeps), the
 * indicator it reads from the data file, its measurement model, PLS weighting mode and reliability,
 * scale (shown only), the layout of its indicators and its look. Which sections show follows the
 * node's type and the {@link Config}. APPLY returns one undoable change of everything that differs
 * from the node.
 */
public class ModelOptionsDialog extends AbstractDialog<EditDialog> {

	/**
	 * The PLS constructs, whose weighting mode and reliability (for consistent PLS) can be set.
	 */
	private static final Set<ModelType> WEIGHTED_TYPES = EnumSet.of(ModelType.LATENT_VARIABLE,
			ModelType.QUADRATIC_EFFECT, ModelType.PROCESS_MODEL_LATENT_VARIABLE, ModelType.PROCESS_MODEL_QUADRATIC_EFFECT);

	protected final Node node;
	protected final boolean readOnly;
	private final boolean expanded;
	private final Config config;

	private final StringProperty name = new SimpleStringProperty();
	private final StringProperty indicatorName = new SimpleStringProperty();
	private final ObjectProperty<MeasurementModelType> measurementModel = new SimpleObjectProperty<>();
	private final ObjectProperty<MeasurementModelWeightingMode> weightingMode = new SimpleObjectProperty<>();
	private final StringProperty reliability = new SimpleStringProperty();
	private String shownReliability;
	private final ObjectProperty<IndicatorAlignment> alignment = new SimpleObjectProperty<>();
	private final ObjectProperty<IndicatorSortOrder> sortOrder = new SimpleObjectProperty<>();
	private final IntegerProperty margin = new SimpleIntegerProperty();
	private final ObjectProperty<ModelType.NodeShape> shape = new SimpleObjectProperty<>();
	private final StringProperty backgroundColor = new SimpleStringProperty();
	private final StringProperty borderColor = new SimpleStringProperty();
	private final StringProperty textColor = new SimpleStringProperty();
	private final IntegerProperty borderWidth = new SimpleIntegerProperty();
	private final IntegerProperty fontSize = new SimpleIntegerProperty();
	private final BooleanProperty bold = new SimpleBooleanProperty();
	private final BooleanProperty italic = new SimpleBooleanProperty();

	/**
	 * The sections follow the node's type: the name is editable, and a node that carries
	 * indicators gets the indicator layout.
	 */
	public ModelOptionsDialog(Node node, boolean readOnly, boolean expanded) {
		this(node, readOnly, expanded, Config.builder()
				.editableName(true)
				.showIndicatorSettings(node.getModelType().hasCharacteristic(NodeCharacteristic.MAY_HAVE_MOVABLE_CHILDREN))
				.build());
	}

	/**
	 * @param readOnly <code>true</code> shows the values without letting them change (APPLY stays
	 *                 disabled)
	 * @param expanded <code>true</code> opens the appearance section from the start
	 */
	public ModelOptionsDialog(Node node, boolean readOnly, boolean expanded, Config config) {
		super(Messages.ConfigurationDialog_configuration, DialogButton.CANCEL, DialogButton.APPLY);
		this.node = node;
		this.readOnly = readOnly;
		this.expanded = expanded;
		this.config = config;

		// The name is the caption: the model draws it, its file keeps it, and F2 renames it.
		name.set(node.getCaption());
		indicatorName.set(node.getIndicatorName());
		measurementModel.set(node.getMeasurementModelType());
		ReliabilityInfo info = node.getSettings();
		if (info != null) {
			weightingMode.set(info.getMeasurementModelWeightingMode());
			reliability.set(info.getReliability() != null ? NumberFormatter.formatFixed(info.getReliability()) : "");
		}
		shownReliability = reliability.get();
		alignment.set(node.getIndicatorAlignment());
		sortOrder.set(node.getIndicatorSortOrder());
		margin.set(node.getMargin() != null ? node.getMargin() : 0);
		shape.set(node.getShape());
		backgroundColor.set(node.getBackgroundColor());
		borderColor.set(node.getBorderColor());
		textColor.set(node.getInnerTextColor());
		borderWidth.set(node.getBorderWidth());
		fontSize.set(node.getFontSize());
		bold.set(node.getFontBold());
		italic.set(node.getFontItalic());
	}

	@Override
	protected final void buildContent(VBox box) {
		box.setMinWidth(450);

		// Error terms have no name in the model, only their built caption.
		String shownName = StringUtils.isBlank(node.getName()) ? node.getCaption() : node.getName();
		Label header = ControlFactory.markReadable(new Label(node.getModelType().getDescription().translation()
				+ (StringUtils.isBlank(shownName) ? "" : ": " + shownName)));
		header.getStyleClass().add("accent");
		header.setStyle("-fx-font-size: 1.25em");
		box.getChildren().add(header);

		GridPane grid = grid();
		AtomicInteger row = new AtomicInteger();
		ModelType type = node.getModelType();

		// Error terms have no name of their own, so their row is left out.
		if (config.isEditableName() || !StringUtils.isBlank(node.getName())) {
			TextField nameField = textField("name", name);
			nameField.setDisable(!config.isEditableName());
			addRow(grid, row, Messages.common_name, nameField);
		}
		if (type.hasCharacteristic(NodeCharacteristic.CALCULATION_MODEL_MV) && type != ModelType.REGRESSION_INTERCEPT) {
			addRow(grid, row, Messages.ConfigurationDialog_name_in_datafile, textField("indicator", indicatorName));
		}
		if (config.getModelType() != null) {
			// The indicators are the node's neighbours of the configured type, listed by name.
			Label indicators = new Label(node.getNeighborsOfTypes(true, config.getModelType()).stream()
					.map(Node::getName).filter(Objects::nonNull).sorted().collect(Collectors.joining(", ")));
			indicators.setWrapText(true);
			addRow(grid, row, Messages.PathModelEditor_indicators, ControlFactory.markReadable(indicators));
		}
		if (type.hasCharacteristic(NodeCharacteristic.MAY_SWITCH_MEASUREMENT_MODE)) {
			addRow(grid, row, Messages.PathmodelEditor_measurement_model, ControlFactory.boundComboBox(
					MeasurementModelType.values(), measurementModel, MeasurementModelType::getDescription));
		}
		if (WEIGHTED_TYPES.contains(type)) {
			addRow(grid, row, Messages.PathmodelEditor_weighting_mode, ControlFactory.boundComboBox(
					MeasurementModelWeightingMode.values(), weightingMode, MeasurementModelWeightingMode::getDescription));
			addRow(grid, row, Messages.PathmodelEditor_reliability, textField("reliability", reliability));
		}
		if (config.isShowScaleSettings()) {
			// the scale of its indicators in the model's data file (ConditionUtils.scaleTypeUpdate), set in the data view
			ScaleType scale = node.getScaleType();
			addRow(grid, row, Messages.ImportDataFileDialog_scale,
					ControlFactory.markReadable(new Label(scale != null ? scale.getDescription() : "")));
		}
		if (config.isShowIndicatorSettings()) {
			addRow(grid, row, Messages.ConfigurationDialog_indicator_alignment, ControlFactory.boundComboBox(
					IndicatorAlignment.values(), alignment, IndicatorAlignment::getDescription));
			addRow(grid, row, Messages.ConfigurationDialog_indicator_sort_order, ControlFactory.boundComboBox(
					IndicatorSortOrder.values(), sortOrder, IndicatorSortOrder::getDescription));
			addRow(grid, row, Messages.ConfigurationDialog_margin, ControlFactory.integerSpinner(0, 500, 5, margin));
		}
		addSettings(grid, row);
		box.getChildren().add(grid);

		GridPane look = grid();
		AtomicInteger lookRow = new AtomicInteger();
		addRow(look, lookRow, Messages.PathModelEditor_shape, ControlFactory.boundComboBox(
				ModelType.NodeShape.values(), shape, (ModelType.NodeShape s) -> s.getTranslationKey().translation()));
		addRow(look, lookRow, Messages.PathModelEditorToolbar_assign_to_background, ControlFactory.colorPicker(backgroundColor));
		addRow(look, lookRow, Messages.PathModelEditorToolbar_assign_to_border, ControlFactory.colorPicker(borderColor));
		addRow(look, lookRow, Messages.charts_line_width, ControlFactory.integerSpinner(0, 20, 1, borderWidth));
		addRow(look, lookRow, Messages.PathModelEditorToolbar_assign_to_inner_text, ControlFactory.colorPicker(textColor));
		addRow(look, lookRow, Messages.charts_size, ControlFactory.integerSpinner(0, 96, 1, fontSize));
		look.add(ControlFactory.checkBox(bold, Messages.PathModelEditorToolbar_bold), 0, lookRow.get());
		look.add(ControlFactory.checkBox(italic, Messages.PathModelEditorToolbar_italic), 1, lookRow.getAndIncrement());
		TitledPane lookPane = new TitledPane(Messages.PathModelEditor_coloring.translation(), look);
		lookPane.setExpanded(expanded);
		// without the animation the section has its full size when the window is refitted
		lookPane.setAnimated(false);
		lookPane.expandedProperty().addListener((o, before, now) -> Platform.runLater(this::resizeToPreferred));
		box.getChildren().add(lookPane);

		grid.setDisable(readOnly);
		look.setDisable(readOnly);

		revalidateOn(name, reliability);
		updateValidation();
	}

	/**
	 * Adds the rows of a subclass below the node's settings.
	 */
	protected void addSettings(GridPane grid, AtomicInteger row) {
	}

	/**
	 * Adds the changes of a subclass's rows to the edit.
	 */
	protected void addChanges(CompositeCondition changes) {
	}

	/**
	 * The error of a subclass's rows, or null.
	 */
	protected ITranslationKey validate() {
		return null;
	}

	/**
	 * Runs the validation again whenever one of the values changes.
	 */
	protected void revalidateOn(Observable... values) {
		for (Observable value : values) {
			value.addListener(o -> updateValidation());
		}
	}

	private void updateValidation() {
		ITranslationKey error = null;
		if (config.isEditableName() && StringUtils.isBlank(name.get())) {
			error = Messages.ConfigurationDialog_captions_must_not_be_empty;
		} else if (!StringUtils.isBlank(reliability.get()) && parseReliability() == null) {
			error = Messages.common_not_a_valid_number;
		} else {
			error = validate();
		}
		errorMessageProperty().set(error);
	}

	/**
	 * A reliability lies between 0 and 1; anything else gives null.
	 */
	private Double parseReliability() {
		Double value = NumberFormatter.parseOrDefault(StringUtils.trim(reliability.get()), null);
		return value != null && value >= 0 && value <= 1 ? value : null;
	}

	@Override
	protected ObservableValue<Boolean> disabledWhen(DialogButton button) {
		if (button == DialogButton.APPLY) {
			return readOnly ? new SimpleBooleanProperty(true) : errorMessageProperty().isNotNull();
		}
		return null;
	}

	@Override
	protected EditDialog resultFor(DialogButton button) {
		if (button != DialogButton.APPLY) {
			return null;
		}
		CompositeCondition changes = new CompositeCondition(true);
		if (config.isEditableName()) {
			// renames the node as F2 does: its caption, and its name with it
			change(changes, StringUtils.trim(name.get()), Node::getCaption, Node::setCaption);
			change(changes, StringUtils.trim(name.get()), Node::getName, Node::setName);
		}
		change(changes, StringUtils.trimToNull(indicatorName.get()), Node::getIndicatorName, Node::setIndicatorName);
		change(changes, measurementModel.get(), Node::getMeasurementModelType, Node::setMeasurementModelType);
		ReliabilityInfo old = node.getSettings();
		ReliabilityInfo info = new ReliabilityInfo();
		// An untouched field keeps the exact value, which the text shows rounded.
		info.setReliability(Objects.equals(shownReliability, reliability.get()) && old != null
				? old.getReliability() : parseReliability());
		info.setMeasurementModelWeightingMode(weightingMode.get());
		change(changes, info, Node::getSettings, Node::setSettings);
		change(changes, alignment.get(), Node::getIndicatorAlignment, Node::setIndicatorAlignment);
		change(changes, sortOrder.get(), Node::getIndicatorSortOrder, Node::setIndicatorSortOrder);
		if (node.getMargin() != null || margin.get() != 0) {
			change(changes, margin.get(), Node::getMargin, Node::setMargin);
		}
		change(changes, shape.get(), Node::getShape, Node::setShape);
		change(changes, backgroundColor.get(), Node::getBackgroundColor, Node::setBackgroundColor);
		change(changes, borderColor.get(), Node::getBorderColor, Node::setBorderColor);
		change(changes, borderWidth.get(), Node::getBorderWidth, Node::setBorderWidth);
		change(changes, textColor.get(), Node::getInnerTextColor, Node::setInnerTextColor);
		change(changes, fontSize.get(), Node::getFontSize, Node::setFontSize);
		change(changes, bold.get(), Node::getFontBold, Node::setFontBold);
		change(changes, italic.get(), Node::getFontItalic, Node::setFontItalic);
		addChanges(changes);
		return new EditDialog(changes);
	}

	/**
	 * Adds a change of one node property when the edited value differs from the node's.
	 */
	protected <V> void change(CompositeCondition changes, V value, Function<Node, V> getter, BiConsumer<Node, V> setter) {
		if (!Objects.equals(getter.apply(node), value)) {
			changes.add(new ConditionFactory<>(node, value, getter, setter));
		}
	}

	protected static TextField textField(String id, StringProperty value) {
		TextField field = new TextField();
		field.setId(id);
		field.textProperty().bindBidirectional(value);
		return field;
	}

	protected static void addRow(GridPane grid, AtomicInteger row, ITranslationKey label, javafx.scene.Node control) {
		grid.add(ControlFactory.plainLabel(label), 0, row.get());
		grid.add(control, 1, row.getAndIncrement());
	}

	private static GridPane grid() {
		GridPane grid = new GridPane();
		grid.setPadding(new Insets(5));
		grid.setHgap(5);
		grid.setVgap(5);
		ColumnConstraints labels = new ColumnConstraints(100.0, 170.0, Double.MAX_VALUE);
		ColumnConstraints controls = new ColumnConstraints(100.0, 230.0, Double.MAX_VALUE);
		controls.setHgrow(Priority.ALWAYS);
		grid.getColumnConstraints().addAll(labels, controls);
		return grid;
	}

	/**
	 * Which optional sections the dialog shows. The builder's defaults show none of them.
	 */
	@Builder
	@Getter
	public static class Config {

		/** Whether the node's name in the model may be changed. */
		private boolean editableName;

		/** The type of the node's indicators, listed by name; null lists none. */
		private ModelType modelType;

		/** Alignment, sort order and margin of the node's indicators. */
		private boolean showIndicatorSettings;

		/** The scale type of the node. */
		private boolean showScaleSettings;

	}
}
