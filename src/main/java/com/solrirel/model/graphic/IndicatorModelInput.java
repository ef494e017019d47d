package com.solrirel.model.graphic;

import com.solrirel.analysis.AbstractAnalysis;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.enums.RandomSeedEnum;
import com.solrirel.api.settings.DataFileSettings;
import com.solrirel.bootstrap.AnalysisInputFactory;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.random.RandomSource;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The indicators of a drawn model (its manifest variable nodes of one type) with their cases, or
 * the data file's covariances of them: the input of the principal component analysis of a CB-SEM
 * model.
 */
public class IndicatorModelInput implements AnalysisInputFactory {

	private final DataFileSettings data;
	private final List<IManifestVariable> manifests;

	public IndicatorModelInput(Root root, DataFileSettings data, ModelType manifestType) {
		this.data = data;
		this.manifests = root.getNodes(manifestType).stream().<IManifestVariable>map(PlsModelInput.NodeManifestVariable::new).toList();
	}

	@Override
	public List<IManifestVariable> getManifestVariables() {
		return manifests;
	}

	@Override
	public AbstractAnalysis createInput(Matrix<String, IManifestVariable> cases, double[] caseWeights) {
		Map<RandomSeedEnum, RandomSource> sources = new EnumMap<>(RandomSeedEnum.class);
		sources.put(RandomSeedEnum.FIXED, RandomSource.fixed());
		sources.put(RandomSeedEnum.RANDOM, RandomSource.random());
		AbstractAnalysis input = new AbstractAnalysis(cases, cases == null ? PlsModelInput.covariances(data, manifests) : null, null,
				cases != null ? cases.rows() : data.getNumberOfCases(), null, Map.of(), Map.of(), sources, null, List.of()) {
		};
		input.setCaseWeights(caseWeights);
		return input;
	}
}
