package com.solrirel.bootstrap;

import com.solrirel.activation.AlgorithmHandler;
import com.solrirel.activation.AlgorithmObserver;
import com.solrirel.activation.Project;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.settings.DataFileSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.VirtualGroup;
import com.solrirel.data.series.Series;
import com.solrirel.model.graphic.Root;

import java.io.File;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.Singular;

/**
 * Everything one run of an algorithm works with: the algorithm, the model file (handler), its
 * drawn model and settings, the project, the data file (the file, its settings and its columns),
 * the data groups, the display and input factory. The algorithm dialog builds it; setup tabs,
 * DatasetLoader, CalculationTask and the reports read it.
 */
@Getter
@Builder
public class AnalysisContext {

	@NonNull
	private final AlgorithmPlugin algorithmPlugin;
	private final AlgorithmHandler handler;
	private final AlgorithmObserver observer;
	private final AnalysisDisplay display;
	@NonNull
	private final ModelFileSettings settings;
	private final Root graphicModel;
	private final Project project;
	/** The model's data file; null while the model has none. */
	private final File dataFile;
	/** Settings of the model's data file; null while the model has none. */
	private final DataFileSettings data;
	/** The data file's columns (all of them, also those the model does not use). */
	private final List<Series> dataSeries;
	/** The data groups of the data file. */
	@Singular
	private final List<VirtualGroup> virtualGroups;
	private final AnalysisInputFactory inputFactory;

	public boolean usesGaussianCopulaConstructs() {
		return graphicModel != null && graphicModel.countNodes(ModelType.GAUSSIAN_COPULA) > 0;
	}

	public boolean usesQuadraticEffects() {
		return graphicModel != null
				&& graphicModel.countNodes(ModelType.QUADRATIC_EFFECT, ModelType.PROCESS_MODEL_QUADRATIC_EFFECT) > 0;
	}

	public boolean usesModeratingEffects() {
		return graphicModel != null && graphicModel.countConnections(ModelType.CONNECTION_FOR_PLS_MODERATION,
				ModelType.CONNECTION_FOR_GSCA_MODERATION, ModelType.CONNECTION_FOR_PROCESS_MODERATION,
				ModelType.CBSEM_CONNECTION_FOR_MODERATION) > 0;
	}
}
