package com.solrirel.ui.license4;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableSet;
import javafx.collections.SetChangeListener;
import javafx.collections.WeakListChangeListener;
import javafx.collections.WeakSetChangeListener;
import javafx.scene.Node;

/**
 * Implementors must keep every object passed to addChild strongly reachable for as long as they
 * observe.
 */
public interface Resizable {

    /**
     * Nimmt einen Listener entgegen, der nur schwach registriert wurde,
     * damit eine starke Referenz auf ihn erhalten bleibt.
     * 
     * @param child Der zu haltende Listener
     */
    void addChild(Object child);

    /**
     * Fügt einen Beobachter hinzu, der aktiviert wird, wenn sich die Elemente in <code>set</code> ändern.
     * Das Runnable wird zusätzlich sofort einmal ausgeführt.
     * 
     * @param set      the set to observe
     * @param onChange the Runnable to execute on changes
     */
    default <T> void observe(ObservableSet<T> set, Runnable onChange) {
        SetChangeListener<T> o = new SetChangeListener<T>() {

            @Override
            public void onChanged(SetChangeListener.Change<? extends T> change) {
                checkModelThread();
                onChange.run();
            }
        };
        // Registered weakly so the observed collection does not keep this object alive; addChild
        // holds the strong reference, without which the listener could be collected and updates
        // would silently stop.
        set.addListener(new WeakSetChangeListener<T>(o));
        addChild(o);
        // Run once immediately so the state reflects the current contents before any change
        // arrives.
        onChange.run();
    }

    default <T> void observe(ObservableList<T> list, Runnable onChange) {
        ListChangeListener<T> o = new ListChangeListener<T>() {

            @Override
            public void onChanged(ListChangeListener.Change<? extends T> change) {
                checkModelThread();
                onChange.run();
            }
        };
        list.addListener(new WeakListChangeListener<T>(o));
        addChild(o);
        onChange.run();
    }

    default <T> void observe(ObservableValue<T> list, Runnable onChange) {
        ChangeListener<T> o = new ChangeListener<T>() {
            @Override
            public void changed(ObservableValue<? extends T> observable, T oldValue, T newValue) {
                checkModelThread();
                onChange.run();
            }
        };
        list.addListener(new WeakChangeListener<T>(o));
        addChild(o);
        onChange.run();
    }

    /**
     * Only checked when assertions are enabled; otherwise wrong-thread changes pass unnoticed.
     */
    static void checkModelThread() {
        assert Platform.isFxApplicationThread() : "Model changed outside of the JavaFX Application Thread: " + Thread.currentThread().getName();
    }
    static void checkSceneThread(Node node) {
        // Nodes not attached to a scene may be changed from any thread.
        assert node.getScene() == null || Platform.isFxApplicationThread() : "Scene graph changed outside of the JavaFX Application Thread: " + Thread.currentThread().getName();
    }
}
