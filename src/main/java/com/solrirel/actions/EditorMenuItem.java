/*
 * Runs the menu command that creates a new editor resource. It opens a dialog preset to this
 * item's editor type and a best-guess project. The new resource is created in the chosen project
 * and filled with the content ConnectionFactory supplies for the chosen type, announced on the
 * event bus and opened in the editor manager. Enablement follows application readiness, licensing
 * follows the type's license feature, and icon and titles come from the type.
 */
package com.solrirel.actions;

import com.solrirel.activation.AlgorithmHandler;
import com.solrirel.activation.AppContext;
import com.solrirel.activation.Project2;
import com.solrirel.activation.Project;
import com.solrirel.model.integrity.FileService;
import com.solrirel.api.enums.EditorType;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.licensecheck.EventBus;
import com.solrirel.common.licensecheck.EventBusHolder;
import com.solrirel.common.licensecheck.EventType;
import com.solrirel.math.matrix.LicenseManager;
import com.solrirel.model.activation.ConnectionFactory;
import com.solrirel.ui.components.icon.SmartIcon;
import com.solrirel.ui.dialogs.NewEditorDialog;
import com.solrirel.ui.messages.ActionMessages;
import com.solrirel.ui.editor.EditorManager;
import com.solrirel.ui.nativecheck.ImportHandlerFactory;

import java.util.List;

import javafx.beans.binding.BooleanExpression;
import javafx.scene.Node;

public class EditorMenuItem extends Action {

    /**
     * Fixed at construction; it presets the dialog and drives licensing, icon and titles, but the
     * created resource uses the type picked in the dialog.
     */
    private EditorType editorType;

    private FileService fileService = FileService.getInstance();

    private EventBus eventBus = EventBusHolder.getEventBus();

    /**
     * May be null, in which case findProject falls back to the active or sole open project.
     */
    private Project project;

    public EditorMenuItem(Project project, EditorType editorType) {
        this.project = project;
        this.editorType = editorType;
    }

    @Override
    public BooleanExpression disabledCondition() {
        return AppContext.getInstance().readyProperty().not();
    }

    @Override
    public BooleanExpression licensedCondition() {
        return LicenseManager.getInstance()
                .featureProperty(editorType.getRequiredLicenseFeature());
    }

    @Override
    protected void performAction(Node sender) {
        // The project passed in may be null when findProject finds no candidate.
        new NewEditorDialog( this.findProject(), EditorType.activeValues(), editorType)
                .showDialog()
                .ifPresent(result -> {
                    // Shadows the field, so every later step in this callback uses the type chosen
                    // in the dialog.
                    EditorType editorType = result.getEditorType();
                    Project selectedProject = result.getProject();
                    if( selectedProject!= null) {
                        Project2 file = selectedProject.createResource(
                                result.getModelName());
                        if( file != null) {
                            // Any failure up to and including this copy skips publishing and ends
                            // at the failure message below.
                            if (fileService.copyResource(ConnectionFactory
                                    .forEditorType(editorType),
                                    file.getFile().toPath(), true)) {
                                eventBus.publish(EventType.RESOURCE_ADDED,
                                        file);
                                // The item is looked up again by name, and only an
                                // AlgorithmHandler can be opened; any other item counts as a
                                // failure.
                                Project2 item = selectedProject.findItem(
                                        file.getName());
                                if( item != null && item instanceof AlgorithmHandler) {
                                    EditorManager
                                            .getInstance()
                                            .open(((AlgorithmHandler) item)
                                                    .getModel(), item.getFile().toPath());
                                    // Returning here is the only path that avoids the failure
                                    // message.
                                    return;
                                }
                            }
                        }
                    }
                    ActionMessages.showFailure();
                });
        // Runs after the dialog returns, whether it was cancelled, failed or succeeded.
        ActionUpdater.updateAll();
    }

    /**
     * Uses the given project, else the active one, else the only open project.
     */
    private Project findProject( ) {
        if( project != null ) {
            return project;
        }
        Project activeProject = ImportHandlerFactory.getInstance()
                .getActiveProject();
        if( activeProject != null ) {
            return activeProject;
        }
        // With zero projects or two or more, no project is guessed and null is returned.
        final List projects = AppContext.getInstance()
                .getProjects();
        if( projects.size() == 1 ) {
            return (Project) projects.get(0);
        }
        return null;
    }

    @Override
    public SmartIcon getIcon() {
        return editorType.getIcon();
    }

    @Override
    public ITranslationKey getTitle() {
        return editorType.getTranslationKeyMainMenu();
    }

    @Override
    public ITranslationKey getShortNameKey() {
        return editorType.getShortName();
    }

    @Override
    public SmartIcon getRingIcon() {
        // The ring icon is a file outline on a background in the editor type's ring color.
        return SmartIcon.withBackground(SmartIcon.fileOutline,
                editorType.getRingColor());
    }
}
