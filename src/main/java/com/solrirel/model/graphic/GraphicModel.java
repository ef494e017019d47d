package com.solrirel.model.graphic;

import com.solrirel.api.enums.ModelType;
import com.solrirel.common.i18n.ITranslationKey;

import java.util.Arrays;
import java.util.Collection;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Base of every element of a model: its model type, the root that owns it and the result of the
 * last validation (a valid flag and the message of the rule it broke).
 */
public abstract class GraphicModel {
	private final ModelType modelType;
	private transient Root owner;
	private final BooleanProperty valid = new SimpleBooleanProperty(true);
	private final ObjectProperty<ITranslationKey> validationMessage = new SimpleObjectProperty<>();

	public GraphicModel(ModelType modelType) {
		this.modelType = modelType;
	}

	public ModelType getModelType() {
		return modelType;
	}

	public boolean isOfType(ModelType... types) {
		return Arrays.asList(types).contains(modelType);
	}

	public boolean isOfTypes(ModelType... types) {
		return isOfType(types);
	}

	public boolean isOfAnyType(Collection<ModelType> types) {
		return types.contains(modelType);
	}

	/**
	 * Clears what the last validation left on this element; the valid flag is set by the caller.
	 */
	public void reset() {
		validationMessage.set(null);
	}

	public boolean isValid() {
		return valid.get();
	}

	public void setValid(boolean valid) {
		this.valid.set(valid);
	}

	public BooleanProperty validProperty() {
		return valid;
	}

	public ITranslationKey getValidationMessage() {
		return validationMessage.get();
	}

	public void setValidationMessage(ITranslationKey message) {
		validationMessage.set(message);
	}

	public ObjectProperty<ITranslationKey> validationMessageProperty() {
		return validationMessage;
	}

	/**
	 * True while the element belongs to a model and no rule has marked it invalid, so a validator
	 * that skips inactive elements keeps the first message an element got.
	 */
	public boolean isActive() {
		return owner != null && isValid();
	}

	public void setOwner(Root owner) {
		this.owner = owner;
	}

	/**
	 * The root this element belongs to, or null while it is not part of a model.
	 */
	public Root getModel() {
		return owner;
	}

	public Root getGraphicModel() {
		return getModel();
	}
}
