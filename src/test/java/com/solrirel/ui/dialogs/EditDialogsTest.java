package com.solrirel.ui.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solrirel.FxThread;
import com.solrirel.api.enums.EditorType;
import com.solrirel.api.enums.GenericIndicatorApproach;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.enums.ScaleType;
import com.solrirel.common.i18n.SupportedLocale;
import com.solrirel.common.i18n.TranslationLoader;
import com.solrirel.model.activation.ConnectionFactory;
import com.solrirel.model.actions.Condition;
import com.solrirel.model.actions.UndoManager;
import com.solrirel.model.graphic.Connection;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.Root;
import com.solrirel.model.integrity.FileService;
import com.solrirel.ui.dialogs.AbstractConnectionDialog.ConnectionDialogData;
import com.solrirel.ui.dialogs.AbstractDialog.DialogButton;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import javafx.geometry.Point2D;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each edit dialog ModelType opens changes its element on APPLY through one condition, run by the
 * editor's undo manager; one undo restores the element.
 */
class EditDialogsTest {

	private final UndoManager undoManager = new UndoManager(null);

	@BeforeAll
	static void start() throws Exception {
		TranslationLoader.load(SupportedLocale.ENGLISH);
		FxThread.run(() -> {
		});
	}

	private static Node node(ModelType type, String name) {
		Node node = new Node(UUID.randomUUID(), type);
		node.setName(name);
		node.setCaption(name);
		return node;
	}

	private static VBox show(AbstractDialog<?> dialog) {
		VBox box = new VBox();
		dialog.buildContent(box);
		new Scene(box);
		box.applyCss();
		box.layout();
		return box;
	}

	private static void type(VBox box, String selector, String text) {
		((TextInputControl) box.lookup(selector)).setText(text);
	}

	private static Condition apply(ModelOptionsDialog dialog) {
		return dialog.resultFor(DialogButton.APPLY).getCondition();
	}

	@Test
	void latentVariableDialogRenamesAndSetsReliability() throws Exception {
		FxThread.run(() -> {
			Node lv = node(ModelType.LATENT_VARIABLE, "Trust");
			lv.setScaleType(ScaleType.MIXED);
			var dialog = (ModelOptionsDialog) ModelType.LATENT_VARIABLE.getNewEditDialog(lv, false, false);
			assertInstanceOf(StandardManifestVariableDialog.class, dialog);
			VBox box = show(dialog);
			// the scale its indicators have in the data file, in words and not to be chosen here
			assertTrue(box.lookupAll(".label").stream().anyMatch(label -> "Mixed".equals(((Label) label).getText())));
			assertTrue(box.lookupAll(".combo-box").stream().noneMatch(choice -> ((ComboBox<?>) choice).getValue() instanceof ScaleType));
			type(box, "#name", "Loyalty");
			type(box, "#reliability", "0.8");
			Condition change = apply(dialog);
			undoManager.execute(change);
			assertEquals("Loyalty", lv.getName());
			assertEquals(0.8, lv.getSettings().getReliability());
			undoManager.undo();
			assertEquals("Trust", lv.getName());
			assertNull(lv.getSettings().getReliability());
		});
	}

	@Test
	void nameGivenInTheDialogIsTheDrawnCaptionAndKeptInTheModelFile(@TempDir Path folder) throws Exception {
		Root root = ConnectionFactory.createRoot(EditorType.PLS);
		Node lv = ConnectionFactory.createNode(ModelType.LATENT_VARIABLE, root, "Trust", new Point2D(0, 0));
		root.addNode(lv);
		FxThread.run(() -> {
			var dialog = (ModelOptionsDialog) ModelType.LATENT_VARIABLE.getNewEditDialog(lv, false, false);
			type(show(dialog), "#name", "Loyalty");
			undoManager.execute(apply(dialog));
		});
		// the view of a node shows its caption
		assertEquals("Loyalty", lv.getCaption());
		Path file = folder.resolve("model.splsm");
		assertTrue(FileService.getInstance().save(root, file, false));
		Node loaded = FileService.getInstance().load(file).getNodes(ModelType.LATENT_VARIABLE).get(0);
		assertEquals(List.of("Loyalty", "Loyalty"), List.of(loaded.getCaption(), loaded.getName()));
	}

	@Test
	void manifestVariableDialogsChangeCaptionAndIndicator() throws Exception {
		FxThread.run(() -> {
			Node mv = node(ModelType.STANDARD_MANIFEST_VARIABLE, "q1");
			var dialog = (ModelOptionsDialog) ModelType.STANDARD_MANIFEST_VARIABLE.getNewEditDialog(mv, false, true);
			VBox box = show(dialog);
			type(box, "#name", "Question 1");
			type(box, "#indicator", "q1_raw");
			Condition change = apply(dialog);
			undoManager.execute(change);
			assertEquals("Question 1", mv.getCaption());
			assertEquals("q1_raw", mv.getIndicatorName());
			undoManager.undo();
			assertEquals("q1", mv.getCaption());
			assertNull(mv.getIndicatorName());

			Node gsca = node(ModelType.GSCA_LATENT_VARIABLE, "Image");
			var gscaDialog = (ModelOptionsDialog) ModelType.GSCA_LATENT_VARIABLE.getNewEditDialog(gsca, false, false);
			assertInstanceOf(GscaManifestVariableDialog.class, gscaDialog);
			VBox gscaBox = show(gscaDialog);
			type(gscaBox, "#name", "");
			assertTrue(dialogHasError(gscaDialog));
			type(gscaBox, "#name", "Brand");
			undoManager.execute(apply(gscaDialog));
			assertEquals("Brand", gsca.getName());
			undoManager.undo();
			assertEquals("Image", gsca.getName());
		});
	}

