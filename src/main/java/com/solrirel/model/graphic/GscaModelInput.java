package com.solrirel.model.graphic;

import com.solrirel.analysis.AbstractAnalysis;
import com.solrirel.analysis.AnalysisErrorType;
import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.activation.remote2.Model;
import com.solrirel.analysis.binarycheck.ModelAccessor;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.enums.RandomSeedEnum;
import com.solrirel.bootstrap.AnalysisInputFactory;
import com.solrirel.math.matrix.IndicatorMatrix;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.matrix.RelationMatrix;
import com.solrirel.math.random.RandomSource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The GSCA input of a drawn model and its case data: the GSCA latent and manifest variable nodes
 * (as PlsModelInput's variables), the paths between latent variables and the indicator relations
 * (each indicator has a weight on its construct, whichever way the connection is drawn).
 */
public class GscaModelInput implements AnalysisInputFactory {

	private final Map<Node, PlsModelInput.NodeLatentVariable> latents = new LinkedHashMap<>();
	private final Map<Node, PlsModelInput.NodeManifestVariable> manifests = new LinkedHashMap<>();
	private final RelationMatrix<ILatentVariable> relations;
	private final IndicatorMatrix<IManifestVariable, ILatentVariable> indicators;

	public GscaModelInput(Root root) {
		if (root.countConnections(ModelType.CONNECTION_FOR_GSCA_MODERATION) > 0) {
			throw new UnsupportedOperationException("moderating effects are not estimated in this build");
		}
		root.getNodes(ModelType.GSCA_LATENT_VARIABLE).forEach(node -> latents.put(node, new PlsModelInput.NodeLatentVariable(node)));
		root.getNodes(ModelType.GSCA_STANDARD_MANIFEST_VARIABLE).forEach(node -> manifests.put(node, new PlsModelInput.NodeManifestVariable(node)));
		relations = new RelationMatrix<>(new ArrayList<>(latents.values()));
		for (Connection path : root.getConnections(ModelType.GSCA_CONNECTION_BETWEEN_LV_AND_LV)) {
			relations.addEdge(latents.get(path.getSource()), latents.get(path.getTarget()));
		}
		indicators = new IndicatorMatrix<>(new ArrayList<>(manifests.values()), new ArrayList<>(latents.values()));
		for (Connection c : root.getConnections(ModelType.GSCA_CONNECTION_BETWEEN_LV_AND_MV)) {
			boolean reflective = latents.containsKey(c.getSource());
			Node latent = reflective ? c.getSource() : c.getTarget();
			Node manifest = reflective ? c.getTarget() : c.getSource();
			indicators.connect(manifests.get(manifest), latents.get(latent), reflective);
		}
	}

	@Override
	public List<IManifestVariable> getManifestVariables() {
		return new ArrayList<>(manifests.values());
	}

	/** GSCA needs the cases (scores); a covariance data file cannot be analysed. */
	@Override
	public AbstractAnalysis createInput(Matrix<String, IManifestVariable> cases, double[] caseWeights) {
		if (cases == null) {
			AnalysisErrorType.PROBLEM_WITH_DATAFILE.raise();
		}
		Map<RandomSeedEnum, RandomSource> sources = new EnumMap<>(RandomSeedEnum.class);
		sources.put(RandomSeedEnum.FIXED, RandomSource.fixed());
		sources.put(RandomSeedEnum.RANDOM, RandomSource.random());
		ModelAccessor input = new ModelAccessor(cases, sources, relations, indicators, List.<Model>of());
		input.setCaseWeights(caseWeights);
		return input;
	}
}
