/*
 * Builds JavaFX controls that are already wired to properties, callbacks and translated text,
 * through static methods that each return a ready control or layout box. Many builders create the
 * control, copy or bind the caller's starting value, then add listeners that push user edits back
 * into the caller's property or consumer. Where a control is bound bidirectionally, the bound
 * property is also stored in the control's properties map under the ControlFactory.class key, so
 * the control holds a strong reference to it. Labels go through one private builder that handles
 * fixed or bound text, conditional visibility and style classes. Two nested helpers support the
 * combo boxes and spinners: FunctionListCell renders items through a formatting function, and
 * CyclicListValueFactory steps through a list and wraps at both ends. The number fields check
 * their text on each change and flag errors with the danger pseudo-class and a tooltip.
 */
package com.solrirel.ui.components.controls;

import atlantafx.base.theme.Styles;

import com.solrirel.GroupSelector;
import com.solrirel.SolriRelApplication;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.ui.components.activation.BoundComboBox;
import com.solrirel.ui.components.activation.BoundedNumberFormatter;
import com.solrirel.ui.components.activation.DoubleSpinner;
import com.solrirel.ui.components.activation.LabeledSpinner;
import com.solrirel.ui.components.activation.StringPropertyWidget;
import com.solrirel.ui.components.icon.SmartIcon;
import com.solrirel.ui.dialogs2.ColorUtils;
import com.solrirel.ui.dialogs2.StyleClass;
import com.solrirel.ui.license4.ColorParser;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.binding.StringExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableDoubleValue;
import javafx.beans.value.ObservableStringValue;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.util.StringConverter;

import org.apache.commons.lang3.StringUtils;

/**
 * Default things: Button, Checkbox, Radio Group, Boxes, etc.
 * 
 */
public class ControlFactory {

	
	/**
	 * Returns a hyperlink that shows the current choice and, when clicked, pops up a menu of radio
	 * items with one item per value; picking an item writes that value into selection. When
	 * specialLabel is non-null, the link text is always that label and does not follow the
	 * selection.
	 */
	@SuppressWarnings("unchecked")
	public static <T8 extends Object> Hyperlink choiceLink(final T8[] values, final ObjectProperty<T8> selection, 
			Function<T8,ITranslationKey> translationConverter, ITranslationKey specialLabel) {
		Hyperlink link = new Hyperlink();
		// The binding depends on selection, so the text is recomputed whenever the property
		// changes and the link stays in step with other writers of the property.
		link.textProperty().bind(Bindings.createStringBinding(() -> {
			if (specialLabel!=null)
				return specialLabel.translation();
			T8 g= selection.get();
			ITranslationKey k = translationConverter.apply(g);
			return k.translation();
		}, selection));
		link.setOnAction(e -> {
			// The menu and its toggle group are rebuilt on every click, so the checked item
			// reflects the selection at click time rather than at creation time.
			ContextMenu menu = new ContextMenu();
			ToggleGroup radios = new ToggleGroup();
			for (T8 v: values) {
				ITranslationKey k = translationConverter.apply(v);
				RadioMenuItem item = new RadioMenuItem(k.translation());
				item.setToggleGroup(radios);
				// Uses identity (==), not equals, to decide which item starts checked, so only the
				// very instance held in selection is marked.
				item.setSelected(selection.get()==v);
				item.setOnAction(a -> {
					selection.set(v);
				});
				menu.getItems().add(item);
			}
			// Anchors the menu under the link with no offset.
			menu.show(link, Side.BOTTOM, 0,0);
		});
		return link;
	}

	
	
	/**
	 * Builds a footer row with 3 pixels of spacing that holds a bold label and a link opened
	 * through urlLink, centred vertically and aligned to the left.
	 */
	public static HBox createFooter() {
		HBox footer = new HBox(3, new Node[] { // 
				label("© Vendor", StyleClass.BOLD), //
				urlLink(Messages.UNTRANSLATED("v. 4.1.2.1"), //$NON-NLS-1$
						"https://www.vendor.example/release_notes") //$NON-NLS-1$
		});
		footer.setAlignment(Pos.CENTER_LEFT);
		return footer;
	}
	
	
	/**
	 * Keeps exactly one of two CSS classes on the node that matches the boolean: for example, a
	 * change from false to true removes ifFalse and adds ifTrue. The value is unboxed, so it must
	 * never be null.
	 */
	public static void bindStyleClass(Node node, StyleClass ifTrue, StyleClass ifFalse, ObservableValue<Boolean> a) {
		a.addListener((ChangeListener<Boolean>) (b, c, d) -> {
			// Removes the class that matched the old value before adding the class for the new
			// one, so the two classes never pile up across changes.
			node.getStyleClass().remove(c ? ifTrue.cssClass() : ifFalse.cssClass());
			node.getStyleClass().add(d ? ifTrue.cssClass() : ifFalse.cssClass());
		});
		// Adds the class for the starting value, because the listener only reacts to later
		// changes.
		node.getStyleClass().add(a.getValue() ? ifTrue.cssClass() : ifFalse.cssClass());
	}

	/**
	 * Leaves the button without text when key is null and sets no action handler; the caller wires
	 * one up.
	 */
	public static Button createButton(ITranslationKey key) {
		final Button button = new Button();
		if (key != null)
			button.setText(key.translation());
		return button;
	}

	/**
	 * Shows only the icon node, with 5 pixels of padding on every side, and runs onAction when
	 * clicked.
	 */
	public static Button paddedIconButton(SmartIcon gicon, EventHandler<ActionEvent> onAction) {
		Button button = new Button();
		button.setPadding(new Insets(5));
		button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
		button.setGraphic(gicon.toSizedNode());
		button.setOnAction(onAction);
		return button;
	}

