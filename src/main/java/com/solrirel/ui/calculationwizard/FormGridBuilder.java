/*
 * Lays out a two-column JavaFX form inside a caller-supplied GridPane, with labels on the left and
 * controls on the right, adding one row per call in the order the methods are called. Every add
 * method takes the next row index from a single shared counter, so the order of calls is the
 * visual order of the form. Rows built with a parameter get a label whose action passes that
 * DescribedParameter to the documentation handler given to the constructor. Some rows span both
 * columns, some can be hidden through a BooleanBinding, and some place two controls side by side
 * under one visible label.
 */
package com.solrirel.ui.calculationwizard;

import com.solrirel.GroupSelector;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.documentation.DescribedParameter;
import com.solrirel.ui.components.activation.BoundComboBox;
import com.solrirel.ui.components.activation.DoubleSpinner;
import com.solrirel.ui.components.activation.LabeledSpinner;
import com.solrirel.ui.components.controls.ControlFactory;
import com.solrirel.ui.components.controls.ControlLabels;
import com.solrirel.ui.components.labels.ComponentFactory;
import com.solrirel.ui.dialogs2.StyleClass;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javafx.beans.binding.BooleanBinding;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

public class FormGridBuilder {
    /**
     * Starts at -1 so the first incrementAndGet yields row 0. Each single-row method advances it
     * exactly once, while addCheckBoxes advances it once per check box.
     */
    private AtomicInteger rowCounter = new AtomicInteger(-1);

    /**
     * Public, so callers can reach the grid directly, but anything they add themselves does not
     * move rowCounter and can land on a row the builder also uses.
     */
    public GridPane grid;
    private Consumer<DescribedParameter> documentHandler;

    public FormGridBuilder(GridPane grid, Consumer<DescribedParameter> documentHandler) {
        this.grid = grid;
        this.documentHandler = documentHandler;
        // Column 0 is left-aligned and takes 40% of the grid width; column 1 is right-aligned and
        // takes 60%. This is done before any row is added.
        setColumnWidths(new HPos[]{HPos.LEFT, HPos.RIGHT}, new Double[]{100.0, 150.0}, new Double[]{40.0, 60.0});
    }

    public Consumer<DescribedParameter> getDocumentHandler() {
        return documentHandler;
    }

    public void addRegion(Region region) {
        GridPane.setHgrow(region, Priority.ALWAYS);
        GridPane.setVgrow(region, Priority.ALWAYS);
        // Spans both columns and grows both horizontally and vertically, so the region takes
        // whatever space the grid has left.
        grid.add(region, 0, rowCounter.incrementAndGet(), 2, 1);
    }

    public void addWrappedRegion(Region region) {
        // A null binding means the wrapping container is never bound and stays visible.
        addBoundRegion(null, region);
    }

    public void addBoundRegion(BooleanBinding visibilityBinding, Region region) {
        VBox container = new VBox(2, region);
        GridPane.setFillWidth(container, true);

        if (visibilityBinding != null) {
            // Binding managedProperty as well as visibility makes a hidden container give up its
            // row height; with visibility alone, an empty gap would remain.
            container.visibleProperty().bind(visibilityBinding);
            container.managedProperty().bind(visibilityBinding);
        }

        grid.add(container, 0, rowCounter.incrementAndGet(), 2, 1);
    }

    public void addButton(Button button) {
        // The button goes only in column 1, so column 0 of this row stays empty.
        int row = rowCounter.incrementAndGet();
        GridPane.setFillWidth(button, true);
        growRegions(button);
        grid.add(button, 1, row);
    }

    public void addTextFlowRow(ITranslationKey labelKey, DescribedParameter parameter, TextFlow textFlow, boolean doGrow) {
        int row = rowCounter.incrementAndGet();
        // The label is linked to the text flow, and its action forwards the parameter to
        // documentHandler. The parameter is captured per row, so each label documents its own
        // parameter.
        ComponentFactory.ControlLabel label = ComponentFactory.labelWithAction(labelKey, textFlow, () -> documentHandler.accept(parameter));
        // Top alignment keeps the label level with the first line of a control taller than one
        // line, such as wrapped text.
        GridPane.setValignment(label, VPos.TOP);
        GridPane.setHalignment(textFlow, HPos.LEFT);
        GridPane.setFillWidth(textFlow, true);

        grid.add(label, 0, row);
        grid.add(textFlow, 1, row);

        // With doGrow, the control stretches to the full column width instead of keeping its
        // preferred width.
        if (doGrow) growRegions(textFlow);
    }

