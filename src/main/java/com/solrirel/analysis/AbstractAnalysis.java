package com.solrirel.analysis;

import com.solrirel.api.enums.RandomSeedEnum;
import com.solrirel.api.settings.GroupDefinition;
import com.solrirel.api.settings.VirtualGroup;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.random.RandomSource;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * The input of an algorithm for one data set (the full data or one data group): the indicator
 * data (cases x indicators, or the indicators' covariances for covariance data files), the groups
 * and the random sources per seed type. Subclasses add the model (for PLS: ModelSubset).
 */
@Getter
public abstract class AbstractAnalysis {

	/** Cases x indicators; null for covariance data. */
	private final Matrix<String, IManifestVariable> manifestData;
	/** Indicators x indicators; set for covariance data. */
	private final Matrix<IManifestVariable, IManifestVariable> manifestCovariance;
	private final Matrix<String, IManifestVariable> manifestLabels;
	/** Number of cases (also for covariance data, where it cannot be read off the data). */
	private final int rowCount;
	private final Matrix<String, String> experimentX;
	/**
	 * For an algorithm that compares data groups (no separate run per group): each data group of
	 * the data file with its cases x indicators after the missing-value treatment, in the order of
	 * the groups' names; DatasetLoader sets it on the complete data set's input.
	 */
	@Setter
	private Map<VirtualGroup, Matrix<String, IManifestVariable>> groupMatricesData;
	private final Map<VirtualGroup, Matrix<String, String>> groupMatricesX;
	private final Map<RandomSeedEnum, RandomSource> randomSources;
	private final Matrix<IManifestVariable, String> manifestToLatentLabelMatrix;
	private final List<GroupDefinition> groups;

	/**
	 * One weight per case of manifestData, from the data file's weighting vector; null when the
	 * cases are not weighted. It keys the analysis options (AnalysisOptions.create).
	 */
	@Setter
	private double[] caseWeights;

	/** Binary indicators and the values they were coded from, for the report; null when none. */
	@Setter
	private Matrix<String, String> binaryVariableEncoding;

	protected AbstractAnalysis(Matrix<String, IManifestVariable> manifestData,
			Matrix<IManifestVariable, IManifestVariable> manifestCovariance,
			Matrix<String, IManifestVariable> manifestLabels, int rowCount, Matrix<String, String> experimentX,
			Map<VirtualGroup, Matrix<String, IManifestVariable>> groupMatricesData,
			Map<VirtualGroup, Matrix<String, String>> groupMatricesX, Map<RandomSeedEnum, RandomSource> randomSources,
			Matrix<IManifestVariable, String> manifestToLatentLabelMatrix, List<GroupDefinition> groups) {
		this.manifestData = manifestData;
		this.manifestCovariance = manifestCovariance;
		this.manifestLabels = manifestLabels;
		this.rowCount = rowCount;
		this.experimentX = experimentX;
		this.groupMatricesData = groupMatricesData;
		this.groupMatricesX = groupMatricesX;
		this.randomSources = randomSources;
		this.manifestToLatentLabelMatrix = manifestToLatentLabelMatrix;
		this.groups = groups;
	}

	/** The case data the sample-size check looks at; null for covariance data. */
	public Matrix<String, IManifestVariable> getSampleMatrix() {
		return manifestData;
	}

	/**
	 * The source of the given seed type: a new fixed source for FIXED (the same seeds in every run
	 * on this input), else the input's (a new random one when it has none).
	 */
	public RandomSource seeder(RandomSeedEnum type) {
		RandomSource source = getRandomSources() != null && type.isRandom() ? getRandomSources().get(type) : null;
		return source != null ? source : type.isRandom() ? RandomSource.random() : RandomSource.fixed();
	}

	public double[] getOptionsKey() {
		return caseWeights;
	}

	/** count seeds of the seed type's random source (a new one when the run has none of that type). */
	public long[] createSeeds(RandomSeedEnum type, int count) {
		RandomSource source = randomSources.get(type);
		if (source == null) {
			source = type.isRandom() ? RandomSource.random() : RandomSource.fixed();
		}
		return source.createSeeds(count);
	}
}
