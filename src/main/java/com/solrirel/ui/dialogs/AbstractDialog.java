/*
 * Builds and runs a modal JavaFX dialog that returns a typed result. showDialog creates a fresh
 * stage and has the subclass fill the body through buildContent. It then appends an error label, a
 * row of buttons and an optional progress bar, and blocks in showAndWait until the window closes.
 * A button press stores resultFor(button) before closing, so closing any other way yields an empty
 * Optional. Subclasses shape buttons through disabledWhen, visibleWhen, actionFilter and
 * configureButton, and size through preferredSize, which resizeToPreferred reapplies whenever the
 * error message changes. While the dialog shows, the owner's root is locked if it is a
 * LockablePane, and a ModalPane in the same root hosts documentation popups.
 */
package com.solrirel.ui.dialogs;

import atlantafx.base.controls.ModalPane;

import com.solrirel.SolriRelApplication;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;

import java.util.Optional;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableBooleanValue;
import javafx.beans.value.ObservableDoubleValue;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Dimension2D;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * E is the type of value that resultFor hands back for a pressed button and that showDialog wraps
 * in an Optional.
 */
public abstract class AbstractDialog<E> {

	/**
	 * Created anew by each showDialog call, so it is null until the first show; getStage,
	 * getOwnerWindow and resizeToPreferred all allow for that.
	 */
	private Stage dialogStage;
	private StackPane rootPane;
	/**
	 * Translation key whose text becomes the window title; setTitleKey replaces it for the open
	 * stage and for later shows.
	 */
	private ITranslationKey license;

	/**
	 * Rendered in exactly this array order, because showDialog clears the ButtonBar's platform
	 * button ordering.
	 */
	private final DialogButton[] buttons;
	/**
	 * Null means no error; any non-null key shows its translation in the error label and makes the
	 * window resize to fit.
	 */
	private final ObjectProperty<ITranslationKey> errorMessage = new SimpleObjectProperty<>();
	private ModalPane modalPane;
	/**
	 * Reset to null at the start of each showDialog and set only by a button's action handler,
	 * which is what makes the returned Optional empty for other ways of closing.
	 */
	private E result;
	private VBox contentBox;

	/**
	 * 
	 * @param license The dialog title
	 * @param buttons The buttons of the dialog
	 */
	protected AbstractDialog(ITranslationKey license, DialogButton... buttons) {
		this.license = license;
		this.buttons = buttons;
		// the error line takes or gives back its space: the window follows
		errorMessage.addListener((o, before, now) -> resizeToPreferred());
	}

	/**
	 * Closes this dialog.
	 */
	public void requestClose() {
		// Leaves result as it is, so unless a button already set it, showDialog returns an empty
		// Optional.
		closeStage();
	}
	
	protected void configureButton(DialogButton button, Button javafxButton) {
		// overwrite for customizing
	}

	/**
	 * Null leaves the button enabled; a non-null value is bound to the button's disable property
	 * for as long as the dialog exists.
	 */
	protected ObservableValue<Boolean> disabledWhen(DialogButton type) {
		return null;
	}

	/**
	 * The filter runs before the handler that stores the result and closes; consuming the event in
	 * the filter stops both, which keeps the dialog open.
	 */
	protected EventHandler<ActionEvent> actionFilter(DialogButton type) {
		return null;
	}

	/**
	 * A non-null value drives both visible and managed, so a hidden button also gives up its place
	 * in the row.
	 */
	protected ObservableValue<Boolean> visibleWhen(DialogButton type) {
		return null;
	}

	/**
	 * Called when that button is pressed; returning null makes showDialog return an empty
	 * Optional.
	 */
	protected abstract E resultFor(DialogButton type);

	/**
	 * Called once per showDialog, before the error label is added, so the error label always stays
	 * last in the body.
	 */
	protected abstract void buildContent(VBox dialogContentContainer);