    public void addControlRow(ITranslationKey labelKey, DescribedParameter parameter, Region control, boolean doGrow) {
        int row = rowCounter.incrementAndGet();
        ComponentFactory.ControlLabel label = ComponentFactory.labelWithAction(labelKey, control, () -> documentHandler.accept(parameter));
        GridPane.setValignment(label, VPos.TOP);
        GridPane.setHalignment(control, HPos.LEFT);
        GridPane.setFillWidth(control, true);

        grid.add(label, 0, row);
        grid.add(control, 1, row);

        if (doGrow) growRegions(control);
    }

    public void addGroupRow(ITranslationKey labelKey, DescribedParameter parameter, GroupSelector<?> selector, boolean doGrow) {
        int row = rowCounter.incrementAndGet();
        ComponentFactory.ControlLabel label = ComponentFactory.labelWithAction(labelKey, selector, () -> documentHandler.accept(parameter));
        GridPane.setValignment(label, VPos.TOP);
        GridPane.setHalignment(selector, HPos.LEFT);
        GridPane.setFillWidth(selector, true);

        grid.add(label, 0, row);
        grid.add(selector, 1, row);

        if (doGrow) growRegions(selector);
    }

    public void addDoubleSpinnerRow(ITranslationKey labelKey, DescribedParameter parameter, DoubleSpinner<?> spinner, boolean doGrow) {
        int row = rowCounter.incrementAndGet();
        ComponentFactory.ControlLabel label = ComponentFactory.labelWithAction(labelKey, spinner, () -> documentHandler.accept(parameter));
        GridPane.setValignment(label, VPos.TOP);
        GridPane.setHalignment(spinner, HPos.LEFT);
        GridPane.setFillWidth(spinner, true);

        grid.add(label, 0, row);
        grid.add(spinner, 1, row);

        if (doGrow) growRegions(spinner);
    }

    public void addSpinnerRow(ITranslationKey labelKey, DescribedParameter parameter, LabeledSpinner<?> spinner, boolean doGrow) {
        int row = rowCounter.incrementAndGet();
        ComponentFactory.ControlLabel label = ComponentFactory.labelWithAction(labelKey, spinner, () -> documentHandler.accept(parameter));
        GridPane.setValignment(label, VPos.TOP);
        GridPane.setHalignment(spinner, HPos.LEFT);
        GridPane.setFillWidth(spinner, true);

        grid.add(label, 0, row);
        grid.add(spinner, 1, row);

        if (doGrow) growRegions(spinner);
    }

    public void addComboRow(ITranslationKey labelKey, DescribedParameter parameter, BoundComboBox<?> comboBox, boolean doGrow) {
        int row = rowCounter.incrementAndGet();
        ComponentFactory.ControlLabel label = ComponentFactory.labelWithAction(labelKey, comboBox, () -> documentHandler.accept(parameter));
        GridPane.setValignment(label, VPos.TOP);
        GridPane.setHalignment(comboBox, HPos.LEFT);
        GridPane.setFillWidth(comboBox, true);

        grid.add(label, 0, row);
        grid.add(comboBox, 1, row);

        if (doGrow) growRegions(comboBox);
    }

    public void addCheckBoxPair(ITranslationKey labelKey, DescribedParameter parameter,
                                ITranslationKey label1, CheckBox checkBox1,
                                ITranslationKey label2, CheckBox checkBox2) {
        int row = rowCounter.incrementAndGet();

        // labelOnly is used because the label stands for two check boxes rather than one control;
        // each box is named through its accessible text instead.
        ComponentFactory.ControlLabel mainLabel = ComponentFactory.labelOnly(labelKey, () -> documentHandler.accept(parameter));
        GridPane.setValignment(mainLabel, VPos.TOP);

        checkBox1.setAccessibleText(label1.translation());
        checkBox2.setAccessibleText(label2.translation());

        GridPane.setFillWidth(checkBox1, true);
        GridPane.setFillWidth(checkBox2, true);
        // The two boxes sit 5 pixels apart inside one cell of column 1.
        HBox container = new HBox(5, checkBox1, checkBox2);

        grid.add(mainLabel, 0, row);
        grid.add(container, 1, row);
        growRegions(checkBox1);
        growRegions(checkBox2);
    }

