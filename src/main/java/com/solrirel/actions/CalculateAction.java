package com.solrirel.actions;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.EditorType;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.ui.calculationwizard.AlgorithmDialog;
import com.solrirel.ui.components.icon.SmartIcon;
import com.solrirel.ui.dialogs2.Dialogs;
import com.solrirel.ui.editor.EditorManager;

import java.util.Arrays;
import java.util.List;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Node;

/**
 * A Calculate menu entry: opens the algorithm dialog of its plugin for the active model editor. It
 * is disabled while no model editor is active or while the plugin is not available in this build,
 * and needs the plugin's licence feature. An invalid model (red elements) is refused with a warning.
 */
public class CalculateAction extends Action {

	private final AlgorithmPlugin plugin;

	public CalculateAction(AlgorithmPlugin plugin) {
		this.plugin = plugin;
	}

	/**
	 * The plugins of an editor type in menu order, in groups the menu separates: for PLS the
	 * standard, consistent and ordinal lists; for the other types their plugins in declaration order.
	 */
	public static List<List<AlgorithmPlugin>> menuGroups(EditorType editorType) {
		if (editorType == EditorType.PLS) {
			return List.of(List.of(AlgorithmPlugin.plsStandardAlgorithmsInMenuOrder()),
					List.of(AlgorithmPlugin.plsConsistentAlgorithmsInMenuOrder()), List.of(AlgorithmPlugin.plsOrdinalAlgorithmsInMenuOrder()));
		}
		return List.of(Arrays.stream(AlgorithmPlugin.values()).filter(plugin -> plugin.getEditorType() == editorType).toList());
	}

	@Override
	protected void performAction(Node source) {
		EditorManager editors = EditorManager.getInstance();
		editors.getActiveEditor().ifPresent(editor -> {
			if (!editor.getRoot().isFullyValid()) {
				Dialogs.showWarning(Messages.PathModelEditor_your_current_path_model_is_invalid_please_take_a_look_at_the_red_model_elements);
				return;
			}
			new AlgorithmDialog(plugin, editor.getRoot(), editors.getFile(editor)).showDialog();
		});
	}

	@Override
	public ITranslationKey getTitle() {
		return plugin.getTranslationKey();
	}

	@Override
	public SmartIcon getIcon() {
		return plugin.getIcon();
	}

	@Override
	public BooleanExpression disabledCondition() {
		return com.solrirel.activation.AppContext.getInstance().enabledProperty().not()
				.or(new SimpleBooleanProperty(!plugin.isAvailable()));
	}

	@Override
	public BooleanExpression licensedCondition() {
		return com.solrirel.math.matrix.LicenseManager.getInstance().licensedProperty(plugin.getCorrespondingLicenseFeature());
	}

	public AlgorithmPlugin getPlugin() {
		return plugin;
	}
}
