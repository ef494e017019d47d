package com.solrirel.model.graphic;

import com.solrirel.analysis.AbstractAnalysis;
import com.solrirel.analysis.ControlVariable;
import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.process.ProcessAlgorithmData;
import com.solrirel.analysis.process.ProcessAlgorithmData.Moderation;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.enums.RandomSeedEnum;
import com.solrirel.bootstrap.AnalysisInputFactory;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.matrix.RelationMatrix;
import com.solrirel.math.random.RandomSource;
import com.solrirel.model.graphic.PlsModelInput.NodeLatentVariable;
import com.solrirel.model.graphic.PlsModelInput.NodeManifestVariable;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The PROCESS input of a drawn model and its data: the latent and control variables with the
 * indicators they are joined to, the paths between latent variables, the latent variables each
 * control variable points at, and the moderations (a latent variable pointing at a path).
 */
public class ProcessModelInput implements AnalysisInputFactory {

	private final Map<Node, ILatentVariable> latents = new LinkedHashMap<>();
	private final Map<Node, ControlVariable> controls = new LinkedHashMap<>();
	private final Map<Node, IManifestVariable> manifests = new LinkedHashMap<>();
	private final RelationMatrix<ILatentVariable> relations;
	private final Map<ILatentVariable, List<IManifestVariable>> latentIndicators = new LinkedHashMap<>();
	private final Map<ControlVariable, List<IManifestVariable>> controlIndicators = new LinkedHashMap<>();
	private final Map<ControlVariable, List<ILatentVariable>> controlTargets = new LinkedHashMap<>();
	private final List<Moderation> moderations = new ArrayList<>();

	public ProcessModelInput(Root root) {
		if (root.countNodes(ModelType.PROCESS_MODEL_QUADRATIC_EFFECT) > 0) {
			throw new UnsupportedOperationException("quadratic effects are not estimated in this build");
		}
		root.getNodes(ModelType.PROCESS_MODEL_LATENT_VARIABLE).forEach(node -> latents.put(node, new NodeLatentVariable(node)));
		root.getNodes(ModelType.PROCESS_MODEL_CONTROL_VARIABLE).forEach(node -> controls.put(node, new NodeControlVariable(node)));
		root.getNodes(ModelType.PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE).forEach(node -> manifests.put(node, new NodeManifestVariable(node)));
		latents.values().forEach(lv -> latentIndicators.put(lv, new ArrayList<>()));
		controls.values().forEach(cv -> {
			controlIndicators.put(cv, new ArrayList<>());
			controlTargets.put(cv, new ArrayList<>());
		});
		relations = new RelationMatrix<>(new ArrayList<>(latents.values()));
		for (Connection path : root.getConnections(ModelType.CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_LV)) {
			relations.addEdge(latents.get(path.getSource()), latents.get(path.getTarget()));
		}
		for (Connection c : root.getConnections(ModelType.CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_MV)) {
			Node holder = latents.containsKey(c.getSource()) ? c.getSource() : c.getTarget();
			latentIndicators.get(latents.get(holder)).add(manifests.get(holder == c.getSource() ? c.getTarget() : c.getSource()));
		}
		for (Connection c : root.getConnections(ModelType.CONNECTION_BETWEEN_PROCESS_CV_AND_PROCESS_MV)) {
			Node holder = controls.containsKey(c.getSource()) ? c.getSource() : c.getTarget();
			controlIndicators.get(controls.get(holder)).add(manifests.get(holder == c.getSource() ? c.getTarget() : c.getSource()));
		}
		for (Connection c : root.getConnections(ModelType.CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_CV)) {
			controlTargets.get(controls.get(c.getSource())).add(latents.get(c.getTarget()));
		}
		for (Connection c : root.getConnections(ModelType.CONNECTION_FOR_PROCESS_MODERATION)) {
			Connection path = c.getDongleConnection();
			if (path != null) {
				moderations.add(new Moderation(latents.get(c.getSource()), latents.get(path.getSource()), latents.get(path.getTarget())));
			}
		}
	}

	@Override
	public List<IManifestVariable> getManifestVariables() {
		return new ArrayList<>(manifests.values());
	}

	/** PROCESS needs the cases: data null (a covariance data file) gives an input the algorithm refuses. */
	@Override
	public AbstractAnalysis createInput(Matrix<String, IManifestVariable> cases, double[] caseWeights) {
		Map<RandomSeedEnum, RandomSource> sources = new EnumMap<>(RandomSeedEnum.class);
		sources.put(RandomSeedEnum.FIXED, RandomSource.fixed());
		sources.put(RandomSeedEnum.RANDOM, RandomSource.random());
		return new ProcessAlgorithmData(cases, sources, relations, latentIndicators, controlIndicators, controlTargets, moderations);
	}

	/** A control variable node of the drawn model. */
	public static final class NodeControlVariable implements ControlVariable {
		private final Node node;

		NodeControlVariable(Node node) {
			this.node = node;
		}

		@Override
		public String getCaption() {
			return node.getCaption();
		}

		@Override
		public String toString() {
			return getCaption();
		}
	}
}