	/**
	 * A plain text button: delegates to styledButton with no extra style class.
	 */
	public static Button button(ITranslationKey name, EventHandler<ActionEvent> onAction) {
		return styledButton(name, null, onAction);
	}

	/**
	 * Like paddedIconButton, but keeps the button's default padding.
	 */
	public static Button iconOnlyButton(SmartIcon icon, EventHandler<ActionEvent> onAction) {
		Button button = new Button();
		button.setGraphic(icon.toSizedNode());
		button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
		button.setOnAction(onAction);
		return button;
	}

	/**
	 * Text and style class are each optional; the classes string is added as a single style-class
	 * entry.
	 */
	public static Button styledButton(ITranslationKey key, String classes, EventHandler<ActionEvent> onAction) {
		Button button = new Button();
		if (key != null) 
			button.setText(key.translation());
		if (classes != null)
			button.getStyleClass().add(classes);
		button.setOnAction(onAction);
		return button;
	}

	/**
	 * Two-way binds the box to the property, so the box starts with the property's value and both
	 * stay in step afterwards.
	 */
	public static CheckBox checkBox(BooleanProperty property) {
		CheckBox box = new CheckBox();
		box.selectedProperty().bindBidirectional(property);
		box.getProperties().put(ControlFactory.class, property); // a bidirectional binding alone lets the property be collected
		// 5 pixels between the tick mark and any text.
		box.setGraphicTextGap(5);
		box.setAlignment(Pos.CENTER_LEFT);
		return box;
	}

	/**
	 * Same wiring as the untitled checkBox, with the translated name as the box text.
	 */
	public static CheckBox checkBox(BooleanProperty property, ITranslationKey name) {
		CheckBox box = new CheckBox(name.translation());
		box.selectedProperty().bindBidirectional(property);
		box.getProperties().put(ControlFactory.class, property); // a bidirectional binding alone lets the property be collected
		box.setGraphicTextGap(5);
		box.setAlignment(Pos.CENTER_LEFT);
		return box;
	}

	/**
	 * One-way variant: the box starts at selected, and each later toggle is passed to the
	 * consumer. The consumer is not called for the starting value, because the listener is added
	 * after setSelected. selected is unboxed, so it must be non-null.
	 */
	public static CheckBox checkBox(ITranslationKey name, Boolean selected, Consumer<Boolean> selection) {
		CheckBox box = new CheckBox(name.translation());
		box.setSelected(selected);
		box.setGraphicTextGap(5);
		box.setAlignment(Pos.CENTER_LEFT);
		box.selectedProperty().addListener((ChangeListener<Boolean>) (a,b,c) -> {
			selection.accept(c);
		});
		return box;
	}

	/**
	 * Builds a checkbox whose text wraps over several lines and that is bound both ways to prop.
	 */
	public static CheckBox wrappingCheckBox(ITranslationKey key, BooleanProperty prop) {
		CheckBox box = new CheckBox(key.translation());
		// Copies prop into the box first, because prop.bindBidirectional(box...) makes prop take
		// the box's value; without this copy prop would be reset to the box's default false.
		box.setSelected(prop.get());
		prop.bindBidirectional(box.selectedProperty());
		box.getProperties().put(ControlFactory.class, prop);
		box.setGraphicTextGap(5);
		box.setAlignment(Pos.CENTER_LEFT);
		box.setWrapText(true);	
		// The final alignment is TOP_LEFT, which replaces the CENTER_LEFT set above, so the tick
		// mark lines up with the first line of wrapped text.
		box.setAlignment(Pos.TOP_LEFT);
		return box;
	}

	/**
	 * Keeps the multi-selection of a GroupSelector in step with the caller's set in both
	 * directions: entries added to or removed from in are selected or deselected, and changes to
	 * the selector's selected set are written back into in. Adding an element that is already
	 * present, or removing one that is absent, fires no set change, so the two listeners do not
	 * echo each other endlessly.
	 */
	public static <X> GroupSelector<X> groupSelector(Collection<X> caseData, ObservableSet<X> in) {
		GroupSelector<X> sel = new GroupSelector<X>(FXCollections.observableArrayList(caseData));
		sel.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		// out is the selector's live set of selected items, which is listened to below.
		ObservableSet<X> out = sel.selectedSet();
		// first load
		in.forEach(sel::select);
		// from in to component
		in.addListener(new SetChangeListener<>() {
			@Override
			public void onChanged(SetChangeListener.Change<? extends X> change) {
				// A single set change carries either a removal or an addition; both checks are
				// kept so each kind is handled.
				if (change.getElementRemoved() != null)
					sel.deselect(change.getElementRemoved());
				if (change.getElementAdded() != null)
					sel.select(change.getElementAdded());
			}
		});
		// changes to out go to in also
		out.addListener(new SetChangeListener<>() {
			@Override
			public void onChanged(SetChangeListener.Change<? extends X> change) {
				if (change.getElementRemoved() != null)
					in.remove(change.getElementRemoved());
				if (change.getElementAdded() != null)
					in.add(change.getElementAdded());
			}
		});
		return sel;
	}

	/**
	 * Two-way link between a colour string property and a picker. Strings that ColorParser cannot
	 * parse leave the picker's current colour unchanged, and every colour the user picks is
	 * written back as a web colour string.
	 */
	public static ColorPicker colorPicker(StringProperty bindTo) {
		ColorPicker picker = new ColorPicker();
		// "split-button" is a style class for the picker's look.
		picker.getStyleClass().add("split-button");
		
		ColorParser.parse(bindTo.get()).ifPresent(picker::setValue);
		bindTo.addListener((o,a,b)->{ ColorParser.parse(b).ifPresent(picker::setValue); });
		picker.valueProperty().addListener((o, oldValue, newValue) -> {
			bindTo.set(ColorUtils.toWebColor(newValue));
		});
		return picker;

	}

