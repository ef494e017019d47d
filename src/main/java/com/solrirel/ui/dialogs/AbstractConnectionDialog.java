/*
 * Shows and edits per-connection settings in a dialog with Previous, Next, Cancel and Apply
 * buttons, and turns the edited values into a result of conditions. The constructor copies the
 * connection's lock flag, source and target state text and indicator approach into JavaFX
 * properties, but only for the sections the configuration enables. buildContent binds those same
 * properties to controls on a settings tab, and text changes re-run validation into the inherited
 * error message. That error message, together with the two "allowed" flags, decides which buttons
 * are disabled. When a button is pressed, resultFor reads the properties back and builds a
 * ConnectionDialogData.
 */
package com.solrirel.ui.dialogs;

import atlantafx.base.theme.Styles;

import com.solrirel.api.enums.GenericIndicatorApproach;
import com.solrirel.common.NumberFormatter;
import com.solrirel.common.i18n.Messages;
import com.solrirel.documentation.ParameterKey;
import com.solrirel.model.actions.Condition;
import com.solrirel.model.actions.ConditionFactory;
import com.solrirel.model.actions.CompositeCondition;
import com.solrirel.model.graphic.Connection;
import com.solrirel.model.graphic.ConnectionState;
import com.solrirel.ui.components.controls.ControlFactory;

import java.util.concurrent.atomic.AtomicInteger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Dimension2D;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract connection dialog
 */
public abstract class AbstractConnectionDialog extends AbstractDialog {

    /**
     * Read by the constructor, buildContent and createConfigurationData, and also visible to
     * subclasses; it must be non-null because the constructor dereferences it right away.
     */
    protected Connection connection;

    /**
     * Chooses which sections are built, which values are loaded and which conditions are produced;
     * it must be non-null.
     */
    private ConnectionDialogConfiguration configuration;

    private ObjectProperty<GenericIndicatorApproach> genericIndicatorApproach = new SimpleObjectProperty<>();

    private StringProperty constraintText = new SimpleStringProperty();

    private StringProperty constraintSecondText = new SimpleStringProperty();

    private BooleanProperty constraintsEnabled = new SimpleBooleanProperty();

    /**
     * Stays null unless the constraints section was built, which is why updateValidation checks it
     * for null.
     */
    private ConstraintsPane constraintsPane;

    /**
     * Only ever negated in disabledWhen, where false keeps NEXT disabled even when there is no
     * error.
     */
    private SimpleBooleanProperty constraintsAllowed;

    /**
     * Used the same way as constraintsAllowed, but for PREVIOUS.
     */
    private SimpleBooleanProperty approachAllowed;

    /**
     * Constructor
     *
     * @param connection the connection
     * @param allowConstraints whether the next button is enabled
     * @param allowApproach whether the previous button is enabled
     * @param configuration configuration
     */
    public AbstractConnectionDialog(Connection connection, boolean allowConstraints, boolean allowApproach, ConnectionDialogConfiguration configuration) {
        super(Messages.ConfigurationDialog_configuration, DialogButton.PREVIOUS, DialogButton.NEXT, DialogButton.CANCEL, DialogButton.APPLY);
        this.connection = connection;
        constraintsAllowed = new SimpleBooleanProperty(allowConstraints);
        approachAllowed = new SimpleBooleanProperty(allowApproach);
        this.configuration = configuration;
        // When the constraints section is turned off, these three properties keep their defaults
        // (false and null) and createConfigurationData never reads them.
        if (configuration.isConstraints()) {
            constraintsEnabled.set(connection.isSourceLocked());
            constraintText.set(connection.getSourceState().describe());
            constraintSecondText.set(connection.getTargetState().describe());
        }

        // get generic indicator approach
        if (configuration.isGenericIndicatorApproach()) {
            genericIndicatorApproach.set(connection.getGenericIndicatorApproach());
        }
    }

    @Override
    protected ObservableValue<Boolean> disabledWhen(DialogButton button) {
        if (button == DialogButton.APPLY) {
            // The cast is needed because isNotNull returns a BooleanBinding, so APPLY is disabled
            // for as long as any error message is set.
            return (ObservableValue<Boolean>) errorMessageProperty().isNotNull();
        } else if (button == DialogButton.NEXT) {
            // Next disabled if invalid or not allowed
            return (ObservableValue<Boolean>) errorMessageProperty().isNotNull().or(constraintsAllowed.not());
        } else if (button == DialogButton.PREVIOUS) {
            // Both conditions are combined with or, so the button is disabled if either holds.
            return (ObservableValue<Boolean>) errorMessageProperty().isNotNull().or(approachAllowed.not());
        }
        // Any other button, such as CANCEL, gets no disabling binding from this method.
        return null;
    }

    /**
     * Create the result data for the given button
     *
     * @param button dialog button
     * @return data of the connection
     */
    protected ConnectionDialogData createConfigurationData(DialogButton button) {
        // CANCEL and any other button produce a null result, so no conditions are built for them.
        if (button != DialogButton.APPLY && button != DialogButton.NEXT && button != DialogButton.PREVIOUS) {
            return null;
        }
        CompositeCondition conditions = new CompositeCondition(true);
        if (configuration.isConstraints()) {
            conditions.add(ConditionFactory.lockedCondition(connection, constraintsEnabled.get()));
            // The edited text is parsed back into a state here and not when the field is edited,
            // so the value parsed is whatever the text holds when the button is pressed.
            conditions.add(ConditionFactory.sourceStateCondition(connection, ConnectionState.parse(constraintText.get())));
            conditions.add(ConditionFactory.targetStateCondition(connection, ConnectionState.parse(constraintSecondText.get())));
        }
        if (configuration.isGenericIndicatorApproach()) {
            conditions.add(ConditionFactory.approachCondition(connection, genericIndicatorApproach.get()));
        }

        // The second and third fields of the result record whether NEXT or PREVIOUS was pressed,
        // so APPLY gives false for both.
        return new ConnectionDialogData(conditions, button == DialogButton.NEXT, button == DialogButton.PREVIOUS);
    }

