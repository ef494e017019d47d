package com.solrirel.ui.license4;

import java.util.ArrayList;

import com.solrirel.model.graphic.GraphicModel;

import javafx.collections.ListChangeListener;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.QuadCurveTo;

/**
 * Spiegelpfad für spiegelnde Verbindungen.
 * 
 * <p>
 * Erbt von JavaFX Path und spiegelt die Elemente des Original-Verbindungspfads.
 * Der Pfad ist unsichtbar (Deckkraft 0), hat eine Strichbreite von 10 und
 * empfängt Mausereignisse.
 * </p>
 * 
 */
public class MirroredPath extends Path implements UiElement {
    
    /**
     * Der Controller der gespiegelten Verbindung.
     */
    private ConnectionController controller;
    
    /**
     * Erstellt einen neuen Spiegelpfad.
     * 
     * @param controller Der Controller der gespiegelten Verbindung
     */
    public MirroredPath(ConnectionController controller) {
        this.controller = controller;
        
        // Unmanaged, so a parent layout never moves or resizes this path; its position comes only
        // from the bound element coordinates.
        setManaged(false);
        setPickOnBounds(false);
        setMouseTransparent(false);
        // With opacity 0 and picking by shape instead of bounds, the 10-pixel stroke acts as an
        // invisible, wider hit area along the connection line that still receives mouse events.
        setStrokeWidth(10);
        setOpacity(0);
        
        // Auf Änderungen der Verbindungselemente reagieren
        controller.getElements().addListener((ListChangeListener<PathElement>) ch -> rebuildElements());
        // The listener fires only on later list changes, so the mirror is built once here from the
        // current elements.
        rebuildElements();
        
        ChangeBinder.bind(this, controller.getConnection());
    }
    
    /**
     * Gibt das Modell zurück.
     * 
     * @return Das GraphicModel der gespiegelten Verbindung
     */
    @Override
    public GraphicModel getModel() {
        return controller.getConnection();
    }
    
    /**
     * Gibt das Element zurück.
     * 
     * @return Das UiElement der gespiegelten Verbindung
     */
    @Override
    public UiElement getElement() {
        return controller;
    }
    
    /**
     * Baut die Pfadelemente neu auf.
     */
    private void rebuildElements() {
        // Clearing first keeps each source element mirrored exactly once. Coordinates are bound,
        // so moving points needs no rebuild; only adding or removing elements does.
        getElements().clear();
        var list = new ArrayList<PathElement>();
        
        // Element types other than MoveTo, LineTo and QuadCurveTo are skipped and do not appear in
        // the mirror.
        for (var element : controller.getElements()) {
            if (element instanceof MoveTo) {
                var moveTo = new MoveTo();
                moveTo.xProperty().bind(((MoveTo) element).xProperty());
                moveTo.yProperty().bind(((MoveTo) element).yProperty());
                list.add(moveTo);
            } else if (element instanceof LineTo) {
                var lineTo = new LineTo();
                lineTo.xProperty().bind(((LineTo) element).xProperty());
                lineTo.yProperty().bind(((LineTo) element).yProperty());
                list.add(lineTo);
            } else if (element instanceof QuadCurveTo) {
                var curveTo = new QuadCurveTo();
                curveTo.xProperty().bind(((QuadCurveTo) element).xProperty());
                curveTo.yProperty().bind(((QuadCurveTo) element).yProperty());
                curveTo.controlXProperty().bind(((QuadCurveTo) element).controlXProperty());
                curveTo.controlYProperty().bind(((QuadCurveTo) element).controlYProperty());
                list.add(curveTo);
            }
        }
        // Added in one call, so listeners see a single change instead of one per element.
        getElements().addAll(list);
    }

    /**
     * Gibt die Zeichentiefe zurück.
     * 
     * @return Die Zeichentiefe (110)
     */
    @Override
    public int getDepth() {
        return 110;
    }
}