	/**
	 * Null keeps the size computed from the content; a non-null value becomes the root pane's
	 * preferred size on every resize.
	 */
	protected Dimension2D preferredSize() {
		return null;
	}

	protected ObjectProperty<ITranslationKey> errorMessageProperty() {
		return errorMessage;
	}

	/**
	 * Optional progress indicator for long-running operations. Returns null by
	 * default (no progress bar shown).
	 */
	protected ObservableDoubleValue progressValue() {
		return null;
	}

	/**
	 * Whether the progress indicator is visible. Returns null by default.
	 */
	protected ObservableBooleanValue progressVisible() {
		return null;
	}

	protected Window getOwnerWindow() {
		return dialogStage != null ? dialogStage.getOwner() : null;
	}

	/**
	 * Returns the dialog's own stage. Available after showDialog() is called.
	 */
	protected Stage getStage() {
		return dialogStage;
	}

	/**
	 * Override to use TRANSPARENT style for a floating dialog. Default returns
	 * DECORATED (native title bar).
	 */
	protected StageStyle getStageStyle() {
		return StageStyle.DECORATED;
	}

	/**
	 * Creates and returns the button row node. Override to customize the button
	 * row. Default creates a right-aligned HBox with optional progress bar
	 * followed by the button bar.
	 *
	 * @param buttonBar The configured ButtonBar containing the buttons
	 * @return The node to place in the contentBox below the body
	 */
	protected Node createButtonRow(ButtonBar buttonBar) {
		var buttonRow = new HBox(10);
		buttonRow.setMinHeight(50);
		buttonRow.setMaxWidth(Double.MAX_VALUE);
		buttonRow.setAlignment(Pos.CENTER_RIGHT);
		buttonRow.setPadding(new Insets(0, 10, 0, 10));
		// A progress bar is added only when progressValue is non-null, and progressVisible must
		// then be non-null as well, because it is bound directly.
		var progress = progressValue();
		if (progress != null) {
			var visible = progressVisible();
			assert visible != null;
			var progressBar = new ProgressBar();
			progressBar.progressProperty().bind(progress);
			progressBar.visibleProperty().bind(visible);
			// Binding managed as well as visible lets a hidden bar give its width back to the
			// buttons.
			progressBar.managedProperty().bind(visible);
			progressBar.setMaxWidth(Double.MAX_VALUE);
			HBox.setHgrow(progressBar, Priority.ALWAYS);
			buttonRow.getChildren().add(progressBar);
		}
		buttonRow.getChildren().add(buttonBar);
		return buttonRow;
	}

	public Optional<E> showDialog() {
		return showDialog(SolriRelApplication.getPrimaryStage());
	}

