package com.solrirel.model.graphic;

import static com.solrirel.api.enums.ModelType.*;

import com.solrirel.activation.Project;
import com.solrirel.activation.Project2;
import com.solrirel.analysis.AbstractAnalysis;
import com.solrirel.analysis.AnalysisErrorType;
import com.solrirel.analysis.AnalysisException;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.activation.remote.LatentVariable;
import com.solrirel.analysis.activation.remote.check.ModelSpecification.ParameterType;
import com.solrirel.analysis.cbsem.CbsemAnalysis;
import com.solrirel.analysis.cbsem.algorithms.basic.model.PathModel;
import com.solrirel.analysis.cbsem.algorithms.basic.model.PathModel.Cell;
import com.solrirel.api.matrix.PersistableMatrix;
import com.solrirel.api.settings.DataFileSettings;
import com.solrirel.common.i18n.Messages;
import com.solrirel.math.matrix.Matrix;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The CB-SEM input of a drawn model and its data file. Loadings are the connections from a
 * construct to an indicator; an indicator connected towards a construct is a causal indicator,
 * carried by a construct of its own (loading 1, no error). Variances come from the error term of a
 * variable that has one (without one they are zero), else, for constructs no path or causal
 * indicator leads to, from the construct; covariances from the correlations between constructs,
 * indicators and error terms; intercepts and means from the variables. Each takes the constraint,
 * start value and "same for all groups" of its element.
 */
public class CbsemModelInput implements com.solrirel.bootstrap.AnalysisInputFactory {

	private final DataFileSettings data;
	private final Map<Node, IManifestVariable> manifests = new LinkedHashMap<>();
	private final Map<Node, LatentVariable> latents = new LinkedHashMap<>();
	private final Map<Node, Node> errorTerms = new LinkedHashMap<>();
	private final Map<LatentVariable, List<LatentVariable>> causal = new LinkedHashMap<>();
	private final List<Cell> cells = new ArrayList<>();
	private final boolean moderated;
	/** The model's file, whose project holds the models to compare with. */
	private final Project2 owner;

	public CbsemModelInput(Root root, DataFileSettings data) {
		this.data = data;
		this.owner = root.getOwner();
		this.moderated = root.countConnections(CBSEM_CONNECTION_FOR_MODERATION) > 0;
		List<Connection> measurement = root.getConnections(CBSEM_CONNECTION_BETWEEN_LV_AND_MV);
		for (Node node : root.getNodes(CBSEM_STANDARD_MANIFEST_VARIABLE)) {
			if (measurement.stream().anyMatch(c -> c.getSource() == node || c.getTarget() == node)) {
				manifests.put(node, new PlsModelInput.NodeManifestVariable(node));
			}
		}
		for (Node node : root.getNodes(CBSEM_LATENT_VARIABLE)) {
			boolean exogenous = root.getConnections(CBSEM_CONNECTION_BETWEEN_LV_AND_LV).stream().noneMatch(c -> c.getTarget() == node)
					&& measurement.stream().noneMatch(c -> c.getTarget() == node);
			latents.put(node, new LatentVariable(node.getCaption(), exogenous));
		}
		for (Connection c : root.getConnections(CBSEM_CONNECTION_BETWEEN_MV_AND_ERROR_TERM, CBSEM_CONNECTION_BETWEEN_LV_AND_ERROR_TERM)) {
			boolean sourceIsError = c.getSource().getModelType() == CBSEM_ERROR_TERM;
			errorTerms.put(sourceIsError ? c.getTarget() : c.getSource(), sourceIsError ? c.getSource() : c.getTarget());
		}
		List<Node> lvNodes = new ArrayList<>(latents.keySet());
		List<LatentVariable> lvs = new ArrayList<>(latents.values());
		List<Node> mvNodes = new ArrayList<>(manifests.keySet());
		for (Connection c : measurement) {
			if (latents.containsKey(c.getSource())) {
				add(ParameterType.LAMBDA, mvNodes.indexOf(c.getTarget()), lvNodes.indexOf(c.getSource()), c);
			} else {
				Node mv = c.getSource();
				LatentVariable carrier = new LatentVariable(mv.getCaption(), true);
				lvs.add(carrier);
				lvNodes.add(mv);
				causal.computeIfAbsent(latents.get(c.getTarget()), lv -> new ArrayList<>()).add(carrier);
				int index = lvs.size() - 1;
				cells.add(new Cell(ParameterType.LAMBDA, mvNodes.indexOf(mv), index, ConnectionState.of("1"), ConnectionState.of(null), true));
				cells.add(new Cell(ParameterType.ALPHA, index, 0, ConnectionState.of(null), ConnectionState.of(null), mv.isHighlighted()));
				add(ParameterType.BETA, index, lvNodes.indexOf(c.getTarget()), c);
			}
		}
		for (Connection c : root.getConnections(CBSEM_CONNECTION_BETWEEN_LV_AND_LV)) {
			add(ParameterType.BETA, lvNodes.indexOf(c.getSource()), lvNodes.indexOf(c.getTarget()), c);
		}
		for (Node mv : mvNodes) {
			int j = mvNodes.indexOf(mv);
			Node error = errorTerms.get(mv);
			if (error != null) {
				cells.add(new Cell(ParameterType.THETA, j, j, error.getLowerRange(), error.getUpperRange(), error.isLocked()));
			}
			if (lvNodes.indexOf(mv) < 0) {
				cells.add(new Cell(ParameterType.NU, j, 0, mv.getLowerExtent(), mv.getUpperExtent(), mv.isHighlighted()));
			}
		}
		for (Node lv : latents.keySet()) {
			int k = lvNodes.indexOf(lv);
			Node variance = errorTerms.containsKey(lv) ? errorTerms.get(lv) : latents.get(lv).isExogenous() ? lv : null;
			if (variance != null) {
				cells.add(new Cell(ParameterType.PSI, k, k, variance.getLowerRange(), variance.getUpperRange(), variance.isLocked()));
			}
			cells.add(new Cell(ParameterType.ALPHA, k, 0, lv.getLowerExtent(), lv.getUpperExtent(), lv.isHighlighted()));
		}
		for (Connection c : root.getConnections(CBSEM_CORRELATION_CONNECTION_BETWEEN_LV_AND_LV, CBSEM_CORRELATION_CONNECTION_BETWEEN_MV_AND_MV,
				CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_ERROR_TERM)) {
			Node a = owner(c.getSource()), b = owner(c.getTarget());
			if (latents.containsKey(a) && latents.containsKey(b)) {
				add(ParameterType.PSI, lvNodes.indexOf(a), lvNodes.indexOf(b), c);
			} else if (manifests.containsKey(a) && manifests.containsKey(b)) {
				add(ParameterType.THETA, mvNodes.indexOf(a), mvNodes.indexOf(b), c);
			}
		}
		latents.clear();
		lvs.forEach(lv -> latents.put(lvNodes.get(lvs.indexOf(lv)), lv));
	}

