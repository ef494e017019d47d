/*
 * Shows the text of an ExternalLabel model in a box placed below a host node, and keeps its
 * offsets, styles, text and position in step with both. The constructor copies the model's offsets
 * and binds the border style, font style and text to model properties. It then hands host
 * geometry, text, font style and offsets to observe together with layoutLabel, which recomputes
 * position, size and centre. Highlighting is mirrored onto the host, and JavaFX asks
 * createDefaultSkin for a LabelSkin when no skin is set.
 */
package com.solrirel.ui.license4;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Point2D;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;

import com.solrirel.model.graphic.ExternalLabel;
import com.solrirel.model.graphic.GraphicModel;

public class LabelControl extends Control implements Highlightable<ExternalLabel>, Resizable {

    /**
     * Also a dependency of the border style binding, so toggling it makes that binding recompute.
     */
    private BooleanProperty highlighted = new SimpleBooleanProperty();

    private ExternalLabel model;

    private ParentNode host;

    private final StringProperty borderStyle = new SimpleStringProperty("");

    private final StringProperty fontStyle = new SimpleStringProperty("");

    private final StringProperty text = new SimpleStringProperty();

    /**
     * Filled from the model by updateFromModel and added to the default position in layoutLabel.
     */
    private final DoubleProperty offsetX = new SimpleDoubleProperty(0.0);

    private final DoubleProperty offsetY = new SimpleDoubleProperty();

    /**
     * Centre of the label box in the same coordinates passed to relocate, rewritten by every
     * layoutLabel run.
     */
    private final ObjectProperty<Point2D> center = new SimpleObjectProperty<>();

    private final BooleanProperty displayed = new SimpleBooleanProperty();

    private List<Object> children = new ArrayList<>();

    public LabelControl(ExternalLabel model, ParentNode host) {
        this.model = model;
        this.host = host;
        setFocusTraversable(false);
        setPickOnBounds(true);
        // Visibility follows the host, so hiding the host hides its label.
        visibleProperty().bind(host.visibleProperty());
        updateFromModel();       
        
        borderStyle.bind(createBorderStyleBinding());
        fontStyle.bind(createFontStyleBinding());
        textProperty().bind(model.getTextSource().textProperty());
        // Model offset changes are copied into offsetX and offsetY, which are themselves observed
        // for layout below.
        observe(model.offsetXProperty(), this::updateFromModel);
        observe(model.offsetYProperty(), this::updateFromModel);
        updateFromModel();
        // Each of these changes reruns layoutLabel; the direct call after them places the label
        // once before any of them changes.
        observe(host.widthProperty(), this::layoutLabel);
        observe(host.heightProperty(), this::layoutLabel);
        observe(host.layoutXProperty(), this::layoutLabel);
        observe(host.layoutYProperty(), this::layoutLabel);
        observe(textProperty(), this::layoutLabel);
        observe(fontStyle, this::layoutLabel);
        observe(offsetX, this::layoutLabel);
        observe(offsetY, this::layoutLabel);
        layoutLabel();
        ChangeBinder.observe(this, this);
    }

    private void updateFromModel() {
        setOffsetX(model.getOffsetX());
        setOffsetY(model.getOffsetY());
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new LabelSkin(this);
    }