    @Override
    protected final void buildContent(VBox box) {
        box.setMinWidth(500);
        box.setMinHeight(350);

        // Line breaks in the description become single spaces so the heading stays on one line,
        // for example "A\r\nB" becomes "A B".
        Label label = ControlFactory.markReadable(new Label(connection.describe().replaceAll("\\r?\\n", " ")));
        label.getStyleClass().add("accent");
        // Let the text stand out
        label.setStyle("-fx-font-size: 1.25em");
        box.getChildren().add(label);

        TabPane tabPane = new TabPane();
        tabPane.getStyleClass().add("classic");
        box.getChildren().add(tabPane);
        VBox.setVgrow(tabPane, Priority.ALWAYS);

        addSettingsTab(tabPane);
    }

    private void addSettingsTab(TabPane tabPane) {
        Tab tab = new Tab(Messages.common_settings.translation());
        tab.setClosable(false);
        tabPane.getTabs().add(tab);

        GridPane grid = new GridPane();
        grid.getStyleClass().add("bg-neutral-subtle");
        grid.setPadding(new Insets(10));
        grid.setHgap(5);
        grid.setVgap(5);
        tab.setContent(grid);
        VBox.setVgrow(grid, Priority.ALWAYS);

        // Both columns have a minimum and preferred width of 100 and no maximum, and both grow, so
        // each control that spans the two columns can fill the full width.
        ColumnConstraints col1 = new ColumnConstraints(100.0, 100.0, Double.MAX_VALUE);
        col1.setHgrow(Priority.ALWAYS);
        ColumnConstraints col2 = new ColumnConstraints(100.0, 100.0, Double.MAX_VALUE);
        col2.setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().addAll(col1, col2);

        // Counts the next free grid row, so sections stack without gaps whichever ones are
        // enabled: with both enabled, the link, pane and combo box go to rows 0, 1 and 2, and with
        // only the approach section the combo box goes to row 0.
        AtomicInteger row = new AtomicInteger();

        // CBSEM: Constraints
        if (configuration.isConstraints()) {
            grid.add(ControlFactory.linkButton(Messages.ConfigurationDialog_learn_about_constraints,
                    () -> showDocumentation(ParameterKey.CBSEM_CONSTRAINTS)),
                    0, row.getAndIncrement(), 2, 1);
            constraintsPane = new ConstraintsPane(constraintsEnabled, constraintText, constraintSecondText, Messages.CbsemConnectionDialog_constraint);
            grid.add(constraintsPane, 0, row.getAndIncrement(), 2, 1);

            // Validation is re-run whenever either constraint text changes.
            constraintText.addListener((observable, oldValue, newValue) -> updateValidation());
            constraintSecondText.addListener((observable, oldValue, newValue) -> updateValidation());
        }

        // Generic indicator approach
        if (configuration.isGenericIndicatorApproach()) {
            // The combo box is bound to genericIndicatorApproach, so the value chosen is the one
            // createConfigurationData later turns into a condition.
            grid.add(
                    ControlFactory.labeledVBox(
                            Messages.GenericIndicatorApproach,
                            ControlFactory.boundComboBox(
                                    GenericIndicatorApproach.values(), genericIndicatorApproach,
                                    (GenericIndicatorApproach approach) -> approach.getTranslationKey().translation()
                            )
                    ),
                    0, row.getAndIncrement(), 2, 1
            );
        }
    }

    @Override
    protected final Dimension2D preferredSize() {
        // Final and always null, so subclasses cannot supply a preferred size.
        return null;
    }

    /**
     * Blank or whitespace-only text counts as valid because trimToNull turns it into null; text
     * such as " 12x " is trimmed to "12x" and is flagged if parsing it with a null default gives
     * null. This method only sets the error and never clears it, and the danger style on the field
     * is switched on or off to match the result either way.
     */
    protected void validateNumberField(TextField field, StringProperty text) {
        boolean valid = true;
        String trimmed = StringUtils.trimToNull(text.get());
        if (trimmed != null && NumberFormatter.parseOrDefault(trimmed, null) == null) {
            valid = false;
            errorMessageProperty().set(Messages.common_not_a_valid_number);
        }
        field.pseudoClassStateChanged(Styles.STATE_DANGER, !valid);
    }

    private void updateValidation() {
        // The error is cleared first, so it stays set only if the constraints pane still reports
        // invalid input.
        errorMessageProperty().set(null);

        // CBSEM: Constraints
        if (configuration.isConstraints() && constraintsPane != null && !constraintsPane.isValid()) {
            errorMessageProperty().set(Messages.common_not_a_valid_number);
        }
    }

    @Override
    protected Object resultFor(DialogButton button) {
        // Every button result is built by createConfigurationData, so CANCEL gives null.
        return createConfigurationData(button);
    }

    /**
     * Configuration of which settings the dialog shows
     */
    @Builder
    @Getter
    public static class ConnectionDialogConfiguration {

        /**
         * Builder fields that are not set default to false, which leaves that section out of the
         * dialog.
         */
        private boolean constraints;
        
        private boolean genericIndicatorApproach;

    }

    /**
     * The result data of the dialog.
     */
    @AllArgsConstructor
    @Getter
    public static class ConnectionDialogData {

        /**
         * Holds the composite condition built from the enabled sections; it holds no conditions
         * when neither section is enabled.
         */
        private Condition model;

        private boolean constraints;

        private boolean genericIndicatorApproach;

    }
}