	/** The variable an error term belongs to; other nodes stand for themselves. */
	private Node owner(Node node) {
		return errorTerms.entrySet().stream().filter(e -> e.getValue() == node).map(Map.Entry::getKey).findFirst().orElse(node);
	}

	private void add(ParameterType type, int row, int column, Connection c) {
		cells.add(new Cell(type, row, column, c.getSourceState(), c.getTargetState(), c.isSourceLocked()));
	}

	@Override
	public List<IManifestVariable> getManifestVariables() {
		return new ArrayList<>(manifests.values());
	}

	/** data null: the data file's covariances, by the indicators' data names. */
	@Override
	public AbstractAnalysis createInput(Matrix<String, IManifestVariable> cases, double[] caseWeights) {
		if (moderated) {
			throw new AnalysisException(AnalysisErrorType.UNEXPECTED_ERROR, Messages.CbsemBasicAlgorithm_model_not_supported_for_moderation, null);
		}
		List<IManifestVariable> mvs = getManifestVariables();
		Matrix<IManifestVariable, IManifestVariable> covariance = null;
		if (cases == null) {
			PersistableMatrix stored = data.getIndicatorCovariances();
			covariance = new Matrix<>(mvs, mvs);
			for (int i = 0; i < mvs.size(); i++) {
				for (int j = 0; j < mvs.size(); j++) {
					covariance.set(i, j, stored.get(mvs.get(i).getDataName(), mvs.get(j).getDataName()));
				}
			}
		}
		// the data groups' cases are set by the run's DatasetLoader for the algorithms that estimate groups at once
		CbsemAnalysis analysis = new CbsemAnalysis(cases, covariance, cases != null ? cases.rows() : data.getNumberOfCases(), pathModel(),
				new LinkedHashMap<>());
		Project project = owner != null ? owner.getProject() : null;
		analysis.setComparisonModels(fileName -> {
			Project2 file = project != null ? project.findItem(fileName) : null;
			Root model = file != null ? file.getModel() : null;
			return model != null ? new CbsemModelInput(model, data).pathModel() : null;
		});
		return analysis;
	}

	/** The drawn model: its constructs, indicators and the cells of its model matrices. */
	public PathModel pathModel() {
		return new PathModel(new ArrayList<>(latents.values()), getManifestVariables(), cells, causal);
	}
}