	/**
	 * A new stage and scene are built on every call, so the same dialog object can be shown again;
	 * clearing result first keeps an earlier choice from being returned.
	 */
	public Optional<E> showDialog(Stage owner) {
		result = null;

		StageStyle style = getStageStyle();
		boolean transparent = style == StageStyle.TRANSPARENT;
		dialogStage = new Stage();
		dialogStage.initStyle(style);
		dialogStage.initOwner(owner);
		// Application-modal blocks input to every other window of the application until this one
		// closes.
		dialogStage.initModality(Modality.APPLICATION_MODAL);
		if (license != null) {
			dialogStage.setTitle(license.translation());
		}

		rootPane = new StackPane();
		rootPane.getStyleClass().add("smart-dialog");
		if (transparent) {
			rootPane.getStyleClass().add("smart-dialog-floating");
		}

		contentBox = new VBox();
		contentBox.setPadding(Insets.EMPTY);
		if (transparent) {
			contentBox.getStyleClass().add("smart-dialog-card");
		}

		modalPane = new ModalPane();
		// Disabled while no documentation popup shows; Escape then closes the dialog.
		modalPane.setDisable(true);
		rootPane.getChildren().add(modalPane);

		// dialog body area (fills available space, pushing button row to the
		// bottom)
		var dialogBody = new VBox(10);
		dialogBody.setPadding(new Insets(15));
		VBox.setVgrow(dialogBody, Priority.ALWAYS);
		contentBox.getChildren().add(dialogBody);
		// The subclass fills dialogBody; the error label is appended only afterwards so that it
		// sits below the content.
		buildContent(dialogBody);

		var errorLabel = new Label();
		errorLabel.setWrapText(true);
		errorLabel.textProperty().bind(Bindings
				.createStringBinding(() -> errorMessage.get() != null ? errorMessage.get().translation() : "", errorMessage));
		errorLabel.getStyleClass().add("danger");
		errorLabel.visibleProperty().bind(errorMessage.isNotNull());
		// Binding managed means the label takes no space while errorMessage is null.
		errorLabel.managedProperty().bind(errorMessage.isNotNull());
		dialogBody.getChildren().add(errorLabel);

		rootPane.getChildren().add(contentBox);

		var buttonBar = new ButtonBar();
		// An empty order string makes the ButtonBar lay buttons out in the order they were added,
		// instead of reordering them by platform convention.
		buttonBar.setButtonOrder("");
		buttonBar.setButtonMinWidth(100);
		for (DialogButton btn : buttons) {
			ButtonData data = btn.getButtonType().getButtonData();
			Button fxButton = new Button(btn.getButtonType().getText());
			ButtonBar.setButtonData(fxButton, data);
			// The ButtonData decides which button Enter fires (default) and which counts as the
			// cancel button.
			fxButton.setDefaultButton(data.isDefaultButton());
			fxButton.setCancelButton(data.isCancelButton());

			btn.getStyleClass().ifPresent(fxButton.getStyleClass()::add);
			
			// Compared by identity, so only the shared NEXT instance gets its own width and the
			// 50-pixel right margin, not a separately built button with the same text.
			if (btn == DialogButton.NEXT) {
				ButtonBar.setButtonUniformSize(fxButton, false);
				HBox.setMargin(fxButton, new Insets(0, 50, 0, 0));
			}

			EventHandler<ActionEvent> filter = actionFilter(btn);
			if (filter != null) {
				fxButton.addEventFilter(ActionEvent.ACTION, filter);
			}

			ObservableValue<Boolean> disabled = disabledWhen(btn);
			if (disabled != null) {
				fxButton.disableProperty().bind(disabled);
			}

			ObservableValue<Boolean> visible = visibleWhen(btn);
			if (visible != null) {
				fxButton.visibleProperty().bind(visible);
				fxButton.managedProperty().bind(visible);
			}

			// Runs after the standard setup, so overrides can adjust a fully configured button;
			// properties bound above can no longer be set directly.
			configureButton(btn, fxButton);

			// Runs after any action filter, so a filter that consumes the event keeps both result
			// and stage unchanged.
			fxButton.addEventHandler(ActionEvent.ACTION, event -> {
				result = resultFor(btn);
				closeStage();
			});
			buttonBar.getButtons().add(fxButton);
		}

		// An override that returns null leaves the dialog with no button row at all.
		var buttonRow = createButtonRow(buttonBar);
		if (buttonRow != null) {
			contentBox.getChildren().add(buttonRow); // anchored to bottom
		}

		var scene = new Scene(rootPane);
		if (transparent) {
			scene.setFill(Color.TRANSPARENT);
		}
		// Application stylesheets are applied only when the owner has a scene.
		if (owner != null && owner.getScene() != null) {
			com.solrirel.app.AppContext.getInstance().applyStylesheets(scene);
		}
		// A height listener then keeps the bottom on screen: with visual bounds 0 to 1040, y 600
		// and a new height of 500, the bottom 1100 exceeds 1040, so y becomes 540, but never less
		// than the bounds' minimum.
		dialogStage.setScene(scene);
		// a window that grows past the screen's bottom moves up, so that its buttons stay on the screen
		dialogStage.heightProperty().addListener((o, before, now) -> Screen.getScreensForRectangle(dialogStage.getX(), dialogStage.getY(), 1, 1)
				.stream().findFirst().map(Screen::getVisualBounds).filter(bounds -> dialogStage.getY() + now.doubleValue() > bounds.getMaxY())
				.ifPresent(bounds -> dialogStage.setY(Math.max(bounds.getMinY(), bounds.getMaxY() - now.doubleValue()))));

		// Sizing before showing makes the first layout use preferredSize.
		resizeToPreferred();

		// Must come before showAndWait, which does not return until the window has closed.
		registerHandlers(owner, dialogBody);

		try {
			// Runs a nested event loop and returns once the stage is hidden, by a button, Escape
			// or the window's close control.
			dialogStage.showAndWait();
		} catch (Throwable e) {
			com.solrirel.logging.ErrorReporter.report(e);
			closeStage();
			// a stage that was never shown fires no WINDOW_HIDDEN, so the owner is unlocked here
			if (owner != null && owner.getScene() != null
					&& owner.getScene().getRoot() instanceof com.solrirel.LockablePane lockable) {
				// Mirrors the WINDOW_HIDDEN handler from registerHandlers, which cannot fire for a
				// stage that never showed.
				lockable.setLocked(false);
			}
		}

		// Empty unless a button press set result during this call.
		return Optional.ofNullable(result);
	}

