/*
 * Lists the three parts of a graphic element that a color can be assigned to, each with a label
 * key. getGetter and getSetter return GraphicStyle method references for that part, so a caller
 * can read or write a color string on a style without branching on the target. All three targets
 * share the paint-brush icon.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.model.graphic.GraphicStyle;
import com.solrirel.ui.components.icon.SmartIcon;

import java.util.function.BiConsumer;
import java.util.function.Function;

public enum ColorTarget implements HumanReadableSettingsProvider
{
	BACKGROUND(Messages.PathModelEditorToolbar_assign_to_background),
	BORDER(Messages.PathModelEditorToolbar_assign_to_border),
	TEXT_INNER(Messages.PathModelEditorToolbar_assign_to_inner_text);
	
	private final ITranslationKey translationKey;
	
	private ColorTarget(ITranslationKey translationKey)
	{
		this.translationKey = translationKey;
	}
	
	public Function<GraphicStyle, String> getGetter() { return switch (this) {
		case BACKGROUND -> GraphicStyle::getBackgroundColor;
		case BORDER -> GraphicStyle::getBorderColor;
		case TEXT_INNER -> GraphicStyle::getInnerTextColor;
		// This branch is unreachable while every constant has a case, and the setter switch
		// mirrors it.
		default -> null;
	};}

	public SmartIcon getIcon() { return SmartIcon.paintBrush; }
	
	public BiConsumer<GraphicStyle, String> getSetter() { return switch (this) {
		case BACKGROUND -> GraphicStyle::setBackgroundColor;
		case BORDER -> GraphicStyle::setBorderColor;
		case TEXT_INNER -> GraphicStyle::setInnerTextColor;
		default -> null;
	};}

	@Override public ITranslationKey getTranslationKey() { return this.translationKey; }
}
