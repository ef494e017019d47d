package com.solrirel.ui.charts;

import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.chart.XYChart;

public abstract class ChartLayer {
    private final String name;
    private final ChartCoordinate[] series;
    private final ChartMarker[] markers;
    private final BooleanProperty visible = new SimpleBooleanProperty(true);


    public ChartLayer(String name, ChartCoordinate[] series, ChartMarker[] markers) {
        this.name = name;
        this.series = series;
        this.markers = markers;
    }
    public String getName() { return name; }

    public ChartCoordinate[] getSeries() { return series; }

    public ChartMarker[] getMarkers() { return markers; }

    public BooleanProperty visibleProperty() { return visible; }
    public void toggleVisible() { visible.set(!visible.get()); }
    public boolean isVisible() { return visible.get(); }
    public abstract StringBinding createLabelBinding();

    public abstract void addTo(XYChart chart);
    public abstract void clearFrom(XYChart chart);

    public abstract void accept(ChartTypeVisitor visitor);

    // Reports the layer's name, visibility property and label binding
    // to the visitor.
    public void accept(LayerVisitor visitor) {
        visitor.visitLayer(name, visible, createLabelBinding());
    }

    /**
     * {@link LayerVisibility.VisibilityVisitor} protocol hook. Template Method: the base
     * class always reports the layer's visibility property; subclasses
     * implement {@link #onAccept(LayerVisibility.VisibilityVisitor)} to additionally report
     * anything else they need to.
     */
    public final void accept(LayerVisibility.VisibilityVisitor visitor)
    {
        visitor.visit(visible);
        onAccept(visitor);
    }

    /**
     * Subclass-specific visibility reporting, called after the base class
     * has reported the layer's own visibility property.
     */
    protected abstract void onAccept(LayerVisibility.VisibilityVisitor visitor);
}
