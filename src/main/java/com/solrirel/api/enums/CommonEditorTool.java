/*
 * Defines the palette tools of the model editors, each with a label key, an icon and the model
 * element type it places. Tools that select, connect or delete have a null model type. forEditor
 * picks the ordered tool list for an editor type, and getHints gives the hint keys for a tool,
 * partly depending on the editor type as well. Several constants share a label or icon and differ
 * only in model type, so the constant, not its label, identifies a tool.
 */
package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.ui.components.icon.SmartIcon;

import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Lombok generates the three-argument constructor from the final fields and a getter for each
 * field.
 */
@RequiredArgsConstructor
@Getter
public enum CommonEditorTool implements HumanReadableSettingsProvider
{
	SELECTION(Messages.MainToolbar_select, SmartIcon.mousePointer, null),
	LATENT_VARIABLES(Messages.MainToolbar_latent_variable, SmartIcon.circleOutline, ModelType.LATENT_VARIABLE),
	PROCESS_CONTROL_VARIABLES(Messages.MainToolbar_control_variable, SmartIcon.circleOutline, ModelType.PROCESS_MODEL_CONTROL_VARIABLE),
	PROCESS_LATENT_VARIABLES(Messages.MainToolbar_latent_variable, SmartIcon.circleOutline, ModelType.PROCESS_MODEL_LATENT_VARIABLE),
	CONNECTION(Messages.MainToolbar_connect, SmartIcon.arrowRight, null),
	QUADRATIC_EFFECT(Messages.MainToolbar_quadratic_effect, SmartIcon.user, ModelType.QUADRATIC_EFFECT),
	GAUSSIAN_COPULA(Messages.MainToolbar_gaussian_copula, SmartIcon.users, ModelType.GAUSSIAN_COPULA),
	PROCESS_QUADRATIC_EFFECT(Messages.MainToolbar_quadratic_effect, SmartIcon.user, ModelType.PROCESS_MODEL_QUADRATIC_EFFECT),
	COMMENT(Messages.MainToolbar_comment, SmartIcon.commenting, ModelType.POSTIT),
	TRASH(Messages.MainToolbar_delete, SmartIcon.trash, null),
	CBSEM_LATENT_VARIABLES(Messages.MainToolbar_construct, SmartIcon.circleOutline, ModelType.CBSEM_LATENT_VARIABLE),
	CBSEM_ERROR_TERM(Messages.MainToolbar_error_term, SmartIcon.commenting, ModelType.CBSEM_ERROR_TERM),
	CBSEM_CORRELATION_CONNECTION(Messages.Editor_correlation_connection, SmartIcon.arrowsHorizontal, null),
	GSCA_LATENT_VARIABLES(Messages.MainToolbar_latent_variable, SmartIcon.circleOutline, ModelType.GSCA_LATENT_VARIABLE),
	REGRESSION_INTERCEPT(Messages.MainToolbar_intercept, SmartIcon.layerGroup, ModelType.REGRESSION_INTERCEPT),
	/**
	 * The semicolon on its own line ends the constant list, so a new constant can be appended
	 * after a comma.
	 */
	;
	
	private final ITranslationKey	translationKey;
	private final SmartIcon	icon;
	private final ModelType	modelType;
	
	/**
	 * Returns an immutable List.of list in toolbar order, and editor types not listed get an empty
	 * list. A null editorType makes the switch throw NullPointerException.
	 */
	public static List<CommonEditorTool> forEditor(EditorType editorType)
	{
		return switch (editorType)
		{
			case PLS -> List.of(SELECTION, LATENT_VARIABLES, CONNECTION, QUADRATIC_EFFECT, GAUSSIAN_COPULA, COMMENT, TRASH);
			case PROCESS -> List.of(SELECTION, PROCESS_CONTROL_VARIABLES, PROCESS_LATENT_VARIABLES, CONNECTION, PROCESS_QUADRATIC_EFFECT, GAUSSIAN_COPULA, COMMENT, TRASH);
			// The multiple regression editor gets no connection tool.
			case MULTIPLE_REGRESSION -> List.of(SELECTION, REGRESSION_INTERCEPT, GAUSSIAN_COPULA, COMMENT, TRASH);
			case CBSEM -> List.of(SELECTION, CBSEM_LATENT_VARIABLES, CONNECTION, CBSEM_CORRELATION_CONNECTION, COMMENT, TRASH);
			case GSCA -> List.of(SELECTION, GSCA_LATENT_VARIABLES, QUADRATIC_EFFECT, GAUSSIAN_COPULA, CONNECTION, COMMENT, TRASH);
			default -> Collections.emptyList();
		};
	}
	