	/**
	 * Acts only on a showing stage and reports errors instead of throwing, so button handlers, the
	 * Escape filter and the catch block in showDialog can all call it.
	 */
	private void closeStage() {
		try {
			if ((dialogStage != null) && (dialogStage.isShowing())) {
				dialogStage.close();
			}
		} catch (Throwable e) {
			com.solrirel.logging.ErrorReporter.report(e);
		}
	}

	private void registerHandlers(Stage owner, Node dialogContentContainer) {
		// Captured once, so the same root that is locked here is unlocked when the window hides.
		var ownerRoot = owner != null && owner.getScene() != null ? owner.getScene().getRoot() : null;
		if (ownerRoot instanceof com.solrirel.LockablePane lockable) {
			lockable.setLocked(true);
		}
		dialogStage.addEventHandler(WindowEvent.WINDOW_HIDDEN, (event) -> {
			if (ownerRoot instanceof com.solrirel.LockablePane lockable) {
				lockable.setLocked(false);
			}
		});

		// A filter on the scene sees Escape before the focused control does.
		dialogStage.getScene().addEventFilter(KeyEvent.KEY_PRESSED, (event) -> {
			if (event.getCode() == KeyCode.ESCAPE) {
				// An enabled modal pane means a documentation popup is open; Escape is then left
				// unconsumed for the popup instead of closing the dialog.
				if (!modalPane.isDisabled()) {
					// modal panel is showing
					return;
				}
				closeStage();
				event.consume();
			}
		});

		dialogStage.addEventHandler(WindowEvent.WINDOW_SHOWN, (event) -> {
			// Deferred to a later pulse so that the focus request comes after the WINDOW_SHOWN
			// handlers have returned.
			Platform.runLater(() -> {
				// Searches the body only, so buttons in the button row never take the initial
				// focus.
				Node focusTarget = findInitialFocus(dialogContentContainer);
				if (focusTarget != null) {
					focusTarget.requestFocus();
				}
			});
		});
	}

	/**
	 * Tries four rules in turn, each a full depth-first pass: a node styled initial-focus, then
	 * the first input control, then a node styled readable-text, then any focusable node that is
	 * neither a Button nor a Hyperlink. A form with a label, a text field and a check box
	 * therefore focuses the text field.
	 */
	private static Node findInitialFocus(Node container) {
		Node node;
		node = findFocusable(container, n -> n.getStyleClass().contains("initial-focus"));
		if (node != null) {
			return node;
		}
		node = findFocusable(container, AbstractDialog::isInputControl);
		if (node != null) {
			return node;
		}
		node = findFocusable(container, n -> n.getStyleClass().contains("readable-text"));
		if (node != null) {
			return node;
		}
		return findFocusable(container, n -> !(n instanceof Button) && !(n instanceof Hyperlink));
	}

