package com.solrirel.ui.license4;

import com.solrirel.SolriRelApplication;
import com.solrirel.common.i18n.Messages;
import com.solrirel.ui.components.controls.ControlFactory;
import com.solrirel.ui.dialogs2.StyleClass;
import com.solrirel.app.AppContext;

import java.util.Optional;

import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.commons.lang3.StringUtils;

/**
 * Borderless, application-modal window for editing a name. It resizes itself to the text and stays
 * horizontally centred on the anchor point.
 */
public class RenameDialog extends Stage {

	private static final double MIN_WIDTH = 300;
	private static final double MAX_WIDTH = 480;

	// horizontal space reserved around the text
	private static final double PADDING = 48;

	private String result;
	private TextArea textArea;
	private VBox container;
	private Point2D anchorPoint;

	public RenameDialog(String text, Point2D anchorPoint) {
		this.anchorPoint = anchorPoint;

		initStyle(StageStyle.UNDECORATED);
		initModality(Modality.APPLICATION_MODAL);
		initOwner(SolriRelApplication.getPrimaryStage());

		setResizable(false);

		// A null text starts the area empty.
		textArea = new TextArea(StringUtils.trimToEmpty(text));
		textArea.setTooltip(new Tooltip(Messages.PathModelEditor_rename_help_text.translation()));
		textArea.setWrapText(true);
		textArea.setPrefRowCount(1);

		container = new VBox();
		container.setFillWidth(true);
		container.setPadding(new Insets(5));
		container.setAlignment(Pos.CENTER);
		ColorParser.style() //
			.background("-color-neutral-muted")
			.borderWidth(1)
			.borderColor("-color-border-default")
			.rounded()
			.applyTo(container);

		container.getChildren().add(textArea);

		Label label = ControlFactory.label(Messages.PathModelEditor_press_enter_to_proceed, StyleClass.TEXT_INFO);
		label.setWrapText(true);
		label.setMinWidth(0);
		label.setMinHeight(Region.USE_PREF_SIZE);
		label.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(label, Priority.ALWAYS);

		Button button = new Button(Messages.common_ok.translation());
		button.setMinWidth(Region.USE_PREF_SIZE);
		button.setOnAction(event -> {
			result = textArea.getText();
			close();
		});

		HBox box = new HBox(8, label, button);
		box.setAlignment(Pos.CENTER_LEFT);
		box.setPadding(new Insets(5, 0, 0, 0));

		container.getChildren().add(box);

		// A filter runs before the TextArea's own key handling, so Enter and Escape can be
		// consumed before they edit the text.
		textArea.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
			switch (event.getCode()) {
			case ESCAPE:
				event.consume();
				// A null result makes showAndGetResult return an empty Optional.
				result = null;
				close();
				break;

			case ENTER:
				// ALT+Enter and CTRL+Enter insert a new line.
				if (!event.isAltDown() && !event.isControlDown()) {
					event.consume();

					result = textArea.getText();
					close();
				} else {
					// Alt+Enter and Ctrl+Enter put the line break in by hand at the caret.
					int caretPosition = textArea.getCaretPosition();
					textArea.insertText(caretPosition, "\n");

					event.consume();
				}

				break;
			}
		});

		Scene scene = new Scene(container);
		AppContext.getInstance().applyStylesheets(scene);
		setScene(scene);
		
		// Runs after setScene so that stylesheet fonts reach textArea.getFont() before the first
		// measurement.
		textArea.applyCss();
		resizeToText();
		textArea.textProperty().addListener((observable, oldValue, newValue) -> resizeToText());

		// Y is fixed once. X is recomputed on every resize.
		setY(anchorPoint.getY());

		textArea.requestFocus();
		textArea.positionCaret(textArea.getText().length());
	}

	/**
	 * Updates the window's size and location based on the current text.
	 *
	 * Overview of steps taken:
	 *  * width
	 *    * compute text size in every line
	 *    * account for padding
	 *    * constrain to minimum and maximum values
	 *  * num rows
	 *    * compute text size in every line with actual width
	 *    * measure height of row
	 *    * measure height of text
	 *    * round to suitable number of rows
	 *  * window size
	 *    * size scene
	 *  * window location
	 *    * compute from width
	 */
	private void resizeToText() {
		var content = textArea.getText() != null ? textArea.getText() : "";

		// various measurements
		var text = new Text();
		text.setFont(textArea.getFont());

		var lineWidth = 0.0;
		// The -1 limit keeps trailing empty lines, so "a\n" counts as two lines.
		var lines = content.split("\n", -1);
		for (var line : lines) {
			text.setText(line);
			lineWidth = Math.max(lineWidth, text.getLayoutBounds().getWidth());
		}

		// width
		var width = Math.min(MAX_WIDTH, Math.max(MIN_WIDTH, lineWidth + PADDING));

		// text height
		var rowHeight = 0.0;
		text.setText("X");
		rowHeight = text.getLayoutBounds().getHeight();
		// The trailing space keeps an empty last line from measuring as zero height. Wrapping uses
		// the same inner width that the text area gets.
		text.setText(content + " ");
		text.setWrappingWidth(width - PADDING);
		// Rows are total height divided by one row's height. For example, 54 / 18 gives 3. A zero
		// row height falls back to 1 row.
		var rows = rowHeight > 0 ? (int) Math.round(text.getLayoutBounds().getHeight() / rowHeight) : 1;

		// set size
		container.setMinWidth(width);
		// Min, pref and max are equal, so the layout cannot widen or narrow the window past the
		// computed width.
		container.setPrefWidth(width);
		container.setMaxWidth(width);

		// resize textarea by directly setting the prefRowCount
		textArea.setPrefRowCount(Math.max(1, rows));

		// resize window
		sizeToScene();

		// keep horizontally centered
		setX(anchorPoint.getX() - width / 2.0);
	}

	public Optional<String> showAndGetResult() {
		showAndWait();

		// OK and Enter give the text, even when it is empty. Escape or any other close gives an
		// empty result.
		return Optional.ofNullable(result);
	}
}