    public void addComboPair(ITranslationKey labelKey, DescribedParameter parameter,
                             ITranslationKey label1, BoundComboBox<?> comboBox1,
                             ITranslationKey label2, BoundComboBox<?> comboBox2) {
        int row = rowCounter.incrementAndGet();

        ComponentFactory.ControlLabel mainLabel = ComponentFactory.labelOnly(labelKey, () -> documentHandler.accept(parameter));
        GridPane.setValignment(mainLabel, VPos.TOP);

        GridPane.setFillWidth(comboBox1, true);
        GridPane.setFillWidth(comboBox2, true);

        // Hidden labels for the individual combo boxes; only the main label is shown
        Node label1Control = ComponentFactory.labelWithAction(label1, comboBox1, null);
        // Being unmanaged, the invisible label takes no width in labelBox; setVisible alone would
        // still reserve its space.
        label1Control.setVisible(false);
        label1Control.setManaged(false);

        Node label2Control = ComponentFactory.labelWithAction(label2, comboBox2, null);
        label2Control.setVisible(false);
        label2Control.setManaged(false);
        HBox labelBox = new HBox(mainLabel, label1Control, label2Control);

        HBox container = new HBox(5, comboBox1, comboBox2);

        grid.add(labelBox, 0, row);
        grid.add(container, 1, row);
        growRegions(comboBox1);
        growRegions(comboBox2);
    }

    /**
     * A row of a label and any control. The label opens the parameter's documentation; a null
     * parameter gives a plain label (for example the empty label of a row that continues the one
     * above).
     */
    public void addRow(ITranslationKey labelKey, DescribedParameter parameter, Node control, boolean doGrow) {
        int row = rowCounter.incrementAndGet();
        // documentAction gives null for a null parameter, so the label has no documentation
        // action.
        Node label = ComponentFactory.labelWithAction(labelKey, control, documentAction(parameter));
        GridPane.setValignment(label, VPos.TOP);
        GridPane.setHalignment(control, HPos.LEFT);
        GridPane.setFillWidth(control, true);

        grid.add(label, 0, row);
        grid.add(control, 1, row);

        // Only a Region has the max width that growRegions sets, so any other kind of Node is left
        // at its preferred size even when doGrow is true.
        if (doGrow && control instanceof Region region) growRegions(region);
    }

    /**
     * A row of one label and two controls side by side (one per compared model). Each control
     * gets its own hidden label, so screen readers name it.
     */
    public void addRow(ITranslationKey labelKey, DescribedParameter parameter,
                       ITranslationKey label1, Node control1, ITranslationKey label2, Node control2) {
        // Both controls share a single grid row and a single cell in column 1.
        int row = rowCounter.incrementAndGet();
        Node mainLabel = ComponentFactory.labelOnly(labelKey, documentAction(parameter));
        GridPane.setValignment(mainLabel, VPos.TOP);

        Node label1Control = ComponentFactory.labelWithAction(label1, control1, null);
        label1Control.setVisible(false);
        label1Control.setManaged(false);
        Node label2Control = ComponentFactory.labelWithAction(label2, control2, null);
        label2Control.setVisible(false);
        label2Control.setManaged(false);
        HBox labelBox = new HBox(mainLabel, label1Control, label2Control);

        HBox container = new HBox(5, control1, control2);
        // HBox growth priority lets both controls share the container's extra width equally.
        for (Node control : List.of(control1, control2)) {
            HBox.setHgrow(control, Priority.ALWAYS);
        }
        grid.add(labelBox, 0, row);
        grid.add(container, 1, row);
    }

    /** Same as {@link #addRow(ITranslationKey, DescribedParameter, Node, boolean)}. */
    public void addField(ITranslationKey labelKey, DescribedParameter parameter, Node control, boolean doGrow) {
        addRow(labelKey, parameter, control, doGrow);
    }

    private Runnable documentAction(DescribedParameter parameter) {
        // A null parameter yields no action at all, rather than an action that would pass null to
        // the handler.
        return parameter == null ? null : () -> documentHandler.accept(parameter);
    }

    public void addCheckBoxRow(ITranslationKey labelKey, DescribedParameter parameter, CheckBox checkBox, boolean doGrow) {
        int row = rowCounter.incrementAndGet();
        ComponentFactory.ControlLabel label = ComponentFactory.labelWithAction(labelKey, checkBox, () -> documentHandler.accept(parameter));
        GridPane.setValignment(label, VPos.TOP);
        GridPane.setHalignment(checkBox, HPos.LEFT);

        grid.add(label, 0, row);
        grid.add(checkBox, 1, row);

        if (doGrow) growRegions(checkBox);
    }

