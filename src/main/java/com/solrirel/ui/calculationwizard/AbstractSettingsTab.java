package com.solrirel.ui.calculationwizard;

import atlantafx.base.theme.Styles;

import com.solrirel.api.settings.AbstractSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.documentation.DescribedParameter;
import com.solrirel.ui.components.icon.SmartIcon;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/**
 * A setup tab of the algorithm dialog: a form over one settings section. The dialog calls
 * {@link #initialize}, which runs the hooks in this order: createSettings (find or create the
 * section in the model's settings and bind properties to it), buildForm (lay out the controls),
 * then validateSettings, again whenever one of the observables changes. Validation messages are
 * listed under the form; while there are any the tab is not valid and the dialog keeps Start
 * disabled.
 */
public abstract class AbstractSettingsTab<E extends AbstractSettings> extends Tab {

	private final GridPane grid = new GridPane();
	private final ObservableList<String> messages = FXCollections.observableArrayList();
	private final ReadOnlyBooleanWrapper valid = new ReadOnlyBooleanWrapper(true);
	private final List<Node> markedControls = new ArrayList<>();
	private Consumer<DescribedParameter> documentationHandler = parameter -> {
	};
	private Consumer<Runnable> deferredRunner = Platform::runLater;
	private E settings;
	private AnalysisContext context;

	protected AbstractSettingsTab(ITranslationKey title, SmartIcon icon) {
		super(title.translation());
		setClosable(false);
		if (icon != null) {
			setGraphic(icon.toNode());
		}
		grid.setHgap(10);
		grid.setVgap(8);
		VBox messageBox = new VBox(4);
		messages.addListener((Observable observable) -> messageBox.getChildren().setAll(messages.stream().map(text -> {
			Label label = new Label(text);
			label.setWrapText(true);
			label.getStyleClass().add(Styles.DANGER);
			return label;
		}).toList()));
		VBox content = new VBox(10, grid, messageBox);
		content.setPadding(new Insets(10));
		ScrollPane scroll = new ScrollPane(content);
		scroll.setFitToWidth(true);
		setContent(scroll);
	}

	/** Binds the tab to its section of the settings, lays out the form and validates it. */
	public final E initialize(ModelFileSettings modelFileSettings, AnalysisContext analysisContext) {
		this.context = analysisContext;
		this.settings = createSettings(modelFileSettings, analysisContext);
		buildForm(new FormGridBuilder(grid, parameter -> documentationHandler.accept(parameter)), analysisContext, settings);
		for (Observable observable : observables(settings)) {
			observable.addListener(changed -> revalidate());
		}
		revalidate();
		return settings;
	}

	/** Finds (or creates and stores) the tab's settings section and binds properties to it. */
	protected abstract E createSettings(ModelFileSettings settings, AnalysisContext context);

	protected abstract void buildForm(FormGridBuilder form, AnalysisContext context, E settings);

	/** Checks the settings; reports problems with addValidation and showError. */
	protected void validateSettings(E settings, AnalysisContext context) {
	}

	/** What validateSettings reads: a change of one runs the validation again. */
	protected List<Observable> observables(E settings) {
		return List.of();
	}

	/** Runs the validation again, from no messages. */
	public final void revalidate() {
		markedControls.forEach(control -> control.pseudoClassStateChanged(Styles.STATE_DANGER, false));
		markedControls.clear();
		messages.clear();
		if (settings != null) {
			validateSettings(settings, context);
		}
		valid.set(messages.isEmpty());
	}

	/** When invalidWhen holds for the control, the message is shown and the control marked. */
	protected void addValidation(Node control, ITranslationKey message, Predicate<Node> invalidWhen) {
		if (invalidWhen.test(control)) {
			if (control != null) {
				control.pseudoClassStateChanged(Styles.STATE_DANGER, true);
				markedControls.add(control);
			}
			showError(message);
		}
	}

	/** Shows the message; the settings are not valid while it is shown. */
	protected void showError(ITranslationKey message) {
		messages.add(message.translation());
		valid.set(false);
	}

	/** Runs the action once the dialog has handed back control (the dialog decides when). */
	protected void runDeferred(Runnable action) {
		deferredRunner.accept(action);
	}

	public E getSettings() {
		return settings;
	}

	public AnalysisContext getContext() {
		return context;
	}

	public ReadOnlyBooleanProperty validProperty() {
		return valid.getReadOnlyProperty();
	}

	public ObservableList<String> getMessages() {
		return FXCollections.unmodifiableObservableList(messages);
	}

	/** What a click on a parameter's label does (the dialog shows its documentation). */
	public void setDocumentationHandler(Consumer<DescribedParameter> documentationHandler) {
		this.documentationHandler = documentationHandler;
	}

	public void setDeferredRunner(Consumer<Runnable> deferredRunner) {
		this.deferredRunner = deferredRunner;
	}
}