	private static boolean dialogHasError(AbstractDialog<?> dialog) {
		return dialog.errorMessageProperty().get() != null;
	}

	@Test
	void cbsemNodeDialogsConstrainVarianceAndMean() throws Exception {
		FxThread.run(() -> {
			Node lv = node(ModelType.CBSEM_LATENT_VARIABLE, "Trust");
			var dialog = (ModelOptionsDialog) ModelType.CBSEM_LATENT_VARIABLE.getNewEditDialog(lv, false, false);
			VBox box = show(dialog);
			type(box, "#variance .constraint", "1");
			type(box, "#mean .start-value", "0.5");
			((CheckBox) box.lookup("#mean .check-box")).setSelected(true);
			Condition change = apply(dialog);
			undoManager.execute(change);
			assertEquals("1", lv.getLowerRange().describe());
			assertEquals("0.5", lv.getUpperExtent().describe());
			assertTrue(lv.isHighlighted());
			undoManager.undo();
			assertFalse(lv.getLowerRange().isDefined());
			assertFalse(lv.getUpperExtent().isDefined());
			assertFalse(lv.isHighlighted());

			Node mv = node(ModelType.CBSEM_STANDARD_MANIFEST_VARIABLE, "q1");
			var mvDialog = (ModelOptionsDialog) ModelType.CBSEM_STANDARD_MANIFEST_VARIABLE.getNewEditDialog(mv, false, false);
			VBox mvBox = show(mvDialog);
			assertNull(mvBox.lookup("#variance"));
			type(mvBox, "#mean .constraint", "m1");
			Condition mvChange = apply(mvDialog);
			undoManager.execute(mvChange);
			assertEquals("m1", mv.getLowerExtent().describe());
			undoManager.undo();
			assertFalse(mv.getLowerExtent().isDefined());

			Node error = node(ModelType.CBSEM_ERROR_TERM, "");
			var errorDialog = (ModelOptionsDialog) ModelType.CBSEM_ERROR_TERM.getNewEditDialog(error, false, false);
			VBox errorBox = show(errorDialog);
			type(errorBox, "#variance .start-value", "zero");
			assertTrue(dialogHasError(errorDialog));
			type(errorBox, "#variance .start-value", "0.3");
			Condition errorChange = apply(errorDialog);
			undoManager.execute(errorChange);
			assertEquals("0.3", error.getUpperRange().describe());
			undoManager.undo();
			assertFalse(error.getUpperRange().isDefined());
		});
	}

	@Test
	void cbsemConnectionDialogsConstrainAndChooseTheApproach() throws Exception {
		FxThread.run(() -> {
			Node lv = node(ModelType.CBSEM_LATENT_VARIABLE, "Trust");
			Node mv = node(ModelType.CBSEM_STANDARD_MANIFEST_VARIABLE, "q1");
			Connection loading = new Connection(UUID.randomUUID(), ModelType.CBSEM_CONNECTION_BETWEEN_LV_AND_MV, lv, mv);
			var dialog = ModelType.CBSEM_CONNECTION_BETWEEN_LV_AND_MV.getNewEditDialog(loading, false, false);
			VBox box = show(dialog);
			type(box, ".constraint", "1b");
			assertTrue(dialogHasError(dialog));
			type(box, ".constraint", "a");
			assertFalse(dialogHasError(dialog));
			((CheckBox) box.lookup(".check-box")).setSelected(true);
			Condition change = ((ConnectionDialogData) dialog.resultFor(DialogButton.APPLY)).getModel();
			undoManager.execute(change);
			assertEquals("a", loading.getSourceState().describe());
			assertTrue(loading.isSourceLocked());
			undoManager.undo();
			assertFalse(loading.getSourceState().isDefined());
			assertFalse(loading.isSourceLocked());

			Connection moderation = new Connection(UUID.randomUUID(), ModelType.CBSEM_CONNECTION_FOR_MODERATION, lv, mv);
			var moderationDialog = ModelType.CBSEM_CONNECTION_FOR_MODERATION.getNewEditDialog(moderation, false, false);
			VBox moderationBox = show(moderationDialog);
			@SuppressWarnings("unchecked")
			ComboBox<GenericIndicatorApproach> approach = (ComboBox<GenericIndicatorApproach>) moderationBox.lookup(".combo-box");
			approach.setValue(GenericIndicatorApproach.MEAN_CENTERING);
			Condition moderationChange = ((ConnectionDialogData) moderationDialog.resultFor(DialogButton.APPLY)).getModel();
			undoManager.execute(moderationChange);
			assertEquals(GenericIndicatorApproach.MEAN_CENTERING, moderation.getGenericIndicatorApproach());
			undoManager.undo();
			assertNull(moderation.getGenericIndicatorApproach());
		});
	}

	@Test
	void postItDialogEditsTheComment() throws Exception {
		FxThread.run(() -> {
			Node note = node(ModelType.POSTIT, null);
			note.setDescription("Draft");
			var dialog = ModelType.POSTIT.getNewEditDialog(note, false, false);
			VBox box = show(dialog);
			type(box, "#comment", "See [image:/no/such/file.png]");
			assertTrue(dialogHasError(dialog));
			type(box, "#comment", "Final model");
			Condition change = ((EditDialog) dialog.resultFor(DialogButton.APPLY)).getCondition();
			undoManager.execute(change);
			assertEquals("Final model", note.getDescription());
			undoManager.undo();
			assertEquals("Draft", note.getDescription());
		});
	}
}
