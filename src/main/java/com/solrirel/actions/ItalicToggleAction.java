/*
 * Sets or clears italic on every GraphicStyle selected in an editor in one CompositeCondition.
 * That condition holds a ConditionFactory per element with the target value and the italic getter
 * and setter. All elements get the inverse of the first element's italic state, so a mixed
 * selection becomes uniform instead of each element flipping. Building the condition needs the
 * MOFNT license; without it a license dialog is shown and null is returned.
 */
package com.solrirel.actions;

import com.solrirel.api.enums.EditorType;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.math.matrix.LicenseManager;
import com.solrirel.model.actions.CompositeCondition;
import com.solrirel.model.actions.Condition;
import com.solrirel.model.graphic.GraphicStyle;
import com.solrirel.ui.components.icon.SmartIcon;
import com.solrirel.ui.license4.EditorContext;
import com.solrirel.ui.startup.StartupCheck;

import java.util.List;

import javafx.beans.value.ObservableBooleanValue;

public class ItalicToggleAction extends EditorAction {

	public ItalicToggleAction(EditorContext editorContext) {
		super(editorContext);
	}

	@Override
	protected Condition createCondition(
			EditorContext editorController) {
		if (!LicenseManager.getInstance()
				.isLicensed(com.solrirel.licensing.Feature.MOFNT)) {
			new com.solrirel.ui.dialogs.LicenseRequiredDialog()
					.showDialog();
			return null;
		}
		// Recorded every time a condition is built, not once per session.
		LicenseManager.getInstance().markUsed(com.solrirel.licensing.Feature.MOFNT);
		CompositeCondition multiCommand = new CompositeCondition();
		List<GraphicStyle> selectedGraphicStyleElements = selected(editorController, GraphicStyle.class);
		// get(0) throws on an empty list, so at least one GraphicStyle must be selected. Example:
		// first italic, second not gives both the value false.
		GraphicStyle firstElement = selectedGraphicStyleElements.get(0);
		// all selected elements take the inverse of the first element's italic state
		selectedGraphicStyleElements
				.forEach(graphicStyle -> multiCommand.add(new com.solrirel.model.actions.ConditionFactory<GraphicStyle, Boolean>(
						graphicStyle, !firstElement.getFontItalic(), GraphicStyle::getFontItalic, GraphicStyle::setFontItalic)));
		return multiCommand;
	}

	@Override
	protected ObservableBooleanValue createEnabledValue(
			EditorType editorType, StartupCheck state) {
		// Enablement follows the italic value supplied by the StartupCheck.
		return state.italic;
	}

	@Override
	public SmartIcon getIcon() {
		return SmartIcon.italic;
	}

	@Override
	public ITranslationKey getTitle() {
		return Messages.PathModelEditorToolbar_italic;
	}
}