	public boolean isConnectionTool() { return (this == CONNECTION || this == CBSEM_CORRELATION_CONNECTION); }
	
	/**
	 * Switches on the tool first, and on the editor type as well only for SELECTION and
	 * CONNECTION; every other tool has fixed hints. For example, CONNECTION in MULTIPLE_REGRESSION
	 * yields an empty list.
	 */
	public List<ITranslationKey> getHints(EditorType editorType)
	{
		return switch (this)
		{
			case SELECTION -> switch (editorType)
			{
				case PLS -> List.of(Messages.PathModelEditor_hint_selection_tool_1, Messages.PathModelEditor_hint_selection_tool_3, Messages.PathModelEditor_hint_selection_tool_4);
				case PROCESS -> List.of(Messages.PathModelEditor_hint_selection_tool_1, Messages.PathModelEditor_hint_selection_tool_3, Messages.PathModelEditor_hint_selection_tool_4);
				// The returned order here is 4_2, 4_3, 4_1.
				case MULTIPLE_REGRESSION -> List.of(Messages.PathModelEditor_hint_selection_tool_4_2, Messages.PathModelEditor_hint_selection_tool_4_3, Messages.PathModelEditor_hint_selection_tool_4_1);
				case CBSEM -> List.of(Messages.PathModelEditor_hint_selection_tool_1, Messages.PathModelEditor_hint_selection_tool_3_1, Messages.PathModelEditor_hint_selection_tool_4);
				case GSCA -> List.of(Messages.PathModelEditor_hint_selection_tool_1, Messages.PathModelEditor_hint_selection_tool_3, Messages.PathModelEditor_hint_selection_tool_4);
				// Editor types other than the five named ones get the latent variable hint for the
				// selection tool.
				default -> List.of(Messages.PathModelEditor_hint_latent_variable_tool);
			};
			case LATENT_VARIABLES, PROCESS_LATENT_VARIABLES, CBSEM_LATENT_VARIABLES, GSCA_LATENT_VARIABLES -> List.of(Messages.PathModelEditor_hint_latent_variable_tool);
			case PROCESS_CONTROL_VARIABLES -> List.of(Messages.PathModelEditor_hint_control_variable_tool);
			case CONNECTION -> switch (editorType)
			{
				case PLS -> List.of(Messages.PathModelEditor_hint_connection_tool_pls);
				case PROCESS -> List.of(Messages.PathModelEditor_hint_connection_tool_process);
				case MULTIPLE_REGRESSION -> List.of();
				case CBSEM -> List.of(Messages.PathModelEditor_hint_connection_tool_cbsem);
				case GSCA -> List.of(Messages.PathModelEditor_hint_connection_tool_gsca);
				// Editor types other than the five named ones fall back to the correlation hint.
				default -> List.of(Messages.PathModelEditor_hint_correlation_tool);
			};
			case QUADRATIC_EFFECT, PROCESS_QUADRATIC_EFFECT -> List.of(Messages.PathModelEditor_hint_quadratic_effect_tool);
			case GAUSSIAN_COPULA -> List.of(Messages.PathModelEditor_hint_gaussian_copula_tool);
			case COMMENT -> List.of(Messages.PathModelEditor_hint_comment_tool);
			case TRASH -> List.of(Messages.PathModelEditor_hint_trash_tool);
			case CBSEM_ERROR_TERM -> List.of(Messages.PathModelEditor_hint_error_term_tool);
			case CBSEM_CORRELATION_CONNECTION -> List.of(Messages.PathModelEditor_hint_correlation_tool);	
			case REGRESSION_INTERCEPT -> List.of(Messages.PathModelEditor_hint_regression_intercept_tool);
			// This branch is unreachable while every constant is covered above. It keeps the
			// switch total if a constant is added.
			default -> List.of();
		};
	}
}
