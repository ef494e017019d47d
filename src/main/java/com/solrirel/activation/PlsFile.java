package com.solrirel.activation;

import com.solrirel.api.enums.EditorType;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.activation.util.ModelFileSettingsStore;

import java.io.File;

/**
 * PlsFile represents a model file (PLS or another editor type, by its extension).
 * Implements AlgorithmHandler to provide settings for algorithms, which are kept by ModelFileSettingsStore.
 */
public class PlsFile extends Project2 implements AlgorithmHandler {

    PlsFile(File file,Project context) {
        super(file,context);
    }

    @Override
    public EditorType getEditorType() {
        return super.getEditorType();
    }

    @Override
    public String getDisplayName() {
        return getFileName();
    }
    
    /**
     * Get the model file settings for algorithm processing.
     * Loaded for this file using ModelFileSettingsStore.
     * 
     * @return the settings object
     */
    @Override
    public ModelFileSettings getModelFileSettings() {
        return ModelFileSettingsStore.load(getFile());
    }
    
    @Override
    public void saveModelFileSettings(ModelFileSettings settings) {
        ModelFileSettingsStore.save(getFile(), settings);
    }

}