	public static StringPropertyWidget stringWidget(StringProperty bindTo) {
		return new StringPropertyWidget(bindTo);
	}

	/**
	 * Builds a combo box from a collection with an initial selection and a change callback.
	 * Because the selection is made before the listener is added, onSelect is not called for it.
	 * This overload passes null on to onSelect when the value is cleared, unlike the array
	 * overload below.
	 */
	public static <X> ComboBox<X> comboBox(Collection<X> values, X selection, Consumer<X> onSelect,
			Function<X, String> format) {
		ComboBox<X> comboBox = new ComboBox<>();
		comboBox.getItems().addAll(values);
		comboBox.getSelectionModel().select(selection);
		if (format != null) {
			// The button cell and the dropdown cells both use the same format; without format the
			// combo box falls back to its default item rendering.
			comboBox.setButtonCell(new FunctionListCell<X>(format));
			comboBox.setCellFactory((ListView<X> v) -> new FunctionListCell<X>(format));
		}
		comboBox.valueProperty().addListener((a, b, c) -> {
			onSelect.accept(c);
		});
		return comboBox;
	}

	/**
	 * Uses the given list itself as the items, so later changes to that list show up in the box;
	 * the value is two-way bound and the property is stored on the box so it stays reachable.
	 */
	public static <X> BoundComboBox<X> boundComboBox(Property<X> valueProperty, ObservableList<X> items) {
		BoundComboBox<X> box = new BoundComboBox<>();
		box.setItems(items);
		box.valueProperty().bindBidirectional(valueProperty);
		box.getProperties().put(ControlFactory.class, valueProperty);
		return box;
	}
	
	/**
	 * Builds a bound box without a format function and with the default prompt.
	 */
	public static <X> BoundComboBox<X> boundComboBox(X[] values, Property<X> binding) 
	{
		return boundComboBox(values, binding,null);
	}
	/**
	 * Uses the common "please choose" key as the prompt text.
	 */
	public static <X> BoundComboBox<X> boundComboBox(X[] values, Property<X> binding, Function<X, String> format) 
	{
		return boundComboBox(values, binding,format, Messages.common_please_chose);
	}
	

	/**
	 * binding may be null; the box is then not bound and only the prompt, items and format are set
	 * up. The maximum width is unbounded, so the box can stretch to fill its container.
	 */
	public static <X> BoundComboBox<X> boundComboBox(X[] values, Property<X> binding, Function<X, String> format, ITranslationKey promptKey) {
		BoundComboBox<X> comboBox = new BoundComboBox<>();
		comboBox.setMaxWidth(Double.MAX_VALUE);
		comboBox.setPromptText(promptKey.translation());
		comboBox.getItems().addAll(values);
		if (binding!=null)
			comboBox.valueProperty().bindBidirectional(binding);
		comboBox.getProperties().put(ControlFactory.class, binding);
		if (format != null) {
			comboBox.setButtonCell(new FunctionListCell<X>(format));
			comboBox.setCellFactory((ListView<X> v) -> new FunctionListCell<X>(format));
		}
		return comboBox;
	}

	/**
	 * Builds a box that keeps its selection after each pick.
	 */
	public static <X> ComboBox<X> comboBox(X[] values, X selection, Consumer<X> onSelect, Function<X, String> format) {
		return comboBox(values, selection, onSelect, format, false);
	}

	/**
	 * With resetSelectionOnSelect the box acts like an action menu: each pick calls onSelect and
	 * then the box is cleared. Because the selection is then empty again, picking the same item
	 * twice calls onSelect twice.
	 */
	public static <X> ComboBox<X> comboBox(X[] values, X selection, Consumer<X> onSelect, Function<X, String> format,
			boolean resetSelectionOnSelect) {
		ComboBox<X> comboBox = new ComboBox<>();
		comboBox.getItems().addAll(values);
		comboBox.getSelectionModel().select(selection);
		if (format != null) {
			comboBox.setButtonCell(new FunctionListCell<X>(format));
			comboBox.setCellFactory((ListView<X> v) -> new FunctionListCell<X>(format));
		}
		comboBox.valueProperty().addListener((a, b, c) -> {
			// Clearing sets the value to null; this check keeps those null values away from
			// onSelect, including the null produced by the deferred clear.
			if (c != null) {
				onSelect.accept(c);
				if (resetSelectionOnSelect) {
					// The clear is deferred with runLater so the selection is not changed while
					// the current value-change event is still being delivered.
					Platform.runLater(() -> {
						comboBox.getSelectionModel().clearSelection();
					});
				}
			}
		});
		return comboBox;
	}

	 
	/**
	 * Builds an editable spinner for doubles between min and max that calls onChange with each new
	 * value. Values are shown with at most two decimals, for example 3.14159 as "3.14" and 2.0 as
	 * "2".
	 */
	public static LabeledSpinner<Double> doubleSpinner(double initialValue, double min, double max, double step,
			Consumer<Double> onChange) {
		LabeledSpinner<Double> spinner = new LabeledSpinner<>();
		spinner.setMaxWidth(Double.MAX_VALUE);
        spinner.setEditable(true);
        SpinnerValueFactory.DoubleSpinnerValueFactory factory = new SpinnerValueFactory.DoubleSpinnerValueFactory((double) min, (double) max, initialValue, step);
		factory.setConverter(new StringConverter<Double>() {
			// DecimalFormat follows the default locale, so the decimal separator shown and
			// accepted depends on it.
			private final DecimalFormat df = new DecimalFormat("#.##");

			public String formatValue(Double value) {
				if (value == null)
					return "";
				return df.format(value);
			}

			// Blank or null text gives null. Text that cannot be parsed at all gives 0.
			// DecimalFormat reads a leading number and ignores what follows, so "2.5x" gives 2.5.
			public Double parseValue(String str) {
				try {
					if (str == null)
						return null;
					str = str.trim();
					if (str.length() < 1)
						return null;
					return df.parse(str).doubleValue();
				} catch (ParseException e) {
					return 0d;
				}
			}

			@Override
			public Double fromString(String string) {
				return parseValue(string);
			}

			@Override
			public String toString(Double object) {
				return formatValue(object);
			}
		});
		spinner.setValueFactory(factory);
		// Fires for every value change, including steps from the arrows and committed edits.
		spinner.valueProperty().addListener((a, b, c) -> {
			onChange.accept(c);
		});
		return spinner;
	}

