/*
 * Restores the look of the selected styles, or of the whole diagram, to a chosen theme, behind a
 * license feature check. If the feature is unavailable, a license dialog is shown and no condition
 * is returned, so nothing is executed. Otherwise the root's theme type is set at once, and the
 * look-and-feel service's result is wrapped in a CompositeCondition for EditorAction to run.
 */
package com.solrirel.actions;

import com.solrirel.api.enums.EditorType;
import com.solrirel.api.enums.ThemeType;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.licensing.Feature;
import com.solrirel.math.matrix.LicenseManager;
import com.solrirel.model.actions.CompositeCondition;
import com.solrirel.model.actions.Condition;
import com.solrirel.model.graphic.GraphicStyle;
import com.solrirel.model.graphic.Root;
import com.solrirel.ui.components.icon.SmartIcon;
import com.solrirel.ui.dialogs.LicenseRequiredDialog;
import com.solrirel.ui.license4.EditorContext;
import com.solrirel.ui.startup.StartupCheck;
import com.solrirel.ui.license3.LookAndFeelService;
import com.solrirel.ui.license3.LookAndFeelServiceFactory;

import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableBooleanValue;

public class RestoreLookAction extends EditorAction {

	private LookAndFeelService lookAndFeelService = LookAndFeelServiceFactory.getInstance();
	private ThemeType themeType;

	public RestoreLookAction(EditorContext editorContext, ThemeType type) {
		super(editorContext);

		// Checked only when the JVM runs with assertions enabled.
		assert type != null;

		this.themeType = type;
	}

	@Override
	protected Condition createCondition(EditorContext editorContext) {
		if (!LicenseManager.getInstance().isAvailable(Feature.MOTHM)) {
			new LicenseRequiredDialog().showDialog();
			return null;
		}
		LicenseManager.getInstance().use(Feature.MOTHM);

		Root root = editorContext.getRoot();
		// This is set directly, before and outside the returned condition, so it is not part of
		// the executed command.
		root.setThemeType(themeType);

		CompositeCondition result = new CompositeCondition();

		List stylables = selected(editorContext, GraphicStyle.class);

		// selected returns a new ArrayList, so adding to it is allowed. When no styled model is
		// selected, the root and the stylables it collects are restored instead.
		if (stylables.isEmpty()) {
			stylables.add(root);
			stylables.addAll(root.collectStylables2());
		}

		result.add(lookAndFeelService.restoreLookAndFeel(stylables, themeType, true, true));

		return result;
	}

	@Override
	protected ObservableBooleanValue createEnabledValue(EditorType editorType, StartupCheck startupCheck) {
		return new SimpleBooleanProperty(true);
	}

	@Override
	public SmartIcon getIcon() {
		// DEFAULT uses the magic icon; any other theme supplies its own icon.
		return themeType == ThemeType.DEFAULT ? SmartIcon.magic : themeType.getIcon();
	}

	@Override
	public ITranslationKey getTitle() {
		return themeType == ThemeType.DEFAULT ? Messages.PathModelEditor_restore_default_look_and_feel : themeType.getTranslationKey();
	}
}