    private StringBinding createFontStyleBinding() {
        return Bindings.createStringBinding(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return computeFontStyle();
            }

            private String computeFontStyle() throws Exception {
                // Passes the model's font size with a delta of -4, plus the bold, italic, colour
                // and underline settings, to ColorParser and uses its string form. The binding
                // recomputes when any of the five listed model properties changes.
                return ColorParser.builder()
                        .fontSize(model.getFontSize())
                        .fontSizeDelta(-4)
                        .bold(model.getFontBold())
                        .italic(model.getFontItalic())
                        .textColor(model.getInnerTextColor())
                        .underlined(model.getFontUnderlined())
                        .build().toString();
            }
        }, model.fontSizeProperty(), model.fontBoldProperty(), model.fontItalicProperty(), model.innerTextColorProperty(), model.fontUnderlinedProperty());
    }

    private StringBinding createBorderStyleBinding() {
        return Bindings.createStringBinding(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return computeBorderStyle();
            }

            private String computeBorderStyle() throws Exception {
                // The border width is truncated to an int and negatives become 0; for example 2.7
                // gives 2 and -3 gives 0.
                ColorParser.Style style = ColorParser.builder().backgroundColor(model.getBackgroundColor())
                        .borderColor(model.getBorderColor())
                        .borderWidth(Math.max(0, model.getBorderWidth().intValue()));
                ColorParser result = style.build();
                if (highlighted.get()) {
                    style.backgroundColor(ColorParser.highlightColor(model.getBackgroundColor()));
                }
                return result.toString();
            }
        }, model.backgroundColorProperty(), model.borderColorProperty(), model.borderWidthProperty(), model.borderStyleProperty(), highlighted);
    }

    public final BooleanProperty displayedProperty() {
        return this.displayed;
    }

    public ExternalLabel getModel() {
        return model;
    }

    public ParentNode getHost() {
        return host;
    }

    public final double getOffsetX() {
        return this.offsetXProperty().get();
    }

    public final double getOffsetY() {
        return this.offsetYProperty().get();
    }

    public final String getText() {
        return this.textProperty().get();
    }

    public final boolean isDisplayed() {
        return this.displayed.get();
    }

    public StringProperty fontStyleProperty() {
        return fontStyle;
    }

    public final DoubleProperty offsetXProperty() {
        return this.offsetX;
    }

    public final DoubleProperty offsetYProperty() {
        return this.offsetY;
    }

    // Places the label centred below the host, shifted by the offsets, and sizes it to the text plus border.
    private void layoutLabel() {
        Point2D textSize = TextMeasurer.measure(getText(), fontStyle.get());
        double textWidth = textSize.getX();
        double textHeight = textSize.getY();
        // Centres the text horizontally on the host. Example: host layoutX 100, width 80, text
        // width 40 gives 100 + (40 - 80) * -1 / 2 = 120, so the text spans 120 to 160 inside 100
        // to 180. The label sits 10 units below the host's bottom edge.
        double baseX = host.getLayoutX() + (textWidth - host.getWidth()) * -1 / 2;
        double baseY = host.getLayoutY() + host.getHeight() + 10;
        double posX = baseX + offsetX.get();
        double posY = baseY + offsetY.get();
        relocate(posX, posY);
        // The border is added on both sides; border width 2 with text 40 by 16 gives a 44 by 20
        // box.
        double boxWidth = textWidth + 2.0 * model.getBorderWidth().intValue();
        double boxHeight = textHeight + 2.0 * model.getBorderWidth().intValue();
        setSize(boxWidth, boxHeight);
        Point2D center = new Point2D(posX + boxWidth / 2, posY + boxHeight / 2);
        this.center.set(center);
    }

    public Point2D getCenter() {
        return this.center.get();
    }

    public final void setDisplayed(boolean displayed) {
        this.displayedProperty().set(displayed);
    }

    @Override
    public void setHighlighted(boolean highlighted) {
        // The host is cleared only when this label goes from highlighted to not highlighted;
        // setting true always highlights the host, even if already on.
        if (this.highlighted.get() && !highlighted) {
            this.host.setHighlighted(false);
        }
        this.highlighted.set(highlighted);
        if (highlighted) {
            this.host.setHighlighted(true);
        }
    }

    public final void setOffsetX(double value) {
        this.offsetXProperty().set(value);
    }

    public final void setOffsetY(double value) {
        this.offsetYProperty().set(value);
    }

    @Override
    public void setSize(double width, double height) {
        // Min and max are pinned to the same size so no layout can stretch or shrink the label;
        // resize applies it immediately.
        this.setMinSize(width, height);
        this.setMaxSize(width, height);
        resize(width, height);
    }

    /**
     * The constructor binds text to the model's text source, and JavaFX rejects a direct set on a
     * bound property while that binding stands.
     */
    public final void setText(String value) {
        this.textProperty().set(value);
    }

    public StringProperty borderStyleProperty() {
        return borderStyle;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    public final StringProperty textProperty() {
        return this.text;
    }

    @Override
    public void addChild(Object child) {
        this.children.add(child);
    }

    @Override
    public GraphicModel getGraphicModel() {
        // Returns the ExternalLabel, so callers typed to GraphicModel reach the same model as
        // getModel.
        return getModel();
    }

}