	/**
	 * Shows the icon node for the current value in an HBox with no padding. The box is emptied and
	 * refilled on each change, and a null icon leaves it empty.
	 */
	public static  Pane iconPane(ObservableValue<SmartIcon> value, Function<SmartIcon, Node> getNode) {
		HBox box = new HBox();
		box.setPadding(Insets.EMPTY);
		Consumer<SmartIcon> setValue = icon -> {
			box.getChildren().clear();
			if (icon != null) {
				Node node = getNode.apply(icon);
				box.getChildren().add(node);
				HBox.setMargin(node, Insets.EMPTY);
			}
		};
		value.addListener((a, b, c) -> setValue.accept(c));
		// Fills the box with the starting icon, because the listener only sees later changes.
		setValue.accept(value.getValue());
		return box;
	}

	/**
	 * With percentWidth each column gets an equal share and may grow: for example 4 columns get
	 * 25% each. When percentWidth is false no column constraints are added, so columns size to
	 * their content.
	 */
	public static GridPane grid(int columns, boolean percentWidth, int hgap, int vgap) {
		GridPane grid = new GridPane();
		grid.setHgap(hgap);
		grid.setVgap(vgap);
		for (int i = 0; i < columns; i++) {
			ColumnConstraints constraints = new ColumnConstraints();
			if (percentWidth) {
				constraints.setPercentWidth(100.0 / columns);
				constraints.setHgrow(Priority.ALWAYS);
				grid.getColumnConstraints().add(constraints);
			}
		}
		return grid;
	}

	/**
	 * Gives each column an equal percentage and fills it, for example 3 columns get 33.33% each;
	 * gaps keep the GridPane defaults.
	 */
	public static GridPane equalColumnGrid(int columns) {
		GridPane grid = new GridPane();
		for (int i = 0; i < columns; i++) {
			ColumnConstraints constraints = new ColumnConstraints();
			constraints.setPercentWidth(100.0 / columns);
			constraints.setFillWidth(true);
			grid.getColumnConstraints().add(constraints);
		}
		return grid;
	}

	/**
	 * Common builder for labels: a non-null value is bound as the text and takes precedence over
	 * title, a null title gives empty text, and show drives both managed and visible, so a hidden
	 * label also takes no layout space. When value is given the text property is bound, so callers
	 * must not call setText on the result.
	 */
	private static Label buildLabel(String title, ObservableValue<String> value, ObservableValue<Boolean> show, StyleClass... classes) {
		Label label = new Label();
		label.setWrapText(true);
		if (value != null)
			label.textProperty().bind(value);
		else {
			if (title != null)
				label.setText(title);
			else
				label.setText("");
		}
		if (show != null) {
			label.managedProperty().bind(show);
			label.visibleProperty().bind(show);
		}
        if (classes != null)
        	Arrays.stream(classes).map(StyleClass::cssClass).forEach(label.getStyleClass()::add);
		return label;
	}

	/**
	 * A wrapping label with translated text and no styles.
	 */
	public static Label plainLabel(ITranslationKey key) {
		return buildLabel(key.translation(),null,null);
	}

	/**
	 * Caps the width, so long text wraps at that width.
	 */
	public static Label labelWithWidth(ITranslationKey key, int width) {
		Label label= buildLabel(key.translation(),null,null);
		label.setMaxWidth(width);
		return label;
	}
	
	
	/**
	 * Puts a warning triangle with the "warning" class to the right of the text and shows hint as
	 * a tooltip.
	 */
	public static Label warningLabel(ITranslationKey label,ITranslationKey hint) {
		Label l = buildLabel(label.translation(),null,null);
		Node img =  SmartIcon.exclamationTriangle.toSizedNode();
		img.getStyleClass().add("warning");
		l.setGraphic(img);
		l.setContentDisplay(ContentDisplay.RIGHT);
		l.setWrapText(true);
		l.setTooltip(new Tooltip(hint.translation()));
		return l;
	}
	

	/**
	 * Shown only while the expression is non-empty: an empty string hides the label and removes it
	 * from layout.
	 */
	public static Label nonEmptyLabel(StringExpression value, StyleClass... classes) {
		return buildLabel(null, value, value.isNotEmpty(), classes);
	}

	/**
	 * Label with translated text that is shown only while show is true.
	 */
	public static Label conditionalLabel(ITranslationKey title, ObservableValue<Boolean> show,
			StyleClass... classes) {
		return buildLabel(title.translation(), null, show, classes);
	}

	public static Label label(ITranslationKey title, StyleClass... classes) {
		return buildLabel(title.translation(), null, null, classes);
	}

	/**
	 * Takes raw CSS class names and skips buildLabel, so this label does not wrap text.
	 */
	public static Label styledLabel(ITranslationKey title, String... classes) {
		Label l = new Label(title.translation());
		for (String c : classes) {
			l.getStyleClass().add(c);
		}
		return l;
	}

	/**
	 * Text follows the observable string; there is no visibility condition.
	 */
	public static Label observableLabel(ObservableStringValue value, StyleClass... classes) {
		return buildLabel(null, value, null, classes);
	}

