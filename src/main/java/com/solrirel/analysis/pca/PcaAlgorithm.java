package com.solrirel.analysis.pca;

import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.AbstractAnalysis;
import com.solrirel.analysis.AnalysisErrorType;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.PcaRotationMethod;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.PcaAlgorithmSettings;
import com.solrirel.common.i18n.Messages;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.random.RandomSource;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;
import java.util.stream.IntStream;

import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * Principal component analysis of the model's indicators: the eigenvalues and eigenvectors of
 * their correlation matrix (from the cases, with the case weights, or from the data file's
 * covariances), the loadings of the retained components unrotated and rotated (varimax or promax),
 * KMO and MSA, and parallel analysis: the eigenvalues of the correlations of normal random data of
 * the same size, their mean and percentile per component over the repetitions. The number of
 * components is the Kaiser criterion's (eigenvalues above 1), parallel analysis' (leading
 * eigenvalues above the random data's percentile) or the manual one.
 */
public class PcaAlgorithm extends AbstractAlgorithm<AbstractAnalysis, PcaResult> {

	public PcaAlgorithm(AlgorithmPlugin plugin) {
		super(plugin);
	}

	@Override
	protected PcaResult computeResult(AbstractAnalysis input, ModelFileSettings settings) {
		PcaAlgorithmSettings s = (PcaAlgorithmSettings) settings.getAlgorithmSettings(getPlugin());
		Matrix<IManifestVariable, IManifestVariable> correlations = input.getManifestData() != null
				? input.getManifestData().correlationMatrix(activeDataSet)
				: correlations(input.getManifestCovariance());
		int p = correlations.columns(), n = input.getRowCount();
		if (n <= p) {
			AnalysisErrorType.SAMPLE_SIZE_TOO_SMALL.raise(p + 1);
		}
		RealMatrix r = MatrixUtils.createRealMatrix(p, p);
		IntStream.range(0, p).forEach(i -> r.setRow(i, correlations.getRowValues(i)));
		EigenDecomposition eigen = new EigenDecomposition(r);
		Integer[] order = IntStream.range(0, p).boxed().sorted(Comparator.comparingDouble(k -> -eigen.getRealEigenvalue(k))).toArray(Integer[]::new);
		double[] eigenvalues = Arrays.stream(order).mapToDouble(eigen::getRealEigenvalue).toArray();
		// p x p loadings, the vectors' entries summing to a positive number
		double[][] loadings = new double[p][p];
		for (int k = 0; k < p; k++) {
			double[] v = eigen.getEigenvector(order[k]).toArray();
			double sign = Arrays.stream(v).sum() < 0 ? -1 : 1;
			for (int i = 0; i < p; i++) {
				loadings[i][k] = sign * v[i] * Math.sqrt(Math.max(0, eigenvalues[k]));
			}
		}
		RandomSource source = input.getRandomSources().get(s.getSeedType());
		if (source == null) {
			source = s.getSeedType().isRandom() ? RandomSource.random() : RandomSource.fixed();
		}
		long[] seeds = source.createSeeds(s.getParallelAnalysisRepetitions());
		double[][] random = new double[seeds.length][];
		parallelProcess(Messages.PcaAlgorithm_running_parallel_analysis, seeds.length, s.isParallelProcessing(),
				i -> () -> randomEigenvalues(seeds[i], n, p), (i, values) -> random[i] = values);
		double[][] parallel = parallelAnalysis(random, s.getParallelAnalysisPercentile(), p);

		int kaiser = (int) Arrays.stream(eigenvalues).filter(e -> e > 1).count();
		int byParallel = 0;
		while (byParallel < p && eigenvalues[byParallel] > parallel[1][byParallel]) {
			byParallel++;
		}
		int components = Math.max(1, Math.min(p, switch (s.getSelectionMethod()) {
		case KAISER -> kaiser;
		case PARALLEL_ANALYSIS -> byParallel;
		case MANUAL -> s.getManualNumberOfComponents();
		}));
		double[][] unrotated = Arrays.stream(loadings).map(row -> Arrays.copyOf(row, components)).toArray(double[][]::new);
		double[][] rotated = s.getRotationMethod() == PcaRotationMethod.NONE || components < 2 ? null
				: s.getRotationMethod() == PcaRotationMethod.VARIMAX ? varimax(unrotated)[0] : promax(unrotated);
		return new PcaResult(correlations.getColumnHeaders(), eigenvalues, unrotated, rotated, s.getRotationMethod(), msa(r), parallel, kaiser,
				byParallel);
	}

	/** Correlations from covariances: s_ij / sqrt(s_ii s_jj). */
	private static Matrix<IManifestVariable, IManifestVariable> correlations(Matrix<IManifestVariable, IManifestVariable> covariances) {
		Matrix<IManifestVariable, IManifestVariable> r = new Matrix<>(covariances.getColumnHeaders(), covariances.getColumnHeaders());
		for (int i = 0; i < r.rows(); i++) {
			for (int j = 0; j < r.columns(); j++) {
				r.set(i, j, covariances.get(i, j) / Math.sqrt(covariances.get(i, i) * covariances.get(j, j)));
			}
		}
		return r;
	}

	/** The eigenvalues, in descending order, of the correlations of n x p standard normal values drawn with the seed. */
	static double[] randomEigenvalues(long seed, int n, int p) {
		Random random = new Random(seed);
		Matrix<String, String> data = new Matrix<>(n, p);
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < p; j++) {
				data.set(i, j, random.nextGaussian());
			}
		}
		Matrix<String, String> r = data.correlationMatrix();
		RealMatrix m = MatrixUtils.createRealMatrix(p, p);
		IntStream.range(0, p).forEach(i -> m.setRow(i, r.getRowValues(i)));
		double[] values = new EigenDecomposition(m).getRealEigenvalues();
		Arrays.sort(values);
		return IntStream.range(0, p).mapToDouble(k -> values[p - 1 - k]).toArray();
	}

	/**
	 * Per component (columns) the mean (row 0) and the percentile (row 1; the smallest value with at
	 * least that share of the repetitions at or below it) of the random eigenvalues.
	 */
	static double[][] parallelAnalysis(double[][] random, double percentile, int p) {
		double[][] drawn = Arrays.stream(random).filter(v -> v != null).toArray(double[][]::new);
		double[][] result = new double[2][p];
		for (int k = 0; k < p; k++) {
			int component = k;
			double[] values = Arrays.stream(drawn).mapToDouble(v -> v[component]).sorted().toArray();
			result[0][k] = Arrays.stream(values).average().orElse(Double.NaN);
			result[1][k] = values.length == 0 ? Double.NaN : values[Math.max(0, (int) Math.ceil(percentile * values.length) - 1)];
		}
		return result;
	}

	/**
	 * Varimax with Kaiser normalization: the orthogonal rotation T maximising the variance of the
	 * squared normalized loadings, found by repeated singular value decompositions (T = UV' of
	 * B = L'(Z³ - Z diag(Z'Z)/p), Z = LT) until the criterion grows by less than 1e-5 relatively.
	 * Returns the rotated loadings and T.
	 */
	static double[][][] varimax(double[][] loadings) {
		int p = loadings.length, m = loadings[0].length;
		double[] norms = Arrays.stream(loadings).mapToDouble(row -> Math.sqrt(Arrays.stream(row).map(v -> v * v).sum())).toArray();
		RealMatrix x = MatrixUtils.createRealMatrix(p, m);
		IntStream.range(0, p).forEach(i -> x.setRow(i, Arrays.stream(loadings[i]).map(v -> v / norms[i]).toArray()));
		RealMatrix t = MatrixUtils.createRealIdentityMatrix(m);
		double criterion = 0;
		for (int iteration = 0; iteration < 1000; iteration++) {
			RealMatrix z = x.multiply(t);
			RealMatrix target = MatrixUtils.createRealMatrix(p, m);
			for (int j = 0; j < m; j++) {
				double[] column = z.getColumn(j);
				double squares = Arrays.stream(column).map(v -> v * v).sum() / p;
				target.setColumn(j, Arrays.stream(column).map(v -> v * v * v - v * squares).toArray());
			}
			SingularValueDecomposition svd = new SingularValueDecomposition(x.transpose().multiply(target));
			t = svd.getU().multiply(svd.getVT());
			double previous = criterion;
			criterion = Arrays.stream(svd.getSingularValues()).sum();
			if (criterion < previous * (1 + 1e-5)) {
				break;
			}
		}
		double[][] rotated = x.multiply(t).getData();
		for (int i = 0; i < p; i++) {
			for (int j = 0; j < m; j++) {
				rotated[i][j] *= norms[i];
			}
		}
		return new double[][][] { rotated, t.getData() };
	}

	/**
	 * Promax (power 4): the varimax loadings L are regressed on the target L|L|³ (U = (L'L)⁻¹L'Q),
	 * U's columns scaled so that the factors have unit variance (by diag((U'U)⁻¹)); the pattern
	 * loadings are LU.
	 */
	static double[][] promax(double[][] loadings) {
		RealMatrix l = MatrixUtils.createRealMatrix(varimax(loadings)[0]);
		RealMatrix q = l.copy();
		for (int i = 0; i < q.getRowDimension(); i++) {
			q.setRow(i, Arrays.stream(q.getRow(i)).map(v -> v * Math.pow(Math.abs(v), 3)).toArray());
		}
		RealMatrix u = new LUDecomposition(l.transpose().multiply(l)).getSolver().getInverse().multiply(l.transpose()).multiply(q);
		RealMatrix d = new LUDecomposition(u.transpose().multiply(u)).getSolver().getInverse();
		for (int j = 0; j < u.getColumnDimension(); j++) {
			u.setColumn(j, u.getColumnVector(j).mapMultiply(Math.sqrt(d.getEntry(j, j))).toArray());
		}
		return l.multiply(u).getData();
	}

	/**
	 * Measures of sampling adequacy: per indicator r²/(r² + a²) over its correlations r and anti-image
	 * (partial) correlations a = -R⁻¹ij/sqrt(R⁻¹ii R⁻¹jj) with the others, and last KMO over all pairs.
	 */
	static double[] msa(RealMatrix r) {
		int p = r.getRowDimension();
		RealMatrix inverse = new LUDecomposition(r).getSolver().getInverse();
		double[] result = new double[p + 1];
		double allR = 0, allA = 0;
		for (int i = 0; i < p; i++) {
			double sumR = 0, sumA = 0;
			for (int j = 0; j < p; j++) {
				if (j != i) {
					double a = -inverse.getEntry(i, j) / Math.sqrt(inverse.getEntry(i, i) * inverse.getEntry(j, j));
					sumR += r.getEntry(i, j) * r.getEntry(i, j);
					sumA += a * a;
				}
			}
			result[i] = sumR / (sumR + sumA);
			allR += sumR;
			allA += sumA;
		}
		result[p] = allR / (allR + allA);
		return result;
	}

	@Override
	protected AbstractAlgorithmReport<AbstractAnalysis, PcaResult> buildReport(AbstractAnalysis input, PcaResult result, ModelFileSettings settings) {
		return new PcaReport(getPlugin(), activeDataSet, input, result, settings);
	}
}
