package com.solrirel.analysis.process;

import com.solrirel.analysis.AbstractAnalysis;
import com.solrirel.analysis.ControlVariable;
import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.api.enums.RandomSeedEnum;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.matrix.RelationMatrix;
import com.solrirel.math.random.IndexSampler;
import com.solrirel.math.random.RandomSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * The input of the PROCESS algorithms for one data set: the case data (cases x indicators), the
 * constructs with their indicators and the paths between them, the control variables with their
 * indicators and the constructs they point at, and the moderations of paths.
 */
@Getter
public class ProcessAlgorithmData extends AbstractAnalysis {

	/** A moderator of the path source -> target: the path's effect depends on the moderator. */
	public record Moderation(ILatentVariable moderator, ILatentVariable source, ILatentVariable target) {
	}

	/** Construct x construct, 1 where the model draws a path. */
	private final RelationMatrix<ILatentVariable> latentVariableMatrix;
	private final Map<ILatentVariable, List<IManifestVariable>> latentIndicators;
	private final Map<ControlVariable, List<IManifestVariable>> controlIndicators;
	private final Map<ControlVariable, List<ILatentVariable>> controlTargets;
	private final List<Moderation> moderations;
	/**
	 * The cases that set the moderators' levels: this data set's own, and for a sample drawn from it
	 * still the original ones, so that every sample is conditioned on the same moderator values.
	 */
	private final Matrix<String, IManifestVariable> levelData;

	public ProcessAlgorithmData(Matrix<String, IManifestVariable> manifestData, Map<RandomSeedEnum, RandomSource> randomSources,
			RelationMatrix<ILatentVariable> latentVariableMatrix, Map<ILatentVariable, List<IManifestVariable>> latentIndicators,
			Map<ControlVariable, List<IManifestVariable>> controlIndicators, Map<ControlVariable, List<ILatentVariable>> controlTargets,
			List<Moderation> moderations) {
		this(manifestData, randomSources, latentVariableMatrix, latentIndicators, controlIndicators, controlTargets, moderations,
				manifestData);
	}

	private ProcessAlgorithmData(Matrix<String, IManifestVariable> manifestData, Map<RandomSeedEnum, RandomSource> randomSources,
			RelationMatrix<ILatentVariable> latentVariableMatrix, Map<ILatentVariable, List<IManifestVariable>> latentIndicators,
			Map<ControlVariable, List<IManifestVariable>> controlIndicators, Map<ControlVariable, List<ILatentVariable>> controlTargets,
			List<Moderation> moderations, Matrix<String, IManifestVariable> levelData) {
		super(manifestData, null, null, manifestData == null ? 0 : manifestData.rows(), null, Map.of(), Map.of(), randomSources, null,
				List.of());
		this.latentVariableMatrix = latentVariableMatrix;
		this.latentIndicators = latentIndicators;
		this.controlIndicators = controlIndicators;
		this.controlTargets = controlTargets;
		this.moderations = moderations;
		this.levelData = levelData;
	}

	public List<ControlVariable> getControlVariables() {
		return new ArrayList<>(controlIndicators.keySet());
	}

	/** The same model on the given cases of this data set (a case may come more than once). */
	public ProcessAlgorithmData withRows(int[] rows) {
		return new ProcessAlgorithmData(getManifestData().subMatrixByRows(rows), getRandomSources(), latentVariableMatrix,
				latentIndicators, controlIndicators, controlTargets, moderations, levelData);
	}

	/** A bootstrap sample: as many cases as this data set has, drawn with replacement from the seed. */
	public ProcessAlgorithmData bootstrapSample(long seed) {
		int n = getManifestData().rows();
		return withRows(IndexSampler.sampleIndices(seed, n, n));
	}
}
