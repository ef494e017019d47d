/*
 * Subclasses supply the three parts, and buildLayout stacks them top to bottom. Any part that
 * comes back null is skipped, and the content is wrapped in a scroll pane that takes the spare
 * vertical space.
 */
package com.solrirel.ui.components.update;

import java.util.Optional;

import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import com.solrirel.ui.DetailContent;
import com.solrirel.ui.DetailFooter;

/**
 * Base class for workbench detail panes: header, scrollable content and footer.
 */
public abstract class DetailPane extends VBox {

    protected abstract Node createHeader();

    protected abstract DetailContent createContent();

    protected abstract DetailFooter createFooter();

    /**
     * Nothing here calls this, so a subclass must invoke it when its create methods can run;
     * calling it twice appends a second set of children.
     */
    protected void buildLayout() {
        getStyleClass().add("workbench-detail");

        Optional.ofNullable(createHeader()).ifPresent(header -> getChildren().add(header));

        Optional.ofNullable(createContent()).ifPresent(content -> {
            ScrollPane scrollPane = new ScrollPane(content);
            scrollPane.setFitToHeight(true);
            scrollPane.setFitToWidth(true);
            VBox.setVgrow(scrollPane, Priority.ALWAYS);
            getChildren().add(scrollPane);
        });

        Optional.ofNullable(createFooter()).ifPresent(footer -> getChildren().add(footer));
    }
}