	/**
	 * Text follows value and visibility follows show.
	 */
	public static Label observableLabel(ObservableValue<String> value, ObservableValue<Boolean> show,
			StyleClass... classes) {
		return buildLabel(null, value, show, classes);
	}

	/**
	 * title may be null, which gives an empty label with only the icon.
	 */
	public static Label iconLabel(String title, SmartIcon icon) {
		Label l= buildLabel(title, null, null);
		l.setGraphic(icon.toSizedNode());
		return l;
	}

	/**
	 * Label with a fixed untranslated string.
	 */
	public static Label label(String title, StyleClass... classes) {
		return buildLabel(title, null, null, classes);
	}

	/**
	 * Untranslated text shown only while show is true.
	 */
	public static Label conditionalLabel(String title, ObservableBooleanValue show, StyleClass... classes) {
		return buildLabel(title, null, show, classes);
	}

	/**
	 * Text bound to the given binding.
	 */
	public static Label observableLabel(StringBinding valueBinding, StyleClass... classes) {
		return buildLabel(null, valueBinding, null, classes);
	}

	/**
	 * Text bound to the given expression.
	 */
	public static Label expressionLabel(StringExpression expression, StyleClass... classes) {
		return buildLabel(null, expression, null, classes);
	}

	/**
	 * make readible for accessibility (keyboard)
	 * 
	 * @param node
	 */
	public static <N extends Node> N markReadable(N node) {
		// Focus traversal lets keyboard users tab onto the text; the same node is returned so the
		// call can wrap a builder.
		node.setFocusTraversable(true);
		node.getStyleClass().add("readable-text");
		return node;
	}

	/**
	 * A plain translated label made reachable by keyboard.
	 */
	public static Label readableLabel(ITranslationKey key) {
		return markReadable(plainLabel(key));
	}

	/**
	 * Same as the single-argument form, with style classes added.
	 */
	public static Label readableLabel(ITranslationKey key, StyleClass... classes) {
		return markReadable(buildLabel(key.translation(), null, null, classes));
	}

	/**
	 * Applies the same two steps as markReadable inline, on a styledLabel, and turns on wrapping,
	 * which styledLabel does not.
	 */
	public static Label wrappedClassedLabel(ITranslationKey key, String... classes) {
		Label l = styledLabel(key,classes);
		l.setFocusTraversable(true);
		l.getStyleClass().add("readable-text");
		l.setWrapText(true);
		return l;
	}

	
	/**
	 * Label bound to a string value and made reachable by keyboard.
	 */
	public static Label readableLabel(ObservableStringValue value, StyleClass... classes) {
		return markReadable(buildLabel(null, value, null, classes));
	}

	/**
	 * The event is consumed before the callback runs, so the click does not reach handlers on
	 * parent nodes.
	 */
	public static Hyperlink linkButton(ITranslationKey key, Runnable onClick) {
		Hyperlink l = new Hyperlink(key.translation());
		l.setOnAction(e -> {
			e.consume();
			onClick.run();
		});
		return l;
	}

	/**
	 * Same as linkButton, but the text follows a binding.
	 */
	public static Hyperlink bindingLink(StringBinding binding, Runnable onClick) {
		Hyperlink l = new Hyperlink();
		l.textProperty().bind(binding);
		l.setOnAction(e -> {
			e.consume();
			onClick.run();
		});
		return l;
	}

	/**
	 * The text is used as given, and this variant does not consume the event.
	 */
	public static Hyperlink link(String key, Runnable onClick) {
		Hyperlink l = new Hyperlink(key);
		l.setOnAction(e -> onClick.run());
		return l;
	}
	/**
	 * Any Throwable from opening the browser is passed to ErrorReporter instead of escaping the
	 * event handler; classes may be null.
	 */
	public static Hyperlink urlLink(ITranslationKey key, String url, String... classes) {
		Hyperlink l = new Hyperlink(key.translation());
		l.setOnAction(e ->  { try {
			SolriRelApplication.openUrlInExternalBrowser(url);
		} catch (Throwable e1) {
			ErrorReporter.report(e1);
		}});
		if (classes!=null)
			Arrays.stream(classes).forEach(l.getStyleClass()::add);
		return l;
	}
	

	
	/* ------------------------ FIELDS ---------------------------------*/

	public static DoubleSpinner<Double> validatedDoubleField(ObjectProperty<Double> value, double min, double max) {
		// Text-driven field for a nullable double: on each text change, blank text sets the
		// property to null and clears the error mark, and text that parses is written to the
		// property even when it is outside [min, max], then flagged. With min 0 and max 10, "12"
		// sets 12 and marks an error, while "abc" leaves the property as it was and marks an
		// error.
		DoubleSpinner<Double> edit = new DoubleSpinner<Double>();
		if (value.get()!=null)
			edit.setText(value.get()+"");
		Runnable updateFormValue = () -> {
			Messages error = null;
			if (StringUtils.isBlank(edit.getText())) {
				value.set(null);
				markError(edit, null);
			} else {
				try {
					double v = Double.parseDouble(edit.getText());
					value.set(v);
					if (v < min || v > max)
						error = Messages.common_not_a_valid_number;
				} catch (Throwable e) {
				
						error = Messages.common_not_a_valid_number;
				} 
				markError(edit, error);
			}
		};
		edit.textProperty().addListener(a -> updateFormValue.run());
		// Checks the starting text once, so a bad starting value is flagged at once.
		updateFormValue.run();
		return edit;
	}
	
