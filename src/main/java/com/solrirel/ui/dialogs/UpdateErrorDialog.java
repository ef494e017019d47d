/*
 * Shows an error dialog with a single Close button and a centred message saying the update could
 * not be downloaded, built by TextFlowFactory together with the downloads page address.
 */
package com.solrirel.ui.dialogs;

import com.solrirel.common.i18n.Messages;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;

import com.solrirel.files.TextFlowFactory;

public class UpdateErrorDialog extends AbstractDialog {

    public UpdateErrorDialog() {
        super(Messages.common_error, DialogButton.CLOSE);
    }

    protected Boolean isCancelOption(final DialogButton option) {
        return option == DialogButton.CLOSE;
    }

    @Override
    protected void buildContent(final VBox container) {
        container.setPadding(new Insets(25));
        container.setSpacing(4.0d);
        container.setAlignment(Pos.CENTER);

        final TextFlow message = TextFlowFactory.createTextFlow(Messages.Update_update_could_not_be_downloaded_msg, "https://www.product.example/downloads");

        container.getChildren().add(message);
    }

    /**
     * The result is TRUE when Close was chosen and FALSE for any other value, including a null
     * button.
     */
    @Override
    protected Object resultFor(final DialogButton nq) {
        return isCancelOption(nq);
    }
}
