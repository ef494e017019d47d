package com.solrirel.analysis.license;

import com.solrirel.analysis.AbstractAnalysis;
import com.solrirel.analysis.ILatentVariable;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.OuterRelation;
import com.solrirel.analysis.PathRelation;
import com.solrirel.analysis.activation.remote2.Model;
import com.solrirel.api.enums.RandomSeedEnum;
import com.solrirel.api.settings.VirtualGroup;
import com.solrirel.common.i18n.Messages;
import com.solrirel.api.settings.GroupDefinition;
import com.solrirel.math.matrix.HeaderGridMatrix;
import com.solrirel.math.matrix.HeaderMatrix;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.matrix.IndicatorMatrix;
import com.solrirel.math.matrix.RelationMatrix;
import com.solrirel.math.random.IndexSampler;
import com.solrirel.math.random.RandomSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Analysis data set that also carries the structure of the model.
 */
@Getter
public class ModelSubset extends AbstractAnalysis {
	/**
	 * Latent variable matrix.
	 */
	private final RelationMatrix<ILatentVariable> latentVariableMatrix;

	/**
	 * MV-to-LV association matrix.
	 */
	private final IndicatorMatrix<IManifestVariable, ILatentVariable> manifestToLatentMatrix;

	/**
	 * Inner constraints of the model.
	 */
	private final List<Model> innerConstraints;

	/**
	 * Outer constraints of the model.
	 */
	private final List<OuterRelation> outerConstraints;

	/**
	 * Additional path constraints of the model.
	 */
	private final List<PathRelation> extraConstraints;

	public ModelSubset(Matrix<String, IManifestVariable> manifestData,
					   Matrix<IManifestVariable, IManifestVariable> manifestCovariance,
					   Matrix<String, IManifestVariable> manifestLabels,
					   int rowCount,
					   Matrix<String, String> experimentX,
					   Map<VirtualGroup, Matrix<String, IManifestVariable>> groupMatricesData,
					   Map<VirtualGroup, Matrix<String, String>> groupMatricesX,
					   Map<RandomSeedEnum, RandomSource> ids,
					   Matrix<IManifestVariable, String> manifestToLatentLabelMatrix,
					   List<GroupDefinition> groups,
					   RelationMatrix<ILatentVariable> latentVariableMatrix,
					   IndicatorMatrix<IManifestVariable, ILatentVariable> manifestToLatentMatrix,
					   List<Model> innerConstraints,
					   List<OuterRelation> outerConstraints,
					   List<PathRelation> extraConstraints) {
		super(manifestData, manifestCovariance, manifestLabels, rowCount, experimentX,
			groupMatricesData, groupMatricesX, ids, manifestToLatentLabelMatrix, groups);
		this.latentVariableMatrix = latentVariableMatrix;
		this.manifestToLatentMatrix = manifestToLatentMatrix;
		this.innerConstraints = innerConstraints;
		this.outerConstraints = outerConstraints;
		this.extraConstraints = extraConstraints;
	}

	/**
	 * @return {@code true} when any inner, outer, or extra constraint exists.
	 */
	public boolean hasConstraints() {
		return !CollectionUtils.isEmpty(this.innerConstraints)
			|| !CollectionUtils.isEmpty(this.outerConstraints)
			|| !CollectionUtils.isEmpty(this.extraConstraints);
	}

	/**
	 * Creates a copy of this model subset with a replaced set of manifest rows.
	 *
	 * @param manifestData replacement manifest table
	 * @param experimentX  replacement X matrix, or {@code null}
	 * @return new subset sharing all structural metadata with this instance
	 */
	public ModelSubset withRows(Matrix<String, IManifestVariable> manifestData, Matrix<String, String> experimentX) {
		assert manifestData != null;
		assert experimentX == null || manifestData.rows() == experimentX.rows();
		return new ModelSubset(manifestData, getManifestCovariance(), getManifestLabels(),
			manifestData.rows(), experimentX, getGroupMatricesData(), getGroupMatricesX(),
			getRandomSources(), getManifestToLatentLabelMatrix(), getGroups(),
			this.latentVariableMatrix, this.manifestToLatentMatrix,
			this.getInnerConstraints(), this.getOuterConstraints(), this.getExtraConstraints());
	}

	/**
	 * Builds a report of the outer weighting mode of the constructs.
	 *
	 * @return new matrix with one row per construct and a single settings column
	 */
	public HeaderMatrix<String, String, String> buildWeightingModeReport() {
		List<String> constructCaptions = new ArrayList<>();
		for (ILatentVariable latentVariable : this.latentVariableMatrix.getRowHeaders()) {
			constructCaptions.add(latentVariable.getCaption());
		}
		HeaderGridMatrix<String, String> weightingModes = new HeaderGridMatrix<String, String>(
			constructCaptions, Arrays.asList(Messages.Report_settings.translation()));
		weightingModes.setName(Messages.Report_construct_outer_weighting_mode.translation());
		int i = 0;
		for (ILatentVariable latentVariable : this.latentVariableMatrix.getRowHeaders()) {
			if (latentVariable.isExogenous()) {
				continue;
			}
			weightingModes.setValueAt(i++, 0, latentVariable.getMeasurementModelWeightingMode().getDescription());
		}
		return weightingModes;
	}

	/**
	 * Creates a copy whose data rows are resampled with the given seed.
	 */
	public ModelSubset bootstrapSample(long randomSeed) {
		Matrix<String, IManifestVariable> manifestData = this.getManifestData();
		int rowCount = manifestData.rows();
		int[] sampledRows = IndexSampler.sampleIndices(randomSeed, rowCount, rowCount);
		Matrix<String, IManifestVariable> sampledManifestData = manifestData.subMatrixByRows(sampledRows);
		Matrix<String, String> experimentX = this.getExperimentX();
		Matrix<String, String> sampledExperimentX = null != experimentX
			? experimentX.subMatrixByRows(sampledRows) : null;
		return this.withRows(sampledManifestData, sampledExperimentX);
	}

	/** The case data (cases x indicators) the estimation standardizes; null for covariance input. */
	public Matrix<String, IManifestVariable> getSignMatrix() {
		return getManifestData();
	}

	/** The case data as read, for unstandardized scores; null for covariance input. */
	public Matrix<String, IManifestVariable> getRawData() {
		return getManifestData();
	}

	/** The extra case columns kept with the data (experimentX); may be null. */
	public Matrix<String, String> getNames() {
		return getExperimentX();
	}

	public int getSampleSize() {
		return getRowCount();
	}
}
