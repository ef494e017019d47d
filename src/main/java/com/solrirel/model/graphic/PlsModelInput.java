package com.solrirel.model.graphic;

import com.solrirel.analysis.AbstractAnalysis;
import com.solrirel.analysis.COM4;
import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.PathRelation;
import com.solrirel.analysis.VariableType;
import com.solrirel.analysis.activation.remote2.Model;
import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.api.enums.MeasurementModelWeightingMode;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.enums.RandomSeedEnum;
import com.solrirel.api.matrix.PersistableMatrix;
import com.solrirel.api.settings.DataFileSettings;
import com.solrirel.api.settings.ScaleInformation;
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
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The PLS input of a drawn model and its data file: the latent and manifest variable nodes as
 * ILatentVariable and IManifestVariable, the paths between latent variables, the measurement
 * relations (latent -> manifest reflective, manifest -> latent formative) and, for each Gaussian
 * copula on a path, an inner constraint for the second stage.
 */
public class PlsModelInput implements AnalysisInputFactory {

	private final DataFileSettings data;
	private final Map<Node, NodeLatentVariable> latents = new LinkedHashMap<>();
	private final Map<Node, NodeManifestVariable> manifests = new LinkedHashMap<>();
	private final RelationMatrix<ILatentVariable> relations;
	private final IndicatorMatrix<IManifestVariable, ILatentVariable> indicators;
	private final List<Model> copulas = new ArrayList<>();

	public PlsModelInput(Root root, DataFileSettings data) {
		this.data = data;
		if (root.countNodes(ModelType.QUADRATIC_EFFECT) > 0 || root.countConnections(ModelType.CONNECTION_FOR_PLS_MODERATION) > 0) {
			throw new UnsupportedOperationException("quadratic and moderating effects are not estimated in this build");
		}
		root.getNodes(ModelType.LATENT_VARIABLE).forEach(node -> latents.put(node, new NodeLatentVariable(node)));
		root.getNodes(ModelType.STANDARD_MANIFEST_VARIABLE).forEach(node -> manifests.put(node, new NodeManifestVariable(node)));
		relations = new RelationMatrix<>(new ArrayList<>(latents.values()));
		for (Connection path : root.getConnections(ModelType.CONNECTION_BETWEEN_LV_AND_LV)) {
			relations.addEdge(latents.get(path.getSource()), latents.get(path.getTarget()));
		}
		indicators = new IndicatorMatrix<>(new ArrayList<>(manifests.values()), new ArrayList<>(latents.values()));
		for (Connection c : root.getConnections(ModelType.CONNECTION_BETWEEN_LV_AND_MV)) {
			boolean reflective = latents.containsKey(c.getSource());
			Node latent = reflective ? c.getSource() : c.getTarget();
			Node manifest = reflective ? c.getTarget() : c.getSource();
			indicators.connect(manifests.get(manifest), latents.get(latent), reflective);
		}
		for (Connection c : root.getConnections(ModelType.CONNECTION_BETWEEN_GAUSSIAN_COPULA_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION)) {
			Connection path = c.getDongleConnection();
			if (path != null) {
				copulas.add(new Model(latents.get(path.getSource()), List.of(latents.get(path.getTarget()))));
			}
		}
	}

	@Override
	public List<IManifestVariable> getManifestVariables() {
		return new ArrayList<>(manifests.values());
	}

	/** data null: the data file's covariances, by the indicators' data names. */
	@Override
	public AbstractAnalysis createInput(Matrix<String, IManifestVariable> cases, double[] caseWeights) {
		Matrix<IManifestVariable, IManifestVariable> covariance = cases == null ? covariances(data, getManifestVariables()) : null;
		Map<RandomSeedEnum, RandomSource> sources = new EnumMap<>(RandomSeedEnum.class);
		sources.put(RandomSeedEnum.FIXED, RandomSource.fixed());
		sources.put(RandomSeedEnum.RANDOM, RandomSource.random());
		ModelSubset subset = new ModelSubset(cases, covariance, null, cases != null ? cases.rows() : data.getNumberOfCases(), null,
				Map.of(), Map.of(), sources, null, List.of(), relations, indicators, copulas, List.of(), List.of());
		subset.setCaseWeights(caseWeights);
		return subset;
	}

	/** The data file's covariances of the indicators, by their data names. */
	static Matrix<IManifestVariable, IManifestVariable> covariances(DataFileSettings data, List<IManifestVariable> mvs) {
		PersistableMatrix stored = data.getIndicatorCovariances();
		Matrix<IManifestVariable, IManifestVariable> covariance = new Matrix<>(mvs, mvs);
		for (int i = 0; i < mvs.size(); i++) {
			for (int j = 0; j < mvs.size(); j++) {
				covariance.set(i, j, stored.get(mvs.get(i).getDataName(), mvs.get(j).getDataName()));
			}
		}
		return covariance;
	}

	/** A latent variable node of the drawn model. */
	public static final class NodeLatentVariable implements ILatentVariable {
		private final Node node;

		NodeLatentVariable(Node node) {
			this.node = node;
		}

		@Override
		public String getCaption() {
			return node.getCaption();
		}

		@Override
		public Model getModel() {
			return null;
		}

		@Override
		public MeasurementModelWeightingMode getMeasurementModelWeightingMode() {
			MeasurementModelWeightingMode mode = node.getSettings() != null ? node.getSettings().getMeasurementModelWeightingMode() : null;
			return mode != null ? mode : MeasurementModelWeightingMode.AUTOMATIC;
		}

		@Override
		public Set<PathRelation> getPaths() {
			return node.getOutgoingConnections().stream().filter(c -> c.getModelType() == ModelType.CONNECTION_BETWEEN_LV_AND_LV)
					.map(c -> new PathRelation(this, new NodeLatentVariable(c.getTarget()), List.of(), c)).collect(Collectors.toSet());
		}

		@Override
		public COM4 getResults() {
			return null;
		}

		@Override
		public Double getReliability() {
			return node.getSettings() != null ? node.getSettings().getReliability() : null;
		}

		/** Only constructs an algorithm adds (copulas) are exogenous; drawn ones are estimated. */
		@Override
		public boolean isExogenous() {
			return false;
		}

		@Override
		public VariableType getType() {
			return null;
		}

		@Override
		public String toString() {
			return getCaption();
		}
	}

	/** A manifest variable node; its indicator name picks the data file's column. */
	public static final class NodeManifestVariable implements IManifestVariable {
		private final Node node;

		NodeManifestVariable(Node node) {
			this.node = node;
		}

		@Override
		public String getCaption() {
			return node.getCaption();
		}

		@Override
		public String getDataName() {
			return node.getIndicatorName() != null ? node.getIndicatorName() : node.getCaption();
		}

		@Override
		public ScaleInformation getScaleInformation() {
			return node.getIndicatorDetails() != null ? node.getIndicatorDetails().getScaleInformation() : null;
		}

		@Override
		public boolean isMissingDataAllowed() {
			return false;
		}

		@Override
		public boolean isTransformed() {
			return false;
		}

		@Override
		public VariableType getType() {
			return null;
		}

		@Override
		public String toString() {
			return getCaption();
		}
	}
}
