package com.solrirel.analysis.binarycheck;

import com.solrirel.analysis.AbstractAnalysis;
import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.OuterRelation;
import com.solrirel.analysis.PathRelation;
import com.solrirel.analysis.activation.remote2.Model;
import com.solrirel.api.enums.RandomSeedEnum;
import com.solrirel.math.matrix.IndicatorMatrix;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.matrix.RelationMatrix;
import com.solrirel.math.random.IndexSampler;
import com.solrirel.math.random.RandomSource;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * The input of a GSCA estimation: the case data (cases x indicators), the inner model (paths
 * between constructs, row = source, column = target), the measurement model (indicators x
 * constructs) and the Gaussian copulas on paths, which ask for a second stage.
 */
@Getter
public class ModelAccessor extends AbstractAnalysis {

	private final RelationMatrix<ILatentVariable> innerModel;
	private final IndicatorMatrix<IManifestVariable, ILatentVariable> measurementModel;
	/** One entry per copula: its source construct and the targets it predicts. */
	private final List<Model> copulaVariables;
	private final List<OuterRelation> copulaConstructs;
	private final List<PathRelation> copulaOptions;

	public ModelAccessor(Matrix<String, IManifestVariable> data, Map<RandomSeedEnum, RandomSource> randomSources,
			RelationMatrix<ILatentVariable> innerModel, IndicatorMatrix<IManifestVariable, ILatentVariable> measurementModel,
			List<Model> copulaVariables) {
		super(data, null, null, data.rows(), null, Map.of(), Map.of(), randomSources, null, List.of());
		this.innerModel = innerModel;
		this.measurementModel = measurementModel;
		this.copulaVariables = copulaVariables == null ? List.of() : copulaVariables;
		this.copulaConstructs = List.of();
		this.copulaOptions = List.of();
	}

	public Matrix<String, IManifestVariable> getData() {
		return getManifestData();
	}

	public boolean requiresSecondStage() {
		return !copulaVariables.isEmpty();
	}

	/** The measurement model as the report tables and the bootstrap decorations read it. */
	public IndicatorMatrix<IManifestVariable, ILatentVariable> getOuterMatrix() {
		return measurementModel;
	}

	/** The same model on n cases drawn with replacement from this data (one bootstrap sample). */
	public ModelAccessor bootstrapSample(long seed) {
		int[] rows = IndexSampler.sampleIndices(seed, getRowCount(), getRowCount());
		ModelAccessor sample = new ModelAccessor(getData().subMatrixByRows(rows), getRandomSources(), innerModel, measurementModel, copulaVariables);
		sample.setCaseWeights(getCaseWeights() == null ? null : Arrays.stream(rows).mapToDouble(r -> getCaseWeights()[r]).toArray());
		return sample;
	}
}