	/**
	 * Pre-order depth-first search for the first node that takes focus on traversal and passes the
	 * filter. A hidden or disabled node is skipped together with its subtree.
	 */
	private static Node findFocusable(Node node, Predicate<Node> filter) {
		if (node == null || !node.isVisible() || node.isDisabled()) {
			return null;
		}
		// Only the selected tab's content is searched; the TabPane itself is never returned, and
		// with no tab selected the search finds nothing.
		if (node instanceof TabPane tabPane) {
			Tab selected = tabPane.getSelectionModel().getSelectedItem();
			return selected != null ? findFocusable(selected.getContent(), filter) : null;
		}
		if (node.isFocusTraversable() && filter.test(node)) {
			return node;
		}
		if (node instanceof Parent parent) {
			for (Node child : parent.getChildrenUnmodifiable()) {
				Node found = findFocusable(child, filter);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Counts text fields and areas, combo boxes, pickers, choice boxes, spinners and check boxes
	 * as input.
	 */
	private static boolean isInputControl(Node node) {
		return node instanceof TextInputControl || node instanceof ComboBoxBase || node instanceof ChoiceBox
				|| node instanceof Spinner || node instanceof CheckBox;
	}

	/**
	 * Shows the documentation popup for the given parameter in the modal pane.
	 */
	protected void showDocumentation(
			com.solrirel.documentation.DescribedParameter param) {
		// save focused node so we can restore it after the popup closes
		Node focusOwner = modalPane.getScene().getFocusOwner();

		// The focus owner is saved before the popup appears, so the close callback can give focus
		// back to it.
		var popup = new com.solrirel.ui.components.Documentation.DocumentationPopup(param,
				() -> {
					// close callback
					modalPane.hide();
					// Reverses the states set when the popup opened, so Escape closes the dialog
					// again and the content accepts input.
					modalPane.setDisable(true);
					contentBox.setDisable(false);
					if (focusOwner != null) {
						Platform.runLater(focusOwner::requestFocus);
					}
				});

		// Enabling the modal pane first makes the Escape filter let key presses through to the
		// popup.
		modalPane.setDisable(false);
		contentBox.setDisable(true);
		modalPane.show(popup);
		// Started in a later pulse, after the popup has been placed in the modal pane.
		Platform.runLater(popup::startAnimation);
	}

	/**
	 * Does nothing before the first show; afterwards it reapplies preferredSize and fits the stage
	 * to its scene, which is how the window follows the error label.
	 */
	protected void resizeToPreferred() {
		if (dialogStage == null || rootPane == null) {
			return;
		}
		var size = preferredSize();
		if (size != null) {
			rootPane.setPrefSize(size.getWidth(), size.getHeight());
		}
		if (dialogStage.getScene() != null) {
			dialogStage.sizeToScene();
		}
	}

	/**
	 * A null key leaves both the stored key and the current title unchanged.
	 */
	protected void setTitleKey(ITranslationKey titleKey) {
		this.license = titleKey;
		if (dialogStage != null && titleKey != null) {
			dialogStage.setTitle(titleKey.translation());
		}
	}

	/**
	 * Composition type that pairs a ButtonType with an optional CSS style-class for the
	 * rendered button. Comparable to {@link ButtonType}: yields canonical
	 * instances for common actions, but allows inline construction for custom cases.
	 */
	public static class DialogButton {

		// @formatter:off
		public static final DialogButton NEXT = new DialogButton(Messages.common_next, ButtonData.OTHER);
		/**
		 * These shared instances are passed to constructors and compared by identity in showDialog
		 * and by subclasses in resultFor.
		 */
		public static final DialogButton PREVIOUS = new DialogButton(Messages.common_previous, ButtonData.OTHER);
		public static final DialogButton INSTALL_UPDATE = new DialogButton(Messages.common_install_update, ButtonData.OK_DONE);
		public static final DialogButton SHOW_PRICING = new DialogButton(Messages.common_show_pricing, ButtonData.OK_DONE, "primary-button");
		public static final DialogButton REMIND_LATER = new DialogButton(Messages.common_remind_me_later, ButtonData.CANCEL_CLOSE);
		public static final DialogButton CREATE = new DialogButton(Messages.common_create, ButtonData.OK_DONE);
		public static final DialogButton SAVE = new DialogButton(Messages.common_save, ButtonData.OK_DONE);
		public static final DialogButton DONT_SAVE = new DialogButton(Messages.common_dont_save, ButtonData.NO);
		public static final DialogButton CANCEL = new DialogButton(Messages.common_cancel, ButtonData.CANCEL_CLOSE);
		public static final DialogButton CLOSE = new DialogButton(Messages.common_close, ButtonData.CANCEL_CLOSE);
		public static final DialogButton EXIT = new DialogButton(Messages.LicenseErrorDialog_exit, ButtonData.CANCEL_CLOSE);
		public static final DialogButton TRY_AGAIN = new DialogButton(Messages.LicenseErrorDialog_try_again, ButtonData.OTHER);
		public static final DialogButton IMPORT = new DialogButton(Messages.common_import, ButtonData.OK_DONE, "primary-button");
		public static final DialogButton EXPORT = new DialogButton(Messages.common_export, ButtonData.OK_DONE, "primary-button");
		public static final DialogButton APPLY = new DialogButton(Messages.common_apply, ButtonData.OK_DONE, "primary-button");
		public static final DialogButton CHANGE_LOG = new DialogButton(Messages.common_change_log, ButtonData.OTHER);
		public static final DialogButton DELETE = new DialogButton(Messages.DeleteProjectDialog_delete, ButtonData.OK_DONE, "danger");
		public static final DialogButton ARCHIVE = new DialogButton(Messages.DeleteProjectDialog_archive, ButtonData.OK_DONE);
		public static final DialogButton CLEAR = new DialogButton(Messages.common_clear, ButtonData.OTHER);
		public static final DialogButton BACK = new DialogButton(Messages.common_back, ButtonData.OTHER);
		public static final DialogButton ACTIVATE = new DialogButton(Messages.common_activate, ButtonData.OK_DONE, "primary-button");
		public static final DialogButton DEACTIVATE = new DialogButton(Messages.common_deactivate, ButtonData.OK_DONE, "primary-button");
		// @formatter:on

		private final ITranslationKey textKey;
		/**
		 * Null means no extra CSS class.
		 */
		private final String styleClass;
		private final ButtonType buttonType;

		/**
		 * Creates a DialogButton with no style-class.
		 *
		 * @param text       the button text
		 * @param buttonData the standard JavaFX {@link ButtonData}
		 */
		public DialogButton(ITranslationKey text, ButtonData buttonData) {
			this(text, buttonData, null);
		}

		/**
		 * Creates a DialogButton with an optional style-class.
		 *
		 * @param text       the button text
		 * @param buttonData the standard JavaFX {@link ButtonData}
		 * @param styleClass CSS class to add to the rendered button, or {@code null}
		 */
		public DialogButton(ITranslationKey text, ButtonData buttonData, String styleClass) {
			this.textKey = text;
			this.styleClass = styleClass;
			// The text is translated once, here; showDialog reads the label from this ButtonType,
			// not from textKey.
			this.buttonType = new ButtonType(textKey.translation(), buttonData);
		}

		public ButtonType getButtonType() {
			return buttonType;
		}

		/**
		 * Empty when the button was built without a style class, in which case showDialog adds
		 * nothing.
		 */
		public Optional<String> getStyleClass() {
			return Optional.ofNullable(styleClass);
		}
	}

}
