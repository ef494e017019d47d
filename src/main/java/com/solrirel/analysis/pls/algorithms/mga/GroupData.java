package com.solrirel.analysis.pls.algorithms.mga;

import com.solrirel.analysis.AnalysisErrorType;
import com.solrirel.analysis.AnalysisException;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.api.settings.VirtualGroup;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.ui.datafileeditor.parsing.GroupIndexer;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * The data groups compared by multigroup analysis and permutation: a group's cases are those its
 * terms in the data file's group model pick (GroupIndexer), found in the run's complete data set by
 * their case labels (the data file's case indices).
 */
public final class GroupData {

	private GroupData() {
	}

	/** The rows of the data set that belong to the data group. */
	public static int[] rowsOf(AnalysisContext context, ModelSubset subset, VirtualGroup group) {
		if (context == null || context.getData() == null || context.getDataSeries() == null || subset.getManifestData() == null) {
			throw AnalysisErrorType.PROBLEM_WITH_DATAFILE.toException();
		}
		Set<String> cases = context.getData().getGroupModel().getGroups().stream()
				.filter(definition -> Objects.equals(definition.getId(), group.getId())).findFirst()
				.map(definition -> GroupIndexer.matchingIndices(context.getDataSeries(), definition).mapToObj(Integer::toString)
						.collect(Collectors.toSet()))
				.orElseThrow(AnalysisErrorType.PROBLEM_WITH_DATAFILE::toException);
		Matrix<String, IManifestVariable> data = subset.getManifestData();
		return IntStream.range(0, data.rows()).filter(row -> cases.contains(data.getRowHeader(row))).toArray();
	}

	/** The data set of the given rows, each case with its weight. */
	public static ModelSubset subsetOf(ModelSubset subset, int[] rows) {
		ModelSubset result = subset.withRows(subset.getManifestData().subMatrixByRows(rows), null);
		double[] weights = subset.getCaseWeights();
		result.setCaseWeights(weights == null ? null : IntStream.of(rows).mapToDouble(row -> weights[row]).toArray());
		return result;
	}

	/** The refusal of a group choice, with its message. */
	public static AnalysisException refusal(ITranslationKey message) {
		return new AnalysisException(AnalysisErrorType.PROBLEM_WITH_DATAFILE, message, null);
	}
}