	public static DoubleSpinner<Double> validatedIntegerField(ObjectProperty<Integer> value, int min, int max) {
		// Same flow as validatedDoubleField, but parsed with parseInt, so "3.5" is rejected and
		// flagged while the property keeps its last value.
		DoubleSpinner<Double> edit = new DoubleSpinner<Double>();
		if (value.get()!=null)
			edit.setText(value.get()+"");
		Runnable updateFormValue = () -> {
			Messages error = null;
			if (StringUtils.isBlank(edit.getText())) {
				value.set(null);
				markError(edit, null);
			} else {
				try {
					int v = Integer.parseInt(edit.getText());
					value.set(v);
					if (v < min || v > max)
						error = Messages.common_not_a_valid_number;
				} catch (Throwable e) {
					error = Messages.common_not_a_valid_number;
				}
				markError(edit, error);
			}
		};
		edit.textProperty().addListener(a -> updateFormValue.run());
		updateFormValue.run();
		return edit;
	}

	
    public static DoubleSpinner<Double> boundDoubleField (DoubleProperty value, int decimals, double minValue, double maxValue, Double upperLimit) {
    	// Wraps the fixed limits in properties for the observable overload; upperLimit is unboxed
    	// here, so it must be non-null.
    	SimpleDoubleProperty minBinding= new SimpleDoubleProperty(minValue);
    	SimpleDoubleProperty maxBinding= new SimpleDoubleProperty(maxValue);
    	SimpleDoubleProperty upperLimitBinding= new SimpleDoubleProperty(upperLimit);
    	return boundDoubleField(value, decimals, minBinding,maxBinding,upperLimitBinding);
    }
    
	public static DoubleSpinner<Double> boundDoubleField(DoubleProperty value, int digits, ObservableDoubleValue minValue, ObservableDoubleValue maxValue, ObservableDoubleValue upperLimit) {
		// One formatter serves as the TextFormatter's converter and as the converter of the
		// two-way binding between the text and value, so both use the same conversion rules.
		BoundedNumberFormatter formater = new BoundedNumberFormatter(digits, minValue,maxValue,upperLimit, value);
		DoubleSpinner<Double> edit = new DoubleSpinner<Double>();
		edit.setTextFormatter(new TextFormatter<>(formater));
		edit.textProperty().bindBidirectional(value, formater);
		return edit;
	}
	
	public static <X extends Object> Pane radioGroup(X[] values, ObjectProperty<X> selection) {
		// Lays the buttons out vertically.
		return radioGroup(values, selection,false);
	}
	
	public static <X extends Object> Pane radioGroup(X[] values, ObjectProperty<X> selection, boolean horizontal) {
		// Uses each value's toString, untranslated, as the button text.
		return radioGroup(values, selection,horizontal, e -> Messages.UNTRANSLATED(e.toString()));
	}
	
