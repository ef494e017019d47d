package com.solrirel.actions;

import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.ui.PatchedKeyCodeCombination;
import com.solrirel.ui.components.icon.SmartIcon;
import com.solrirel.ui.dialogs.LicenseRequiredDialog;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;

/**
 * A command of the menus and toolbars. The subclasses say what it does ({@link #performAction}), its
 * title, icon and accelerator, when it is disabled or hidden and which licence it needs; the menu
 * entry and the toolbar button follow these conditions.
 */
public abstract class Action {

	/**
	 * Runs the action from the given menu or toolbar node. An action whose licence condition is false
	 * shows {@link LicenseRequiredDialog} instead. Afterwards every entry's state is brought up to date.
	 */
	public final void run(Node source) {
		BooleanExpression licensed = licensedCondition();
		if (licensed != null && !licensed.get()) {
			new LicenseRequiredDialog().showDialog();
		} else {
			performAction(source);
		}
		ActionUpdater.updateAll();
	}

	/** What the action does; the source is the menu's or toolbar's node, or null. */
	protected abstract void performAction(Node source);

	public abstract ITranslationKey getTitle();

	public abstract SmartIcon getIcon();

	/** The toolbar's tooltip; the title unless overridden. */
	public ITranslationKey getTooltip() {
		return getTitle();
	}

	/** The short label under a toolbar button; the title unless overridden. */
	public ITranslationKey getShortNameKey() {
		return getTitle();
	}

	/** The icon on a round toolbar button; null for the plain icon. */
	public SmartIcon getRingIcon() {
		return null;
	}

	/** Null for none. */
	public PatchedKeyCodeCombination getAccellerator() {
		return null;
	}

	/** True while the action cannot run; null for never. */
	public BooleanExpression disabledCondition() {
		return null;
	}

	/** False while the action is hidden; null for always shown. */
	public BooleanExpression visibleExpression() {
		return null;
	}

	/** True while the licence the action needs is there; null for an action that needs none. */
	public BooleanExpression licensedCondition() {
		return null;
	}

	/** A menu entry for this action, with its title, icon and accelerator, kept up to date by {@link ActionUpdater}. */
	public MenuItem toMenuItem() {
		MenuItem item = new MenuItem(getTitle().translation(), getIcon() != null ? getIcon().toNode() : null);
		item.setAccelerator(getAccellerator());
		item.setOnAction(event -> run(null));
		ActionUpdater.register(item.getProperties(), () -> {
			bind(item.disableProperty(), disabledCondition(), false);
			bind(item.visibleProperty(), visibleExpression(), true);
		});
		return item;
	}

	/** A toolbar button for this action, kept up to date by {@link ActionUpdater}. */
	public Button toButton() {
		SmartIcon icon = getRingIcon() != null ? getRingIcon() : getIcon();
		Button button = new Button(null, icon != null ? icon.toNode() : null);
		button.setTooltip(new Tooltip(getTooltip().translation()));
		button.setOnAction(event -> run(button));
		ActionUpdater.register(button.getProperties(), () -> {
			bind(button.disableProperty(), disabledCondition(), false);
			bind(button.visibleProperty(), visibleExpression(), true);
			button.managedProperty().bind(button.visibleProperty());
		});
		return button;
	}

	private static void bind(BooleanProperty property, BooleanExpression condition, boolean otherwise) {
		property.unbind();
		if (condition != null) {
			property.bind(condition);
		} else {
			property.set(otherwise);
		}
	}
}
