/*
 * Shows an export options dialog whose five properties are loaded from the stored preferences in
 * the constructor, bound to one combo box and four checkboxes in buildContent, and turned into an
 * ExcelExportSettings when the dialog closes. resultFor passes the pressed button to
 * collectSettings. On EXPORT, collectSettings first writes the four boolean options back to the
 * preferences and then maps each boolean to YesNo. Any other button yields null and leaves the
 * preferences untouched.
 */
package com.solrirel.integrity.checks;

import com.solrirel.api.enums.NumberLocale;
import com.solrirel.api.enums.YesNo;
import com.solrirel.api.preferences.SolriRelPreferences;
import com.solrirel.app.AppContext;
import com.solrirel.common.i18n.Messages;
import com.solrirel.ui.components.controls.ControlFactory;
import com.solrirel.ui.dialogs.AbstractDialog;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Dimension2D;
import javafx.scene.layout.VBox;

public class ExcelExportDialog extends AbstractDialog {
    /**
     * Holds the selected number locale; the combo box built in buildContent is bound to this
     * property, so a selection lands here directly.
     */
    private SimpleObjectProperty<NumberLocale> numberLocale = new SimpleObjectProperty<>();
    private BooleanProperty excludeLargeMatrices = new SimpleBooleanProperty();
    private BooleanProperty renderPlainLayout = new SimpleBooleanProperty();
    private BooleanProperty renderGraphs = new SimpleBooleanProperty();
    private BooleanProperty renderModelImage = new SimpleBooleanProperty();

    public ExcelExportDialog() {
        super(Messages.ExcelExportDialog_excel_export, DialogButton.CANCEL, DialogButton.EXPORT);
        // Each option starts from its stored preference value, so the dialog reopens with the last
        // exported choices.
        SolriRelPreferences preferences = AppContext.getInstance().getPreferences();
        excludeLargeMatrices.set(preferences.getExcludeLargeMatrices());
        renderGraphs.set(preferences.getExcelExportRenderGraphs());
        renderModelImage.set(preferences.getExcelExportRenderModelImage());
        renderPlainLayout.set(preferences.getExcelExportRenderPlainLayout());
        numberLocale.set(preferences.getNumberLocale());
    }

    protected ExcelExportSettings collectSettings(DialogButton button) {
        ExcelExportSettings result = null;

        // Only the export button produces settings; cancel returns null without saving anything.
        if (button == DialogButton.EXPORT) {
            savePreferences();
            // True maps to YesNo.YES and false to YesNo.NO; the constructor takes
            // exclude-large-matrices, plain layout, locale, graphs, model image in that order,
            // which differs from the field order.
            result = new ExcelExportSettings(excludeLargeMatrices.get() ? YesNo.YES : YesNo.NO,
                    renderPlainLayout.get() ? YesNo.YES : YesNo.NO, numberLocale.get(), renderGraphs.get() ? YesNo.YES : YesNo.NO,
                    renderModelImage.get() ? YesNo.YES : YesNo.NO);
        }

        return result;
    }

    @Override
    protected void buildContent(VBox vbox) {
        vbox.getChildren().add(ControlFactory.labeledVBox(Messages.ExcelExportDialog_number_format, ControlFactory
                .boundComboBox(NumberLocale.values(), numberLocale, NumberLocale::getDescription)));
        vbox.getChildren().add(
                ControlFactory.wrappingCheckBox(Messages.ExcelExportDialog_exclude_large_matrices, excludeLargeMatrices));
        vbox.getChildren()
                .add(ControlFactory.wrappingCheckBox(Messages.ExcelExportDialog_render_model_image, renderModelImage));
        vbox.getChildren().add(ControlFactory.wrappingCheckBox(Messages.ExcelExportDialog_render_graphs, renderGraphs));
        vbox.getChildren()
                .add(ControlFactory.wrappingCheckBox(Messages.ExcelExportDialog_plain_layout, renderPlainLayout));
    }

    @Override
    protected Dimension2D preferredSize() {
        // Fixed preferred size of 550 by 300.
        return new Dimension2D(550, 300);
    }

    private void savePreferences() {
        // Stores only the four checkbox values through the context's update callback; the locale
        // choice travels only in the returned settings.
        AppContext.getInstance().updatePreferences(p -> {
            p.setExcludeLargeMatrices(excludeLargeMatrices.get());
            p.setExcelExportRenderGraphs(renderGraphs.get());
            p.setExcelExportRenderModelImage(renderModelImage.get());
            p.setExcelExportRenderPlainLayout(renderPlainLayout.get());
        });
    }

    @Override
    protected Object resultFor(DialogButton button) {
        // The dialog result is the settings object, or null when the dialog was not closed with
        // export.
        return collectSettings(button);
    }
}