    /**
     * Each check box gets its own row. For example, three boxes added starting at row 4 fill rows
     * 4, 5 and 6, with the label only on row 4. With no boxes, nothing is added and no row is
     * used.
     */
    public void addCheckBoxes(ITranslationKey labelKey, DescribedParameter parameter, CheckBox... checkBoxes) {
        boolean firstRow = true;
        for (CheckBox checkBox : checkBoxes) {
            int row = rowCounter.incrementAndGet();

            // Only the first check box gets the row label
            if (firstRow) {
                // The label is linked to the first check box only.
                ComponentFactory.ControlLabel label = ComponentFactory.labelWithAction(labelKey, checkBox, () -> documentHandler.accept(parameter));
                GridPane.setValignment(label, VPos.TOP);
                grid.add(label, 0, row);
                firstRow = false;
            }

            GridPane.setHalignment(checkBox, HPos.LEFT);
            grid.add(checkBox, 1, row);
        }
    }

    public void addBoundSpinnerRow(BooleanBinding visibilityBinding, ITranslationKey labelKey, LabeledSpinner<?> spinner) {
        int row = rowCounter.incrementAndGet();
        Node label = ControlLabels.labelFor(labelKey, spinner);
        // Only visibility is bound, not managed, so a hidden label and spinner still keep their
        // row height, unlike addBoundRegion.
        label.visibleProperty().bind(visibilityBinding);
        spinner.visibleProperty().bind(visibilityBinding);
        GridPane.setValignment(label, VPos.TOP);

        grid.add(label, 0, row);
        grid.add(spinner, 1, row);
    }

    public void addSpanningRegions(Region... regions) {
        // The arguments are evaluated left to right, so wrapRegions runs first. An empty call
        // throws before the counter moves, so no row is used.
        grid.add(wrapRegions(regions), 0, rowCounter.incrementAndGet(), 2, 1);
    }

    private void growRegions(Region... regions) {
        for (Region region : regions) {
            GridPane.setHgrow(region, Priority.ALWAYS);
            // Hgrow alone cannot widen a node past its max width, so the max width is raised to
            // Double.MAX_VALUE as well.
            region.setMaxWidth(Double.MAX_VALUE);
        }
    }

    public void addHeading(ITranslationKey labelKey) {
        // Passes no visibility binding to the shared heading code.
        addBoundHeading(labelKey, null);
    }

    public void addBoundHeading(ITranslationKey labelKey, BooleanBinding visibilityBinding) {
        // The label gets the accent style and is built from the key and the optional binding.
        Label label = ControlFactory.markReadable(ControlFactory.conditionalLabel(labelKey, visibilityBinding, StyleClass.ACCENT));
        HBox.setHgrow(label, Priority.ALWAYS);
        label.setMaxWidth(Double.MAX_VALUE);
        // A minimum height of 50 keeps each heading row at least that tall, so section headings
        // stand apart from the rows around them.
        label.setMinHeight(50);

        // Headings span both columns like a section title.
        grid.add(label, 0, rowCounter.incrementAndGet(), 2, 1);
    }

    private void setColumnWidths(HPos[] alignments, Double[] widthPreferences, Double[] widthProportions) {
        // The assert is checked only when assertions are enabled. The loop runs over
        // widthProportions, so alignments must be at least as long; widthPreferences is not read.
        assert widthProportions != null;

        for (int index = 0; index < widthProportions.length; ++index) {
            ColumnConstraints constraint = new ColumnConstraints();
            constraint.setFillWidth(true);
            // With the values given in the constructor, the percentages 40 and 60 add up to 100
            // and fill the grid width.
            constraint.setPercentWidth(widthProportions[index]);
            constraint.setHalignment(alignments[index]);
            grid.getColumnConstraints().add(constraint);
        }
    }

    private Region wrapRegions(Region... elements) {
        // One region is returned as is, several are placed in an HBox with the "hbox" style class,
        // and zero regions throw IllegalArgumentException.
        if (elements.length == 1) return elements[0];
        else if (elements.length > 1) {
            HBox hbox = new HBox(elements);
            hbox.getStyleClass().add("hbox");
            return hbox;
        } else throw new IllegalArgumentException();
    }
}
