/*
 * Wraps JavaFX dialogs and the project's AlertDialog, TaskDialog and Notifications so that each
 * kind of user interaction takes a single call. runTask wraps a Task in a one-shot Service, shows
 * an undecorated TaskDialog owned by the primary stage, and then starts the service; each of its
 * three state handlers closes the dialog before calling the caller's callback. The confirmation
 * helpers map the clicked ButtonType back to an enum or boolean by identity comparison. showDialog
 * locks the main window's root while a modal dialog is open and moves focus to the first suitable
 * control once the dialog appears.
 */
package com.solrirel.ui.dialogs2;

import atlantafx.base.controls.ModalPane;

import com.solrirel.LockablePane;
import com.solrirel.SolriRelApplication;
import com.solrirel.activation.AlgorithmObserver;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.ui.components.warning.AlertDialog;
import com.solrirel.ui.components.warning.Notifications;
import com.solrirel.ui.components.warning.TaskDialog;
import com.solrirel.ui.dialogs.AbstractDialog;

import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Static helpers for common dialogs: yes/no confirmation, error/info/warning
 * alerts, progress dialogs for tasks, a generic JavaFX dialog wrapper, and
 * toast notifications.
 *
 * <p>Dialogs shown through {@link #showDialog(Dialog)} are owned by the
 * primary stage with APPLICATION_MODAL blocking; the main window's root pane
 * is locked while such a dialog is open. Pressing Escape dismisses it.
 */
public class Dialogs {

    /**
     * Pops a progress dialog for {@code task}; on success the task result is
     * forwarded to {@code onSuccess}.
     */
    public static <R> void runTask(final Task<R> task, Consumer<R> onSuccess) {
        // Delegates with taskCancellable set to true and the default failure handler below.
        runTask(true, task, onSuccess);
    }

    /**
     * Variant of {@link #runTask(Task, Consumer)} that lets the caller decide
     * whether the dialog can be cancelled externally.
     */
    public static <R> void runTask(
            boolean taskCancellable, final Task<R> task, Consumer<R> onSuccess) {
        // The default failure handler reports the exception and shows its message as untranslated
        // text; no cancel callback is passed, so a cancellation only closes the dialog.
        runTask(
                taskCancellable,
                task,
                onSuccess,
                (dialog, e) -> {
                    // This guard means a null exception skips reporting and produces an empty
                    // message instead of a NullPointerException.
                    if (e != null) {
                        ErrorReporter.report(e);
                    }
                    showError(Messages.UNTRANSLATED((e != null) ? e.getMessage() : ""));
                },
                null);
    }

    /**
     * Full-control variant: dispatches to {@code onSuccess} on completion,
     * {@code onFailure} on exceptions, and {@code onCancel} if the task was
     * cancelled.
     */
    public static <R> void runTask(
            boolean taskCancellable,
            final Task<R> task,
            Consumer<R> onSuccess,
            BiConsumer<TaskDialog, Throwable> onFailure,
            Consumer<Boolean> onCancel) {
        // createTask returns the caller's Task itself, so this Service suits only the single
        // start() at the end of this method, because a Task object runs only once.
        var service =
                new Service<R>() {
                    @Override
                    protected Task<R> createTask() {
                        return task;
                    }
                };

        var dialog = new TaskDialog(service, taskCancellable);
        // Service handlers run on the FX application thread, so they can touch the dialog
        // directly; a result is set before close() because a JavaFX Dialog with no result and no
        // cancel-type button does not close.
        service.setOnSucceeded(
                e -> {
                    dialog.setResult(true);
                    dialog.close();
                    if (onSuccess != null) onSuccess.accept(service.getValue());
                });
        service.setOnCancelled(
                e -> {
                    dialog.setResult(true);
                    dialog.close();
                    if (onCancel != null) onCancel.accept(true);
                });
        service.setOnFailed(
                e -> {
                    dialog.setResult(true);
                    dialog.close();
                    if (onFailure != null) onFailure.accept(dialog, service.getException());
                });

        // Stage style and owner must be fixed before the first show(), which is why both are set
        // here ahead of dialog.show().
        Stage dialogStage = ((Stage) dialog.getDialogPane().getScene().getWindow());
        dialogStage.initStyle(StageStyle.UNDECORATED);

        var ownerStage = SolriRelApplication.getPrimaryStage();
        dialog.initOwner(ownerStage);
        // show() does not block, so the dialog is already on screen when the service starts
        // reporting state, and this method returns at once; results arrive only through the
        // callbacks.
        dialog.show();
        service.start();
    }

    /** Answer of a yes/no/cancel confirmation. */
    public enum DialogAnswer {
        YES,
        NO,
        CANCEL;
    }

    /**
     * These shared instances are compared by identity in confirm, so a new ButtonType with the
     * same text would not match; their labels are translated once, when the class loads.
     */
    private static final ButtonType YES_BUTTON =
            new ButtonType(Messages.common_yes.translation(), ButtonBar.ButtonData.YES);
    private static final ButtonType NO_BUTTON =
            new ButtonType(Messages.common_no.translation(), ButtonBar.ButtonData.NO);
    private static final ButtonType CANCEL_BUTTON =
            new ButtonType(Messages.common_cancel.translation(), ButtonBar.ButtonData.CANCEL_CLOSE);

    /** Shows a three-way confirmation dialog ("Yes / No / Cancel"). */
    public static DialogAnswer confirm(final ITranslationKey translationKey) {
        var dialog =
                new AlertDialog(
                        AlertDialog.AlertType.NONE,
                        Messages.common_confirm.translation(),
                        null,
                        translationKey.translation(),
                        YES_BUTTON,
                        NO_BUTTON,
                        CANCEL_BUTTON);

        var buttonType = dialog.showAndWait();

        // An empty Optional (the dialog was closed without a button) and any button other than Yes
        // or No both fall through to CANCEL.
        if (buttonType.isPresent()) {
            if (buttonType.get() == YES_BUTTON) return DialogAnswer.YES;
            if (buttonType.get() == NO_BUTTON) return DialogAnswer.NO;
        }

        return DialogAnswer.CANCEL;
    }

    /** Destination chosen by the user when exporting CSV output. */
    public enum CsvTarget {
        CLIPBOARD,
        PROJECT,
        EXTERNAL_FILE
    }

    /**
     * Asks where CSV output should be exported to. Returns
     * {@code Optional.empty()} when the user cancels.
     */
    public static Optional<CsvTarget> askCsvTarget() {
        // The buttons are created on each call, so the identity checks below can match only this
        // dialog's buttons.
        var clipboardButton =
                new ButtonType(Messages.csv_target_selector_clipboard.translation());
        var projectButton = new ButtonType(Messages.csv_target_selector_project.translation());
        var externalFileButton =
                new ButtonType(Messages.csv_target_selector_external_file.translation());

        AlertDialog dialog =
                new AlertDialog(
                        AlertDialog.AlertType.NONE,
                        Messages.common_export.translation(),
                        null,
                        Messages.csv_target_selector_text.translation(),
                        CANCEL_BUTTON,
                        projectButton,
                        clipboardButton,
                        externalFileButton);
        dialog.setMinWidth(600.f);

        // For Cancel the mapper returns null, which Optional.map turns into an empty Optional, the
        // same result as closing the dialog.
        return dialog
                .showAndWait()
                .map(
                        t -> {
                            if (t == clipboardButton) {
                                return CsvTarget.CLIPBOARD;
                            } else if (t == externalFileButton) {
                                return CsvTarget.EXTERNAL_FILE;
                            } else if (t == projectButton) {
                                return CsvTarget.PROJECT;
                            }
                            return null;
                        });
    }

    /**
     * Confirmation prompt shown before deleting a file from the Project
     * Explorer tree.
     */
    public static boolean confirmFileDelete(final String fileName) {
        var cancelButton = AbstractDialog.DialogButton.CANCEL.getButtonType();
        var deleteButton = AbstractDialog.DialogButton.DELETE.getButtonType();
        var dialog =
                new AlertDialog(
                        AlertDialog.AlertType.NONE,
                        Messages.common_confirm.translation(),
                        null,
                        String.format(
                                Messages.ProjectExplorer_are_you_sure_you_want_to_delete_file_x
                                        .translation(),
                                fileName),
                        cancelButton,
                        deleteButton);

        // Any other button, or a dialog closed without a choice, yields false, so the method
        // returns true only for an explicit Delete.
        return dialog
                .showAndWait()
                .map(button -> button == AbstractDialog.DialogButton.DELETE.getButtonType())
                .orElse(false);
    }

    /** Shows a modal error alert. */
    public static Optional<ButtonType> showError(final ITranslationKey translationKey) {
        var dialog =
                new AlertDialog(
                        AlertDialog.AlertType.ERROR,
                        Messages.common_error.translation(),
                        null,
                        translationKey.translation());

        return dialog.showAndWait();
    }

    /** Shows a modal informational alert. */
    public static Optional<ButtonType> showInfo(final ITranslationKey translationKey) {
        var alert =
                new AlertDialog(
                        AlertDialog.AlertType.INFORMATION,
                        Messages.common_info.translation(),
                        null,
                        translationKey.translation());

        return alert.showAndWait();
    }

    /** Shows a toast notification. */
    public static void showNotice(ITranslationKey headline, final ITranslationKey text) {
        Notifications.show(500, headline, text, null);
    }

    /** Convenience toast for action-applied feedback. */
    public static void notifyActionApplied() {
        Notifications.show(
                500,
                Messages.notification_action_applied_title,
                Messages.notification_action_applied_ff,
                null);
    }

    /** Convenience toast for action-failed feedback. */
    public static void notifyActionProblem() {
        // Problem and blocked-write notices use showPersistent, while success-style notices use
        // show; the first argument is a duration whose unit Notifications defines, ranging from
        // 500 to 5000 across these helpers.
        Notifications.showPersistent(
                3000,
                Messages.notification_action_problem_title,
                Messages.notification_action_problem_ff,
                null);
    }

    /** Convenience toast for clipboard copies. */
    public static void notifyClipboardCopied() {
        Notifications.show(
                500,
                Messages.notification_clipboard_title,
                Messages.notification_clipboard_ff,
                null);
    }

    /** Toast for file-written events. */
    public static void notifyFileSaved() {
        Notifications.show(
                1000, Messages.notification_file_title, Messages.notification_file_ff, null);
    }

    /** Toast for data file events. */
    public static void notifyDataFile(AlgorithmObserver observer) {
        Notifications.show(
                3000,
                Messages.notification_datafile_title,
                Messages.notification_datafile_ff,
                null);
    }

    /** Persistent toast for "file system blocked" write failures. */
    public static void notifyFileSystemBlocked() {
        Notifications.showPersistent(
                5000,
                Messages.notification_file_system_blocked_headline,
                Messages.notification_file_system_blocked,
                null);
    }

    /** Blocking modal warning dialog with a minimum width of 500. */
    public static Optional<ButtonType> showWarning(final ITranslationKey translationKey) {
        var alert =
                new AlertDialog(
                        AlertDialog.AlertType.WARNING,
                        Messages.common_warning.translation(),
                        null,
                        translationKey.translation());

        alert.setBlocking(true);
        alert.setMinWidth(500.f);
        return alert.showAndWait();
    }

    /**
     * The dialog is always attached to the primary stage, so that stage and its scene must exist
     * before this is called.
     */
    public static <E> Optional<E> showDialog(final Dialog<E> dialog) {
        return showDialog(dialog, SolriRelApplication.getPrimaryStage());
    }

    private static <E> Optional<E> showDialog(final Dialog<E> dialog, final Stage stage) {
        // The root is captured once so that onHidden unlocks the same pane that was locked here,
        // even if the scene's root changes while the dialog is open.
        final var parent = stage.getScene().getRoot();
        if (parent instanceof LockablePane lockablePane) {
            lockablePane.setLocked(true);
        }

        // Owner and modality must be set before the dialog is first shown.
        dialog.initOwner(stage);
        dialog.initModality(Modality.APPLICATION_MODAL);

        // Unlocking in onHidden covers every way the dialog can close, including Escape and the
        // window's close button.
        dialog.setOnHidden(
                (e) -> {
                    if (parent instanceof LockablePane lockablePane) {
                        lockablePane.setLocked(false);
                    }
                });

        // A scene-level event filter runs before any control handles the key, so Escape closes the
        // dialog even when a focused control would consume it.
        dialog.setOnShown(
                e -> {
                    // Close dialog if pressing escape
                    dialog.getDialogPane()
                            .getScene()
                            .addEventFilter(
                                    KeyEvent.KEY_PRESSED,
                                    (KeyEvent keyEvent) -> {
                                        if (keyEvent.getCode() == KeyCode.ESCAPE) {
                                            dialog.close();
                                        }
                                    });

                    // Deferred with runLater so the focus request runs after the shown event has
                    // finished processing.
                    Platform.runLater(
                            () -> {
                                var target = findFocusTarget(dialog.getDialogPane().getContent());
                                if (target != null) {
                                    target.requestFocus();
                                }
                            });
                });
        return dialog.showAndWait();
    }

    /**
     * Searches depth-first in child order and returns the first node that is focus-traversable,
     * visible and enabled, skipping buttons, hyperlinks, tab panes and modal panes so that
     * keyboard input goes to a field. For example, a VBox holding a Label, a TextField and a
     * Button yields the TextField, because the Label is not focus-traversable and nothing inside
     * it is.
     */
    private static Node findFocusTarget(Node root) {
        if (root == null) {
            return null;
        }

        // A node that fails this test is not a dead end: its children are still searched below,
        // except for a TabPane, which is handled next.
        if (root.isFocusTraversable()
                && root.isVisible()
                && !root.isDisabled()
                && !(root instanceof Button)
                && !(root instanceof Hyperlink)
                && !(root instanceof TabPane) // avoid focusing entire TabPane
                && !(root instanceof ModalPane)) {
            return root;
        }

        // Only the selected tab's content is searched, and a TabPane with no selection returns
        // null instead of falling through to its own children.
        if (root instanceof TabPane tabPane) {
            Tab selectedTab = tabPane.getSelectionModel().getSelectedItem();
            if (selectedTab != null) {
                return findFocusTarget(selectedTab.getContent());
            }
            return null;
        }

        if (root instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                Node target = findFocusTarget(child);
                if (target != null) {
                    return target;
                }
            }
        }

        return null;
    }
}