	/**
	 * Builds one radio button per value and keeps the toggle group and selection in step both
	 * ways. The LinkedHashMap keeps the array's order, so buttons appear in that order. Each
	 * button's user data carries its value, which the toggle listener reads back.
	 */
	@SuppressWarnings("unchecked")
	public static <X extends Object> Pane radioGroup(X[] values, ObjectProperty<X> selection, boolean horizontal, Function<X,ITranslationKey> nameProvider) {
		ToggleGroup radios = new ToggleGroup();
		Map<Object, RadioButton> map = new LinkedHashMap<>();
		for (Object value : values) {
			ITranslationKey name = nameProvider.apply((X) value);
			RadioButton r = new RadioButton(name.translation());
			r.setTooltip(new Tooltip(value.toString()));
			r.setToggleGroup(radios);
			r.setUserData(value);
			// Matches with equals, so the button whose value equals the current selection starts
			// checked.
			r.setSelected(value.equals(selection.get()));
			r.getStyleClass().add("transparent-background");
			map.put(value, r);
		}

		radios.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
			public void selectionChanged(javafx.beans.value.ObservableValue<? extends Toggle> observable, Toggle oldValue, Toggle newValue) {
				// A toggle with no selection writes null into the property.
				if (newValue != null)
					selection.set((X) newValue.getUserData());
				else
					selection.set(null);
			};
			@Override
			public void changed(
					javafx.beans.value.ObservableValue<? extends Toggle> observable,
					Toggle oldValue, Toggle newValue) {
				selectionChanged(observable, oldValue, newValue);
			}
		});
		
		selection.addListener(new ChangeListener<X>() {
			@Override
			public void changed(ObservableValue<? extends X> observable, X oldValue, X newValue) {
				if (newValue != null) {
					// Values not among the buttons are ignored. Re-selecting the already checked
					// toggle fires no change, so the two listeners do not loop.
					Toggle check = map.get(newValue);
					if (check != null)
						check.setSelected(true);
				} 
			}
		});
		Node[] typed = map.values().toArray(new Node[map.size()]);
		// Both boxes use 5 pixels of spacing.
		return horizontal ? new HBox(5, typed) : new VBox(5, typed);
	}

	/**
	 * Editable integer spinner kept in step with bindTo both ways: the spinner starts at bindTo's
	 * value, spinner changes are written to bindTo, and bindTo changes are pushed into the
	 * factory.
	 */
	public static LabeledSpinner<Integer> integerSpinner(int min, int max, int step, IntegerProperty bindTo) {
		LabeledSpinner<Integer> spinner = new LabeledSpinner<>();
		spinner.setMaxWidth(Double.MAX_VALUE);
        spinner.setEditable(true);

        // Create a value factory with the specified range and step
        SpinnerValueFactory.IntegerSpinnerValueFactory factory = new SpinnerValueFactory.IntegerSpinnerValueFactory(min, max, bindTo.get(), step);
        factory.setConverter(new StringConverter<Integer>() {

            // Text that is not an integer gives max: for example "abc" with max 100 gives 100.
            public Integer parseValue(String text) {
                try {
                    return Integer.valueOf(text.trim());
                } catch (NumberFormatException e) {
                    return max;
                }
            }

            public String formatValue(Integer value) {
                if (value == null) {
                    return "";
                } 
                return Integer.toString(value);
            }

			@Override
			public String toString(Integer object) {
				return formatValue(object);
			}

			@Override
			public Integer fromString(String string) {
				return parseValue(string);
			}
        });
        spinner.setValueFactory(factory);
		spinner.valueProperty().addListener((a,b,c)->{
			bindTo.set(c);
		});
		bindTo.addListener((a,b,c)->{
			// Writing a value equal to the current one fires no change, so the two listeners do
			// not bounce values back and forth.
			factory.setValue(c.intValue());
		});
		return spinner;
	}
	
	public static Spinner<Integer> integerSpinner(int min, int max, int step, IntegerProperty bindTo, int width) {
		Spinner<Integer> spinner = integerSpinner(min, max, step, bindTo);
		// Setting min and max width to the same value fixes the spinner at exactly that width.
		spinner.setMinWidth(width);
		spinner.setMaxWidth(width);
		return spinner;
	}

	
	/**
	 * Spinner over a fixed list that wraps at both ends, starting at value's current element.
	 * Changes flow only from the spinner to value; later changes to value do not move the spinner.
	 */
	public static <X> LabeledSpinner<X> listSpinner(ObjectProperty<X> value, List<X> range) {
		LabeledSpinner<X> spinner = new LabeledSpinner<>();
        spinner.setEditable(true);
        spinner.setValueFactory(new CyclicListValueFactory<>(range, value.get()));
        spinner.valueProperty().addListener((b,a,c)->{
        	value.set(c);
        });
		return spinner;
	}


    public static TextFlow textFlow(ITranslationKey text, String style, ObservableStringValue... values) {
		// Replaces each %s with "|" and splits on it, so each value lands between two literal
		// pieces. For example "Found %s files in %s seconds" gives "Found ", " files in " and "
		// seconds" for two values. A literal "|" in the translation would also split the text.
		String[] split = text.translation().replace("%s", "|").split("[|]");
		assert values != null;
		assert values.length == split.length - 1;
		TextFlow flow = new TextFlow();
		for (int i = 0; i < split.length; i++) {
			flow.getChildren().add(new Text(split[i]));
			// The last piece gets no value after it, because there is one fewer value than pieces.
			if (i < values.length)
				flow.getChildren().add(boundText(values[i], style));
		}
		return flow;
	}
    
	/**
	 * Static text from a translated key with optional style classes.
	 */
	public static Text text(ITranslationKey key, String... style) {
		return text(key.translation(),style);
	}

	public static Text text(String string, String... style) {
		// style may be null, in which case no classes are added.
		Text text = new Text(string);
		if (style!=null)
	    	Arrays.stream(style).forEach(text.getStyleClass()::add);
		return text;
	}
	
	/**
	 * Text bound to an observable string, so it cannot be set directly.
	 */
	public static Text boundText(ObservableStringValue string, String... style) {
		Text text = new Text();
		text.textProperty().bind(string);
		if (style!=null)
	    	Arrays.stream(style).forEach(text.getStyleClass()::add);
		return text;
	}
	
	/**
	 * Sets the text before adding the listener, so onTextChange is not called for initialValue.
	 */
	public static TextArea textArea(String initialValue, Consumer<String> onTextChange) {
		TextArea field = new TextArea();
		field.setText(initialValue);
		field.textProperty().addListener((a,b,c)->{
			onTextChange.accept(c);
		});
		return field;
	}
	
	/**
	 * After the starting copy, changes flow only from the area to the property; later changes to
	 * the property are not shown in the area.
	 */
	public static TextArea boundTextArea(StringProperty property) {
		TextArea field = new TextArea();
		field.setText(property.get());
		field.textProperty().addListener(a -> property.set(field.getText()));
		return field;
	}

	/**
	 * As with textArea, the callback fires only for edits made after creation.
	 */
	public static TextField textField(String initialValue, Consumer<String> onTextChange) {
		TextField field = new TextField();
		field.setText(initialValue);
		field.textProperty().addListener((a,b,c)->{
			onTextChange.accept(c);
		});
		return field;
	}

	/**
	 * One-way from field to property after the starting copy.
	 */
	public static DoubleSpinner<String> boundStringField(StringProperty bind) {
		DoubleSpinner<String> edit = new DoubleSpinner<String>();
		edit.setText(bind.get());
		edit.textProperty().addListener(a -> bind.set(edit.getText()));
		return edit;
	}
	/**
	 * On each edit the text is parsed, and text that cannot be parsed writes 0: for example "" or
	 * "1,5" both give 0.0.
	 */
	public static TextField boundDoubleTextField(ObjectProperty<Double> bind) {
		TextField edit = new TextField();
		edit.setText(""+bind.get());
		edit.textProperty().addListener(a -> {
			try {
				bind.set(Double.parseDouble(edit.getText()));
			} catch (Throwable e) {
				bind.set(0d);
			}
		});
		return edit;
	}
	
	

	/* --------------------------- PRIVATE ---------------------*/
	private static void markError(TextField edit, ITranslationKey m) {
		// A non-null key sets the message as tooltip and turns on the danger pseudo-class, while
		// null removes both, so the field shows an error exactly while a message is set.
		if (m!=null) {
			edit.setTooltip(new Tooltip(m.translation()));
			edit.pseudoClassStateChanged(Styles.STATE_DANGER, true);
		} else {
			edit.setTooltip(null);
			edit.pseudoClassStateChanged(Styles.STATE_DANGER, false);
		}
	}

	public static BoundComboBox<?> withAccessibleText(ITranslationKey i, BoundComboBox<?> c) {
		// Sets the text that screen readers announce and returns the same box so the call can be
		// chained.
		c.setAccessibleText(i.translation());
		return c;
	}

	public static VBox labeledVBox(ITranslationKey value, TableView<?> cp) {
		// Stacks the label made by ControlLabels.labelFor for the control above the control, with
		// 5 pixels of spacing; the overloads below do the same for other control types.
		return new VBox(5.0, new Node[]{ com.solrirel.ui.components.controls.ControlLabels.labelFor(value, cp)  , cp });
	}

	public static VBox labeledVBox(ITranslationKey value, BoundComboBox<?> cp) {
		return new VBox(5.0, new Node[]{ com.solrirel.ui.components.controls.ControlLabels.labelFor(value, cp)  , cp });
	}

	public static VBox labeledVBox(ITranslationKey value, DoubleSpinner<?> cp) {
		return new VBox(5.0, new Node[]{ com.solrirel.ui.components.controls.ControlLabels.labelFor(value, cp)  , cp });
	}

    public static VBox labeledVBox(ITranslationKey value, LabeledSpinner<?> cp) {
        return new VBox(5.0, new Node[]{ com.solrirel.ui.components.controls.ControlLabels.labelFor(value, cp)  , cp });
    }

    public static VBox labeledVBox(ITranslationKey value, ListView<?> cp) {
		return new VBox(5.0, new Node[]{ com.solrirel.ui.components.controls.ControlLabels.labelFor(value, cp)  , cp });
	}

    public static VBox conditionalLabeledVBox(ITranslationKey value, DoubleSpinner<?> cp, ObservableValue<Boolean> visible) {
        // Hides the whole label-and-field box and removes it from layout while visible is false.
        VBox vBox = labeledVBox(value, cp);
        vBox.visibleProperty().bind(visible);
        vBox.managedProperty().bind(visible);
        return vBox;
    }

    public static VBox errorLabeledField(ITranslationKey value, StringProperty message, DoubleSpinner<?> cp) {
		// Puts a danger-styled message label beside the field's label, shown and taking layout
		// space only while message is non-empty.
		Label secundary = new Label();
		secundary.getStyleClass().add("danger");
		secundary.textProperty().bind(message);
		secundary.visibleProperty().bind(message.isNotEmpty());
		secundary.managedProperty().bind(message.isNotEmpty());
		return new VBox(5.0, new Node[]{new HBox(10,new Node[]{ com.solrirel.ui.components.controls.ControlLabels.labelFor(value, cp), secundary  }), cp });
	}

	public static VBox errorLabeledField(ITranslationKey value, StringProperty message, BoundComboBox<?> cp) {
		// Same layout as the spinner overload, for a combo box.
		Label secundary = new Label();
		secundary.getStyleClass().add("danger");
		secundary.textProperty().bind(message);
		secundary.visibleProperty().bind(message.isNotEmpty());
		secundary.managedProperty().bind(message.isNotEmpty());
		return new VBox(5.0, new Node[]{new HBox(10,new Node[]{ com.solrirel.ui.components.controls.ControlLabels.labelFor(value, cp), secundary  }), cp });
	}

    public static VBox errorLabeledField(ITranslationKey value, StringProperty message, TreeView<?> cp) {
        // Same layout as the spinner overload, for a tree view.
        Label secundary = new Label();
        secundary.getStyleClass().add("danger");
        secundary.textProperty().bind(message);
        secundary.visibleProperty().bind(message.isNotEmpty());
        secundary.managedProperty().bind(message.isNotEmpty());
        return new VBox(5.0, new Node[]{new HBox(10,new Node[]{ com.solrirel.ui.components.controls.ControlLabels.labelFor(value, cp), secundary  }), cp });
    }

    /* --------------------------OTHER ------------------------*/
    public static void bindTooltip(Node node, StringExpression text) {
        // The tooltip text follows the expression, so it changes without reinstalling the tooltip.
        Tooltip tooltip = new Tooltip();
        tooltip.textProperty().bind(text);
        Tooltip.install(node, tooltip);
    }

    /* ------------------------     PRIVATE --------------------*/ 
	public static final class FunctionListCell<X> extends ListCell<X> {
		/**
		 * Turns a non-null item into the text shown in the cell.
		 */
		private Function<X, String> format;

		public FunctionListCell(Function<X, String> format) {
			this.format = format;
		}

		/**
		 * Calls super first so the cell's empty and item state is current. A null item, which
		 * covers empty cells and a button cell with no selection, shows the "please choose" text.
		 */
		@Override
		protected void updateItem(X item, boolean empty) {
			super.updateItem(item, empty);
			if (item != null) {
				setText(format.apply(item));
			} else {
				setText(Messages.common_please_chose.translation());
			}
		}
	}

	/** Steps through a fixed list of values, wrapping around at both ends. */
	private static final class CyclicListValueFactory<X> extends SpinnerValueFactory<X> {
		
		/**
		 * The values to step through, in order; lookups use indexOf, so the current value is found
		 * by equals.
		 */
		private final List<X> items;

		/**
		 * Starts the spinner at initial.
		 */
		private CyclicListValueFactory(List<X> items, X initial) {
			this.items = items;
			setValue(initial);
		}

		
		/**
		 * Moves back steps places with wrap-around: with 5 items, index 1 and steps 3, (5 + 1 - 3)
		 * % 5 gives 3. Adding the size keeps the sum from going negative for small steps.
		 */
		public void decrement(int steps) {
			X value = getValue();
			int index = items.indexOf(value);
			index = (items.size() + index - steps) % items.size();
			setValue(items.get(index));
		}

		/**
		 * Moves forward with wrap-around: with 5 items, index 4 and steps 1, (4 + 1) % 5 gives 0,
		 * which is the first item.
		 */
		public void increment(int steps) {
			X value = getValue();
			int index = items.indexOf(value);
			index = (index + steps) % items.size();
			setValue(items.get(index));
		}
	}

}
