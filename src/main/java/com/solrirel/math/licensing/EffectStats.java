package com.solrirel.math.licensing;

import com.solrirel.UnsupportedLicenseOperation;
import com.solrirel.analysis.AnalysisError;
import com.solrirel.api.enums.ScaleType;
import com.solrirel.math.bivariate.AccumulatorStatistic;
import com.solrirel.math.bivariate.FrequencyStatistic;
import com.solrirel.math.bivariate.PairAccumulator;
import com.solrirel.math.matrix.DenseMatrix;
import com.solrirel.math.matrix.Matrix;

import java.util.Arrays;

import javafx.util.Pair;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.linear.CholeskyDecomposition;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularMatrixException;
import org.apache.commons.math3.stat.Frequency;

/**
 * Statistical helpers over double vectors and matrices.
 *
 * <p>
 * Most operations honour the missing-value marker, the weights and the weight
 * mode of the supplied {@link AnalysisOptions}; the overloads without options
 * use {@link AnalysisOptions#DEFAULT_OPTIONS}.</p>
 */
public class EffectStats {

    /**
     * Finds the minimum non-missing value.
     *
     * @param benchmarks values
     * @return minimum or max double when all values are missing
     */
    public static double min(double[] benchmarks) {
        return min(benchmarks, AnalysisOptions.DEFAULT_OPTIONS);
    }

    /**
     * Finds the minimum value while applying the missing-value option.
     *
     * @param benchmarks values
     * @param benchmarksdef analysis options
     * @return minimum value
     */
    public static double min(double[] benchmarks, AnalysisOptions benchmarksdef) {
        Double distinctMissing = benchmarksdef.getMissingValue();
        // With no observed values the result stays Double.MAX_VALUE. NaN entries are never
        // smaller, so they are skipped as well.
        double smallest = Double.MAX_VALUE;

        for (double nonfixedVal: benchmarks) {
            // The Double marker is unboxed for ==, so the comparison is numeric.
            if (distinctMissing != null && nonfixedVal == distinctMissing)
                continue;
            if (nonfixedVal < smallest)
                smallest = nonfixedVal;
        }

        return smallest;
    }

    /**
     * Finds the maximum non-missing value.
     *
     * @param benchmarks values
     * @return maximum value
     */
    public static double max(double[] benchmarks) {
        return max(benchmarks, AnalysisOptions.DEFAULT_OPTIONS);
    }

    /**
     * Finds the maximum value while applying the missing-value option.
     *
     * @param benchmarks values
     * @param benchmarksdef analysis options
     * @return maximum value
     */
    public static double max(double[] benchmarks, AnalysisOptions benchmarksdef) {
        Double distinctMissing = benchmarksdef.getMissingValue();
        // Double.MIN_VALUE is the smallest positive double and would beat all-negative data, so
        // the start is -Double.MAX_VALUE. That value is also the result when nothing is observed.
        double biggest = - Double.MAX_VALUE;

        for (double nonfixedVal: benchmarks) {
            if (distinctMissing != null && nonfixedVal == distinctMissing)
                continue;
            if (nonfixedVal > biggest)
                biggest = nonfixedVal;
        }

        return biggest;
    }

    /**
     * Computes the median of non-missing values.
     *
     * @param benchmarks numeric values
     * @return median or NaN for an empty vector
     */
    public static double median(double[] benchmarks) {
        return median(benchmarks, AnalysisOptions.DEFAULT_OPTIONS);
    }

    /**
     * Computes the median while applying the missing-value option.
     *
     * @param benchmarks numeric values
     * @param benchmarksdef analysis options
     * @return median, or NaN when no observed values remain
     */
    public static double median(double[] benchmarks, AnalysisOptions benchmarksdef) {
        Double distinctMissing = benchmarksdef.getMissingValue();
        double[] permitted;
        if (distinctMissing != null)
            permitted = Arrays.stream(benchmarks).filter(x->x != distinctMissing).toArray();
        else
            permitted = Arrays.copyOf(benchmarks, benchmarks.length);
        if (permitted.length == 0)
            return Double.NaN;
        Arrays.parallelSort(permitted);

        // Integer division happens before widening. For 4 values m is 2 and the median averages
        // indices 1 and 2, so sorted 1, 2, 3, 4 gives 2.5. For 3 values m is 1, the middle index.
        double m = (permitted.length / 2);
        double uthira;
        if (permitted.length % 2 == 0)
           uthira = (permitted[(int) m - 1] + permitted[(int) m]) / 2.0;
        else
           uthira = permitted[(int) m];

        return uthira;
    }

    /**
     * Computes the arithmetic mean of non-missing values.
     *
     * @param benchmarks numeric values
     * @return sample mean
     */
    public static double mean(double[] benchmarks) {
        return mean(benchmarks, AnalysisOptions.DEFAULT_OPTIONS);
    }

    /**
     * Computes a possibly weighted sample mean.
     *
     * @param benchmarks numeric values
     * @param benchmarksdef analysis options including missing values and weights
     * @return weighted mean over non-missing values
     * @throws AssertionError when inputs or weights are not aligned
     */
    public static double mean(double[] benchmarks, AnalysisOptions benchmarksdef) {
        assert benchmarks != null;

        Double distinctMissing = benchmarksdef.getMissingValue();
        double[] readily = benchmarksdef.getWeights();

        // Weights are indexed like the values, so a missing entry drops its weight from the total
        // too. The asserts only run with -ea.
        assert readily == null || readily.length == benchmarks.length;

        double tagTot = 0.0;
        double viaTot = 0.0;

        for (int i = 0; i < benchmarks.length; i++) {
            if (distinctMissing != null && benchmarks[i] == distinctMissing)
                continue;

            double progressedTo = readily == null ? 1 : readily[i];

            tagTot += benchmarks[i] * progressedTo;
            viaTot += progressedTo;
        }

        // Values 2 and 4 with weights 1 and 3 give (2 + 12) / 4 = 3.5. If every value is missing,
        // the result is 0/0, which is NaN.
        return tagTot / viaTot;
    }

    /**
     * Divides one statistic by the product of two component values.
     *
     * @param numerator grafted result
     * @param penalty1 first component
     * @param penalty2 second component
     * @return ratio
     */
    public static double ratio(double numerator, double penalty1, double penalty2) {
        // A zero product is not guarded. A constant variable gives an infinite result, or NaN when
        // the numerator is also 0, rather than an exception.
        double effect = numerator / (penalty1 * penalty2);

        return effect;
    }

    /**
     * Computes Pearson correlation with default options.
     *
     * @param benchmarksone first variable
     * @param benchmarkstwo second variable
     * @return correlation coefficient
     */
    public static double correlation(double[] benchmarksone, double[] benchmarkstwo) {
        return correlation(benchmarksone, benchmarkstwo, AnalysisOptions.DEFAULT_OPTIONS);
    }

    /**
     * Computes Pearson correlation with options-controlled missing-value and
     * weighting behavior.
     *
     * @param benchmarksone first variable
     * @param benchmarkstwo second variable
     * @param benchmarksdef analysis options
     * @return correlation coefficient
     */
    public static double correlation(double[] benchmarksone, double[] benchmarkstwo, AnalysisOptions benchmarksdef) {
        assert benchmarksone != null;
        assert benchmarkstwo != null;
        assert benchmarksone.length == benchmarkstwo.length;

        double[] fragmentOne, fragmentTwo;
        // PAIRWISE drops the incomplete rows. PAIRWISE_WEIGHTED keeps the lengths, so the weights
        // stay aligned, and marks a value missing where its partner is missing. Either way the
        // covariance and both variances see the same rows. In the other modes the full arrays go
        // to covariance and variance together with the options.
        if (benchmarksdef.getWeightMode() == WeightMode.PAIRWISE) {
            Pair<double[], double[]> filtered = filterPairwise(benchmarksone, benchmarkstwo, benchmarksdef.getMissingValue());
            fragmentOne = filtered.getKey();
            fragmentTwo = filtered.getValue();
        } else if (benchmarksdef.getWeightMode() == WeightMode.PAIRWISE_WEIGHTED && benchmarksdef.getMissingValue() != null) {
            fragmentOne = markPairwise(benchmarksone, benchmarkstwo, benchmarksdef.getMissingValue());
            fragmentTwo = markPairwise(benchmarkstwo, benchmarksone, benchmarksdef.getMissingValue());
        } else {
            fragmentOne = benchmarksone;
            fragmentTwo = benchmarkstwo;
        }

        double xi = covariance(fragmentOne, fragmentTwo, benchmarksdef);
        double ii0 = squareRoot(variance(fragmentOne, benchmarksdef));
        double lv = squareRoot(variance(fragmentTwo, benchmarksdef));

        return ratio(xi, ii0, lv);
    }

    /**
     * A copy of values with the marker wherever the partner holds it.
     */
    private static double[] markPairwise(double[] values, double[] partner, double marker) {
        double[] marked = Arrays.copyOf(values, values.length);
        for (int i = 0; i < values.length; i++) {
            if (partner[i] == marker)
                marked[i] = marker;
        }
        return marked;
    }

    /**
     * Keeps index pairs where neither side equals the marker. When no marker is set or nothing is
     * dropped, the input arrays themselves are returned, so callers must not modify the result.
     */
    private static Pair<double[], double[]> filterPairwise(double[] benchmarksone, double[] benchmarkstwo, Double benchmarksthree) {
        if (benchmarksthree == null)
            return new Pair<double[], double[]>(benchmarksone, benchmarkstwo);

        double lsr_mdb = benchmarksthree;
        int viaTot = 0;

        // A counting pass sizes the output arrays exactly, then the copying pass fills them in
        // order.
        for (int i = 0; i < benchmarksone.length; i++) {
            if (benchmarksone[i] != lsr_mdb && benchmarkstwo[i] != lsr_mdb)
                viaTot++;
        }
        if (viaTot == benchmarksone.length)
            return new Pair<double[], double[]>(benchmarksone, benchmarkstwo);
        double[] pligg = new double[viaTot];
        double[] plagg = new double[viaTot];
        int ith = 0;
        for (int i = 0; i < benchmarksone.length; i++) {
            if (benchmarksone[i] != lsr_mdb && benchmarkstwo[i] != lsr_mdb) {
                pligg[ith] = benchmarksone[i];
                plagg[ith] = benchmarkstwo[i];
                ith++;
            }
        }
        return new Pair<double[], double[]>(pligg, plagg);
    }

    /**
     * Computes covariance with default options.
     *
     * @param benchmarksone first variable
     * @param benchmarkstwo second variable
     * @return covariance
     */
    public static double covariance(double[] benchmarksone, double[] benchmarkstwo) {
        return covariance(benchmarksone, benchmarkstwo, AnalysisOptions.DEFAULT_OPTIONS);
    }

    /**
     * Computes covariance using the selected weight mode.
     *
     * @param benchmarksone first variable
     * @param benchmarkstwo second variable
     * @param benchmarksdef analysis options
     * @return covariance
     * @throws UnsupportedLicenseOperation for an unhandled mode
     */
    public static double covariance(double[] benchmarksone, double[] benchmarkstwo, AnalysisOptions benchmarksdef) {
        // A WeightMode constant without a case here fails at runtime with
        // UnsupportedLicenseOperation. variance, deviationWithMethod and deviationByMethod switch
        // the same way and need the same case.
        switch (benchmarksdef.getWeightMode()) {
            case DEFAULT:
                return PairedStats.covariance(benchmarksone, benchmarkstwo);
            case PAIRWISE:
                return PairedStats.pairwiseCovariance(benchmarksone, benchmarkstwo, benchmarksdef);
            case PAIRWISE_WEIGHTED:
                return PairedStats.pairwiseWeightedCovariance(benchmarksone, benchmarkstwo, benchmarksdef);
            case WEIGHTED:
                return PairedStats.weightedCovariance(benchmarksone, benchmarkstwo, benchmarksdef);
            default:
                throw new UnsupportedLicenseOperation();
        }
    }

    /**
     * Centers and/or scales a vector; binary vectors are copied unchanged
     * unless standardization is forced.
     *
     * @param benchmarksone numeric vector
     * @param benchmarkstwo measurement type
     * @param benchmarksthree center values
     * @param forceBinary scale values
     * @param forceBinarydef force standardization of binary values
     * @return standardized vector
     */
    public static double[] standardize(double[] benchmarksone, ScaleType benchmarkstwo, boolean benchmarksthree, boolean forceBinary, boolean forceBinarydef) {
        return standardize(benchmarksone, benchmarkstwo, benchmarksthree, forceBinary, forceBinarydef, AnalysisOptions.DEFAULT_OPTIONS);
    }

    /**
     * Centers and/or scales a vector; missing-value markers are kept as they are.
     *
     * @param benchmarksone numeric vector
     * @param benchmarkstwo measurement type
     * @param benchmarksthree center values
     * @param forceBinary scale values
     * @param forceBinarydef force standardization of binary values
     * @param benchmarks analysis options
     * @return standardized vector
     */
    public static double[] standardize(double[] benchmarksone, ScaleType benchmarkstwo, boolean benchmarksthree, boolean forceBinary, boolean forceBinarydef, AnalysisOptions benchmarks) {
        Double epsilon = benchmarks.getMissingValue();

        // Binary data, markers included, is copied as is unless the last flag forces
        // standardization, so the caller never gets its own array back.
        if (benchmarkstwo == ScaleType.BINARY && !forceBinarydef)
            return Arrays.copyOf(benchmarksone, benchmarksone.length);

        double[] fixedval = new double[benchmarksone.length];
        // ith is the centre and viaTot the scale. With neither flag set they stay 0 and 1, and the
        // values come out unchanged.
        double ith = 0, viaTot = 1;

        // With both flags, the scale is the root mean squared deviation around the mean, whose
        // divisor is the weight total. With scaling alone, the scale is the weight-mode standard
        // deviation from variance and no centring is done.
        if (benchmarksthree && forceBinary) {
            ith = mean(benchmarksone, benchmarks);
            viaTot = squareRoot(meanSquaredDeviation(benchmarksone, ith, benchmarks));
        } else if (benchmarksthree) {
            ith = mean(benchmarksone, benchmarks);
        } else if (forceBinary) {
            viaTot = squareRoot(variance(benchmarksone, benchmarks));
        }

        for (int i = 0; i < benchmarksone.length; i++) {
            double l = benchmarksone[i];

            if (epsilon == null || benchmarksone[i] != epsilon) {
                // A zero scale, as for a constant vector, maps every observed value to 0 instead
                // of dividing by zero. Markers pass through untouched.
                l = viaTot != 0 ? (l - ith) / viaTot : 0;
            }

            fixedval[i] = l;
        }

        return fixedval;
    }

    /**
     * Computes the variance with default options.
     *
     * @param benchmarksone numeric vector
     * @return variance
     */
    public static double variance(double[] benchmarksone) {
        return variance(benchmarksone, AnalysisOptions.DEFAULT_OPTIONS);
    }

    /**
     * Computes the variance using the selected weight mode.
     *
     * @param benchmarksone numeric vector
     * @param benchmarksdef analysis options
     * @return variance
     * @throws UnsupportedLicenseOperation for an unhandled mode
     */
    public static double variance(double[] benchmarksone, AnalysisOptions benchmarksdef) {
        switch (benchmarksdef.getWeightMode()) {
            case DEFAULT:
                return VectorStats.variance(benchmarksone);
            case PAIRWISE:
                return VectorStats.pairwiseVariance(benchmarksone, benchmarksdef);
            case PAIRWISE_WEIGHTED:
                return VectorStats.pairwiseWeightedVariance(benchmarksone, benchmarksdef);
            case WEIGHTED:
                return VectorStats.weightedVariance(benchmarksone, benchmarksdef);
            default:
                throw new UnsupportedLicenseOperation();
        }
    }

    /**
     * Computes mean squared deviation around a center value.
     *
     * @param benchmarksone numeric vector
     * @param benchmarkstwo center value
     * @return mean squared deviation
     */
    public static double meanSquaredDeviation(double[] benchmarksone, double benchmarkstwo) {
        return meanSquaredDeviation(benchmarksone, benchmarkstwo, AnalysisOptions.DEFAULT_OPTIONS);
    }

    /**
     * Computes a possibly weighted mean squared deviation.
     *
     * @param benchmarksone numeric vector
     * @param benchmarkstwo center value
     * @param benchmarksdef analysis options
     * @return mean squared deviation
     */
    public static double meanSquaredDeviation(double[] benchmarksone, double benchmarkstwo, AnalysisOptions benchmarksdef) {
        Double benchmarksthree = benchmarksdef.getMissingValue();
        double[] disposedof = benchmarksdef.getWeights();
        double exs = 0;
        double fumb = 0;

        for (int i = 0; i < benchmarksone.length; i++) {
            if (benchmarksthree != null && benchmarksone[i] == benchmarksthree)
                continue;

            double unavailable = disposedof == null ? 1 : disposedof[i];
            exs += Math.pow(benchmarksone[i] - benchmarkstwo, 2) * unavailable;
            fumb += unavailable;
        }

        // The divisor is the weight total, or the count when unweighted, not n - 1. Values 1 and 3
        // around a centre of 2 give (1 + 1) / 2 = 1. If every value is missing, the result is NaN.
        return exs / fumb;
    }

    /**
     * Computes a {@link WeightedStats} deviation with default options.
     *
     * @param benchmarksone numeric vector
     * @param benchmarkstwo first parameter
     * @param benchmarksthree second parameter
     * @return deviation
     */
    public static double deviationWithMethod(double[] benchmarksone, double benchmarkstwo, double benchmarksthree) {
        return deviationWithMethod(benchmarksone, benchmarkstwo, benchmarksthree, AnalysisOptions.DEFAULT_OPTIONS);
    }

    /**
     * Computes a {@link WeightedStats} deviation chosen by the weight mode.
     *
     * @param benchmarksone numeric vector
     * @param benchmarkstwo first parameter
     * @param benchmarksthree second parameter
     * @param benchmarksdef analysis options
     * @return deviation
     * @throws UnsupportedLicenseOperation for an unhandled mode
     */
    public static double deviationWithMethod(double[] benchmarksone, double benchmarkstwo, double benchmarksthree, AnalysisOptions benchmarksdef) {
        switch (benchmarksdef.getWeightMode()) {
            case DEFAULT:
                return WeightedStats.deviation(benchmarksone, benchmarkstwo, benchmarksthree);
            case PAIRWISE:
                return WeightedStats.pairwiseDeviation(benchmarksone, benchmarkstwo, benchmarksthree, benchmarksdef.getMissingValue());
            case PAIRWISE_WEIGHTED:
                return WeightedStats.pairwiseWeightedDeviation(benchmarksone, benchmarkstwo, benchmarksthree, benchmarksdef.getMissingValue(), benchmarksdef.getWeights());
            case WEIGHTED:
                return WeightedStats.weightedDeviation(benchmarksone, benchmarkstwo, benchmarksthree, benchmarksdef.getWeights());
            default:
                throw new UnsupportedLicenseOperation();
        }
    }

    /**
     * Computes a {@link ScaledStats} deviation with default options.
     *
     * @param benchmarksone numeric vector
     * @param benchmarkstwo first parameter
     * @param benchmarksthree second parameter
     * @return scaled deviation
     */
    public static double deviationByMethod(double[] benchmarksone, double benchmarkstwo, double benchmarksthree) {
        return deviationByMethod(benchmarksone, benchmarkstwo, benchmarksthree, AnalysisOptions.DEFAULT_OPTIONS);
    }

    /**
     * Computes a {@link ScaledStats} deviation chosen by the weight mode.
     *
     * @param benchmarksone numeric vector
     * @param benchmarkstwo first parameter
     * @param benchmarksthree second parameter
     * @param benchmarksdef analysis options
     * @return scaled deviation
     * @throws UnsupportedLicenseOperation for an unhandled mode
     */
    public static double deviationByMethod(double[] benchmarksone, double benchmarkstwo, double benchmarksthree, AnalysisOptions benchmarksdef) {
        switch (benchmarksdef.getWeightMode()) {
            case DEFAULT:
                return ScaledStats.scaledDeviation(benchmarksone, benchmarkstwo, benchmarksthree);
            case PAIRWISE:
                return ScaledStats.pairwiseScaledDeviation(benchmarksone, benchmarkstwo, benchmarksthree, benchmarksdef);
            case PAIRWISE_WEIGHTED:
                return ScaledStats.pairwiseWeightedScaledDeviation(benchmarksone, benchmarkstwo, benchmarksthree, benchmarksdef);
            case WEIGHTED:
                return ScaledStats.weightedScaledDeviation(benchmarksone, benchmarkstwo, benchmarksthree, benchmarksdef);
            default:
                throw new UnsupportedLicenseOperation();
        }
    }

    /**
     * Computes the root mean squared deviation around a center value.
     *
     * @param benchmarksone numeric vector
     * @param benchmarkstwo center value
     * @return RMSD
     */
    public static double rootMeanSquaredDeviation(double[] benchmarksone, double benchmarkstwo) {
        return rootMeanSquaredDeviation(benchmarksone, benchmarkstwo, AnalysisOptions.DEFAULT_OPTIONS);
    }

    /**
     * Computes the root mean squared deviation using the selected options.
     *
     * @param benchmarksone numeric vector
     * @param benchmarkstwo center value
     * @param benchmarksdef analysis options
     * @return RMSD
     */
    public static double rootMeanSquaredDeviation(double[] benchmarksone, double benchmarkstwo, AnalysisOptions benchmarksdef) {
        return squareRoot(meanSquaredDeviation(benchmarksone, benchmarkstwo, benchmarksdef));
    }

    /**
     * Expresses an observation as a percentage of the range from baseline to target.
     *
     * @param benchmarksone baseline value
     * @param benchmarkstwo target value
     * @param benchmarksthree observation
     * @return percent change
     */
    public static double percentChange(double benchmarksone, double benchmarkstwo, double benchmarksthree) {
        return percentChange(benchmarksone, benchmarkstwo, benchmarksthree, AnalysisOptions.DEFAULT_OPTIONS);
    }

    /**
     * Computes percent change while preserving the missing-value marker.
     *
     * @param benchmarksone baseline value
     * @param benchmarkstwo target value
     * @param benchmarksthree observation or missing marker
     * @param benchmarksdef analysis options
     * @return percent change or missing marker
     */
    public static double percentChange(double benchmarksone, double benchmarkstwo, double benchmarksthree, AnalysisOptions benchmarksdef) {
        Double benchmarksfour = benchmarksdef.getMissingValue();
        double fiftyReshift = 0.0;
        // A missing observation returns the marker itself, so it stays recognisable downstream.
        if (benchmarksfour != null && benchmarksthree == benchmarksfour)
            return benchmarksfour;

        // Baseline 10, target 20 and observation 15 give 50. Observations past the target exceed
        // 100, and those below the baseline are negative. Equal baseline and target divide by
        // zero.
        fiftyReshift = (benchmarksthree - benchmarksone) / (benchmarkstwo - benchmarksone) * 100.0;
        return fiftyReshift;
    }

    /**
     * Computes the standard deviation.
     *
     * @param benchmarksone numeric vector
     * @return standard deviation
     */
    public static double standardDeviation(double[] benchmarksone) {
        return standardDeviation(benchmarksone, AnalysisOptions.DEFAULT_OPTIONS);
    }

    /**
     * Computes the standard deviation using the selected variance mode.
     *
     * @param benchmarksone numeric vector
     * @param benchmarksdef analysis options
     * @return standard deviation
     */
    public static double standardDeviation(double[] benchmarksone, AnalysisOptions benchmarksdef) {
        return squareRoot(variance(benchmarksone, benchmarksdef));
    }

    /**
     * Computes a {@link FrequencyStatistic} with default options.
     *
     * @param benchmarksone first variable
     * @param benchmarkstwo second variable
     * @return statistic
     */
    public static double correlationWithFrequency(double[] benchmarksone, double[] benchmarkstwo) {
        return correlationWithFrequency(benchmarksone, benchmarkstwo, AnalysisOptions.DEFAULT_OPTIONS);
    }

    /**
     * Computes a {@link FrequencyStatistic} from the correlation of both
     * variables, the standard deviation of the second variable and the
     * frequencies of its non-missing values.
     *
     * @param benchmarksone first variable
     * @param benchmarkstwo second variable
     * @param benchmarksdef analysis options
     * @return statistic
     */
    public static double correlationWithFrequency(double[] benchmarksone, double[] benchmarkstwo, AnalysisOptions benchmarksdef) {
        assert benchmarksone != null;
        assert benchmarkstwo != null;
        assert benchmarksone.length == benchmarkstwo.length;

        Double benchmarksthree = benchmarksdef.getMissingValue();

        // Only observed values of the second variable are tallied; the first variable enters only
        // through the correlation.
        Frequency totalizer = new Frequency();
            for (int i = 0; i < benchmarksone.length; i++) {
                final double bi = benchmarkstwo[i];
                if (benchmarksthree != null && bi == benchmarksthree)
                    continue;
                totalizer.addValue(bi);
            }
            
            double benredirect = correlation(benchmarksone, benchmarkstwo, benchmarksdef);
            double tangblum = squareRoot(variance(benchmarkstwo, benchmarksdef));
            FrequencyStatistic mmkl = new FrequencyStatistic(benredirect, tangblum, totalizer);
            return mmkl.getResult();
    }

    /**
     * Computes a paired-variable association statistic.
     *
     * @param benchmarksone first observations
     * @param benchmarkstwo second observations
     * @return association statistic
     */
    public static double pairedStatistic(double[] benchmarksone, double[] benchmarkstwo) {
        return pairedStatistic(benchmarksone, benchmarkstwo, AnalysisOptions.DEFAULT_OPTIONS);
    }

    /**
     * Computes a paired-variable association statistic while excluding pairs
     * containing the missing-value marker.
     *
     * @param benchmarksone first observations
     * @param benchmarkstwo second observations
     * @param benchmarksdef analysis options
     * @return association statistic
     */
    public static double pairedStatistic(double[] benchmarksone, double[] benchmarkstwo, AnalysisOptions benchmarksdef) {
        assert benchmarksone != null;
        assert benchmarkstwo != null;
        assert benchmarksone.length == benchmarkstwo.length;

        Double benchmarksthree = benchmarksdef.getMissingValue();
        PairAccumulator benchmarksfour = new PairAccumulator();
            for (int i = 0; i < benchmarksone.length; i++) {
                final double fl = benchmarksone[i];
                final double ag = benchmarkstwo[i];
                // fl and ag are primitives, so == unboxes the marker and compares numerically. A
                // pair is dropped when either side is missing.
                if (benchmarksthree != null && (benchmarksthree == fl || benchmarksthree == ag))
                    continue;
                benchmarksfour.add(fl, ag);
            }
            
            AccumulatorStatistic jLHS = new AccumulatorStatistic(benchmarksfour);
            return jLHS.getResult();
    }

    /**
     * Adds all values in a vector.
     *
     * @param benchmarksone numeric vector
     * @return total
     */
    public static double sum(double[] benchmarksone) {
        double ireallinge = 0;

        // There are no options and no marker handling here: every entry, a missing marker
        // included, is added.
        for (double bi : benchmarksone) {
            ireallinge += bi;
        }

        return ireallinge;
    }

    /**
     * Computes unweighted sum of squares.
     *
     * @param benchmarksone numeric vector
     * @return sum of squares
     */
    public static double sumOfSquares(double[] benchmarksone) {
        return sumOfSquares(benchmarksone, AnalysisOptions.DEFAULT_OPTIONS);
    }

    /**
     * Computes sum of squares with missing values skipped and optional
     * per-observation weights applied.
     *
     * @param benchmarksone numeric vector
     * @param benchmarkstwo analysis options
     * @return sum of squares
     */
    public static double sumOfSquares(double[] benchmarksone, AnalysisOptions benchmarkstwo) {
        double ireengäud = 0;

        Double grg = benchmarkstwo.getMissingValue();
        double[] iriengroßt = benchmarkstwo.getWeights();

        for (int i = 0; i < benchmarksone.length; i++) {
            if (grg != null && benchmarksone[i] == grg)
                continue;

            // The weight, aligned by index with the input, multiplies the squared value.
            ireengäud += benchmarksone[i] * benchmarksone[i] * (iriengroßt == null ? 1 : iriengroßt[i]);
        }

        return ireengäud;
    }

    /**
     * Computes element-wise squares with unit weighting.
     *
     * @param benchmarksone numeric vector
     * @return squared values
     */
    public static double[] squaredValues(double[] benchmarksone) {
        return squaredValues(benchmarksone, AnalysisOptions.DEFAULT_OPTIONS);
    }

    /**
     * Computes element-wise squared values while preserving the missing-value
     * marker and optionally applying a weight per observation.
     *
     * @param benchmarksone numeric vector
     * @param benchmarkstwo analysis options
     * @return squared values
     */
    public static double[] squaredValues(double[] benchmarksone, AnalysisOptions benchmarkstwo) {
        Double grg = benchmarkstwo.getMissingValue();
        double[] iriengroßt = benchmarkstwo.getWeights();

        int ireengühr = benchmarksone.length;
        double[] nocieisgüt = new double[ireengühr];

        for (int i = 0; i < ireengühr; i++) {
            if (grg != null && benchmarksone[i] == grg) {
                // Missing positions keep the marker instead of a square, so the output stays
                // index-aligned and still shows which entries are missing.
                nocieisgüt[i] = grg;
                continue;
            }
            nocieisgüt[i] = benchmarksone[i] * benchmarksone[i] * (iriengroßt == null ? 1 : iriengroßt[i]);
        }

        return nocieisgüt;
    }

    /**
     * Computes the mean of squared values with default options.
     *
     * @param benchmarksone numeric vector
     * @return mean square
     */
    public static double meanSquare(double[] benchmarksone) {
        return meanSquare(benchmarksone, AnalysisOptions.DEFAULT_OPTIONS);
    }

    /**
     * Computes the mean of squared values while skipping missing-value markers.
     *
     * @param benchmarksone numeric vector
     * @param benchmarkstwo analysis options
     * @return mean square
     */
    public static double meanSquare(double[] benchmarksone, AnalysisOptions benchmarkstwo) {
        double ribringäig = 0;
        int viaTot = 0;

        Double frau = benchmarkstwo.getMissingValue();

        // Unweighted even when the options carry weights, unlike sumOfSquares. With no observed
        // values the result is 0/0, which is NaN.
        for (double nacht: benchmarksone) {
            if (frau != null && nacht == frau)
                continue;

            viaTot++;
            ribringäig += nacht*nacht;
        }

        return ribringäig / viaTot;
    }

    /**
     * Counts non-missing values using the default missing-value marker.
     *
     * @param benchmarksone numeric vector
     * @return observation count
     */
    public static int count2(double[] benchmarksone) {
        return count3(benchmarksone, AnalysisOptions.DEFAULT_OPTIONS);
    }

    /**
     * Counts values that are not equal to the supplied missing-value marker.
     *
     * @param benchmarksone numeric vector
     * @param benchmarkstwo analysis options
     * @return observation count
     */
    public static int count3(double[] benchmarksone, AnalysisOptions benchmarkstwo) {
        assert benchmarksone != null;

        Double grgll = benchmarkstwo.getMissingValue();
        // Without a marker every entry counts, so the full length is returned.
        if (grgll != null) {
            return (int) Arrays.stream(benchmarksone).filter(x->x != grgll).count();
        } else
            return benchmarksone.length;
    }

    /**
     * Computes mean absolute value with default options.
     *
     * @param benchmarksone numeric vector
     * @return mean absolute value
     */
    public static double meanAbsoluteValue(double[] benchmarksone) {
        return meanAbsoluteValue(benchmarksone, AnalysisOptions.DEFAULT_OPTIONS);
    }

    /**
     * Computes mean absolute value while skipping missing-value markers.
     *
     * @param benchmarksone numeric vector
     * @param benchmarkstwo analysis options
     * @return mean absolute value
     */
    public static double meanAbsoluteValue(double[] benchmarksone, AnalysisOptions benchmarkstwo) {
        double foltzrvin = 0;
        int revfalsch = 0;

        Double omobindeanten = benchmarkstwo.getMissingValue();

        // Unweighted; input with every value missing returns NaN.
        for (double p: benchmarksone) {
            if (omobindeanten != null && p == omobindeanten)
                continue;

            revfalsch++;
            foltzrvin += Math.abs(p);
        }

        return foltzrvin / revfalsch;
    }

    /**
     * Computes the Cramér–von Mises statistic of the standardized vector against
     * the standard normal distribution, with default options.
     *
     * @param benchmarks numeric vector
     * @param type measurement type
     * @return test statistic
     */
    public static double cramerVonMises(double[] benchmarks, ScaleType type) {
        return cramerVonMises(benchmarks, type, AnalysisOptions.DEFAULT_OPTIONS);
    }

    /**
     * Computes the Cramér–von Mises statistic of the standardized, non-missing
     * values against the standard normal distribution.
     *
     * @param benchmarks numeric vector
     * @param type measurement type
     * @param options analysis options
     * @return test statistic
     */
    public static double cramerVonMises(double[] benchmarks, ScaleType type, AnalysisOptions options) {
        Double distinctMissing = options.getMissingValue();
        // Centring, scaling and forced binary standardization are all requested, so every scale
        // type is standardized. Missing markers survive standardize and are dropped next, so n
        // counts only observed values.
        double[] standardized = standardize(benchmarks, type, true, true, true, options);
        if (distinctMissing != null)
            standardized = Arrays.stream(standardized).filter(x->x != distinctMissing).toArray();
        // Sorting after the filter makes the ranks refer to observed values only.
        Arrays.parallelSort(standardized);

        NormalDistribution normal = new NormalDistribution();
        int n = standardized.length;
        // The sum starts at 1/(12n); with no observed values n is 0 and this becomes infinite.
        // Each sorted value is compared with the plotting position (2i - 1)/(2n) for 1-based i,
        // for example 0.25 and 0.75 when n is 2.
        double statistic = 1.0 / (12.0 * n);
        for (int i = 0; i < n; i++) {
            statistic += Math.pow(normal.cumulativeProbability(standardized[i]) - (2.0 * (i + 1) - 1.0) / (2.0 * n), 2.0);
        }

        return statistic;
    }

    /**
     * Approximates a Student t-distribution quantile using degrees of freedom.
     *
     * @param benchmarksone probability
     * @param benchmarkstwo degrees of freedom
     * @return approximate quantile
     */
    public static double tQuantile(double benchmarksone, double benchmarkstwo) {
        double benignfig = 0;
        // Degrees of freedom 1 and 2 use closed forms. For a probability of 0.05, df 1 gives
        // cot(0.05·π/2) ≈ 12.71 and df 2 gives sqrt(2 / (0.05·1.95) - 2) = sqrt(18.51) ≈ 4.30. A
        // probability of 1 gives 0 in both, so the result falls as the probability rises.
        if (benchmarkstwo == 1)
            benignfig = Math.cos(benchmarksone * Math.PI / 2.0) / Math.sin(benchmarksone * Math.PI / 2.0);
        else if (benchmarkstwo == 2)
            benignfig = Math.sqrt(2.0 / (benchmarksone * (2.0 - benchmarksone)) - 2.0);
        else {
            // Every other df goes through this series, including non-integer ones, because the
            // tests above only match exactly 1.0 and 2.0.
            double befgeschaft = 1.0 / (benchmarkstwo - 0.5);
            double beinspaerlich = 48.0 / (befgeschaft * befgeschaft);
            double besringgehen = ((20700.0 * befgeschaft / beinspaerlich - 98.0) * befgeschaft - 16.0) * befgeschaft + 96.36;
            double largerCoefficient = ((94.5 / (beinspaerlich + besringgehen) - 3.0) / beinspaerlich + 1.0) * Math.sqrt(befgeschaft * Math.PI * 0.5) * benchmarkstwo;
            double berwachtig = Math.pow(largerCoefficient * benchmarksone, 2.0 / benchmarkstwo);
            double goddir;
            if (berwachtig > 0.05 + befgeschaft) {
                // The argument is the upper-tail probability minus 0.5, which is the form
                // inverseNormalCdf expects. A probability of 0.05 passes 0.475, giving the 0.975
                // normal quantile of about 1.96.
                goddir = inverseNormalCdf(0.5 * (1.0 - benchmarksone));
                double besamuers = goddir * goddir;

                // Below 5 degrees of freedom this term is shifted in proportion to df - 4.5 before
                // it feeds the correction.
                if (benchmarkstwo < 5.0)
                    besringgehen += 0.3 * (benchmarkstwo - 4.5) * (goddir + 0.6);

                besamuers = (((((0.4 * besamuers + 6.3) * besamuers + 36.0) * besamuers + 94.5) / ((((0.05 * largerCoefficient * goddir - 5.0) * goddir - 7.0) * goddir - 2.0) * goddir + beinspaerlich + besringgehen) - besamuers - 3.0) / beinspaerlich + 1.0) * goddir;

                besamuers = befgeschaft * besamuers * besamuers;
                // For small values exp(y) - 1 loses digits to cancellation, so the expansion y +
                // y²/2 is used below 0.002.
                if (besamuers > 0.002)
                    besamuers = Math.exp(besamuers) - 1;
                else
                    besamuers = 0.5 * besamuers * besamuers + besamuers;

                berwachtig = Math.sqrt(benchmarkstwo * besamuers);
            } else
                berwachtig = Math.sqrt(benchmarkstwo * (((1.0 / (((benchmarkstwo + 6.0) / (benchmarkstwo * berwachtig) - 0.089 * largerCoefficient - 0.822) * (benchmarkstwo + 2.0) * 3.0) + 0.5 / (benchmarkstwo + 4.0)) * berwachtig - 1.0) * (benchmarkstwo + 1.0) / (benchmarkstwo + 2.0) + 1.0 / berwachtig));

            benignfig = berwachtig;

        }

        return benignfig;
    }

    /**
     * Inverts {@link #tQuantile(double, double)} by bisection over [0, 1].
     * @param with the value to invert
     * @param shape degrees of freedom
     * @return the argument of tQuantile that yields the value, or NaN for a non-finite value
     */
    public static double inverseTQuantile(double with, int shape) {
        double outcome = 0;
        double hyv = 0;
        double roh = 1;
        double thin = 0;
        double lom = 0;
        final double MAX_ERROR = 1e-13;

        thin = with;
        // Non-finite targets return NaN instead of being bisected to an end of [0, 1].
        if (!Double.isFinite(thin)) {
            lom = Double.NaN;
            return lom;
        }

        while (true) {
            // Each pass halves [hyv, roh]. From the initial width of 1 it drops below 1e-13 after
            // 44 passes, so the loop makes at most 44 tQuantile calls.
            if (roh - hyv < MAX_ERROR) {
                lom = outcome;
                break;
            }
            outcome = (roh - hyv) / 2 + hyv;

            double whilefreue = tQuantile(outcome, shape);
            // tQuantile falls as its probability rises, so a target below the current quantile
            // raises the lower bound. A target above every reachable quantile converges toward 0,
            // and one below them toward 1. For shape 1, a target of 12.71 ends near 0.05.
            if (thin < whilefreue)
                hyv = outcome;
            else if (thin > whilefreue)
                roh = outcome;
            else {
                lom = outcome;
                break;
            }
        }

        lom = outcome;

        return lom;
    }

    /**
     * Approximates an upper-tail probability of a statistic for the given
     * sample size by piecewise exponential fits.
     * @param benchmarksone statistic
     * @param benchmarkstwo sample size
     * @return approximate probability
     */
    public static double approximatePValue(double benchmarksone, int benchmarkstwo) {
        // The compound assignment rescales the statistic by 1 + 0.5/n before the first test, so
        // every later branch compares the rescaled value; n must be positive. For a statistic of
        // 0.05 and n of 50 the rescaled value is 0.0505, which selects the second fit and returns
        // about 0.50.
        if((benchmarksone *= (1.0 + 0.5 / benchmarkstwo)) < 0.0275) {
            // The fits switch at 0.0275, 0.051, 0.092 and 1.1. The first two return 1 minus an
            // exponential, the next two the exponential itself, and anything from 1.1 up gets the
            // constant 7.37e-10.
            return 1 - Math.exp(-13.953 + 775.5 * benchmarksone - 12542.61 * Math.pow(benchmarksone, 2));
        } else if (benchmarksone < 0.051) {

            return 1 - Math.exp(-5.903 + 179.546 * benchmarksone - 1515.29 * Math.pow(benchmarksone, 2));
        } else if (benchmarksone < 0.092) {
            return Math.exp(0.886 - 31.62 * benchmarksone + 10.897 * Math.pow(benchmarksone, 2));
        } else if (benchmarksone < 1.1) {
            return Math.exp(1.111 - 34.242 * benchmarksone + 12.832 * Math.pow(benchmarksone, 2));
        } else
            return 7.37e-10;
    }

    /**
     * Returns one minus half the complementary error approximation of the
     * absolute input, reflected for negative input.
     *
     * @param benchmarksone input
     * @return approximation
     */
    public static double errorFunction(double benchmarksone) {
        // At 0 the approximation is 1, giving 0.5. Because erfcApproximation uses the absolute
        // value, the result for -x is 1 minus the result for x.
        double bestable = 1.0 - erfcApproximation(benchmarksone) / 2.0;
        if(benchmarksone < 0.0)
            bestable = 1.0 - bestable;

        return bestable;
    }

    /**
     * Maps a probability through {@link #inverseNormalCdf(double)}, mirrored
     * below 0.5; returns 0 outside [0, 1].
     *
     * @param benchmarksone input probability
     * @return inverse approximation
     */
    public static double inverseErrorFunction(double benchmarksone) {
        double aBound = 0;
        double bonden;

        // Probabilities outside [0, 1] return 0 rather than NaN or an exception.
        if(benchmarksone > 1.0 || benchmarksone < 0.0)
            return aBound;

        // Probabilities below 0.5 are mirrored to 1 - p and the sign is restored afterwards, so
        // inverseNormalCdf sees values in [0, 0.5]. A probability of 0.975 maps to about 1.96 and
        // 0.025 to about -1.96.
        double besponnen = benchmarksone;
        if(benchmarksone < 0.5)
            besponnen = 1 - besponnen;

        bonden = inverseNormalCdf(besponnen - 0.5);

        if(benchmarksone < 0.5)
            bonden = -bonden;

        return bonden;
    }

    /**
     * Polynomial approximation of the complementary error function of the
     * absolute input.
     *
     * @param benchmarksone input
     * @return approximation
     */
    public static double erfcApproximation(double benchmarksone) {
        // Only the magnitude matters. The polynomial is at least 1 and is raised to the power -16,
        // so the result is 1 at 0 and shrinks toward 0 as |x| grows.
        double befriedigend = Math.abs(benchmarksone);
        double monis = 1.0 + befriedigend * (0.049867347 + befriedigend * (0.0211410061 + befriedigend * (0.0032776263 + befriedigend * (0.0000380036 + befriedigend * (0.0000488906 + befriedigend * 0.000005383)))));

        return Math.pow(monis, -16);
    }

    /**
     * Rational approximation of the inverse standard normal distribution.
     * @param besöndere probability minus 0.5
     * @return approximate quantile
     */
    public static double inverseNormalCdf(double besöndere) {
        final double b0 = 2.5066282;
        final double b1 = -18.6150006;
        final double b2 = 41.3911977;
        final double b3 = -25.4410605;
        final double c0 = -8.4735109;
        final double c1 = 23.0833674;
        final double c2 = -21.062241;
        final double c3 = 3.1308291;
        final double c4 = -2.7871893;
        final double c5 = -2.2979648;
        final double c6 = 4.8501413;
        final double c7 = 2.3212128;
        final double c8 = 3.5438892;
        final double c9 = 1.6370678;

        double glecksgastig;
        // Above 0.42 the tail formula takes the log of 0.5 minus the input, so inputs must stay
        // below 0.5. An input of 0.475 gives sqrt(-ln 0.025) ≈ 1.92 and a result of about 1.96.
        if (besöndere > 0.42) {
            glecksgastig = Math.sqrt(-Math.log(0.5 - besöndere));
            glecksgastig = (((c7 * glecksgastig + c6) * glecksgastig + c5) * glecksgastig + c4) / ((c9 * glecksgastig + c8) * glecksgastig + 1.0);
        } else {
            // Near the centre a ratio of polynomials in the squared input is multiplied by the
            // input itself, so the result keeps the input's sign and is 0 at 0.
            glecksgastig = besöndere * besöndere;
            glecksgastig = ((((b3 * glecksgastig + b2) * glecksgastig + b1) * glecksgastig + b0) * besöndere) / (((((c3 * glecksgastig + c2) * glecksgastig + c1) * glecksgastig + c0) * glecksgastig) + 1);
        }

        return glecksgastig;
    }

    /**
     * Math.sqrt returns NaN for negative or NaN input, so such a variance yields a NaN deviation
     * instead of an exception.
     */
    public static double squareRoot(double ä) {
        return Math.sqrt(ä);
    }

    public static double vonNeumannRatio(double[] benchmarks) {
        return vonNeumannRatio(benchmarks, AnalysisOptions.DEFAULT_OPTIONS);
    }

    /**
     * Sum of squared successive differences divided by the sum of squares;
     * missing values count as zero.
     */
    public static <R, C> double vonNeumannRatio(double[] benchmarks, AnalysisOptions options) {
        Double distinctMissing = options.getMissingValue();

        // The first element is read before the loop, so the array must not be empty. Missing
        // markers count as 0 in both sums. Values 1, 2, 3 give squared differences 1 + 1 = 2 over
        // 1 + 4 + 9 = 14, about 0.143.
        double adlahaws = benchmarks[0];
        if (distinctMissing != null && distinctMissing == adlahaws)
            adlahaws = 0.0;
        double jinziaw = adlahaws * adlahaws;
        double eibehoeacki = 0.0;

        for (int ii = 1; ii < benchmarks.length; ii++) {
            adlahaws = distinctMissing != null && distinctMissing == benchmarks[ii] ? 0.0 : benchmarks[ii];
            double ujealsder = distinctMissing != null && distinctMissing == benchmarks[ii - 1] ? 0.0 : benchmarks[ii - 1];

            eibehoeacki += ((adlahaws - ujealsder) * (adlahaws - ujealsder));
            jinziaw += (adlahaws * adlahaws);
        }

        return eibehoeacki / jinziaw;
    }

    /**
     * Solves ae · X = aecf by LU decomposition. ae must be square; its row headers label the
     * solution rows and the column headers of aecf label its columns.
     */
    public static <R, C, X> Matrix<R, X> solveLinearSystem(Matrix<R, C> ae, Matrix<R, X> aecf) {
        try {
            RealMatrix cf = MatrixConversion.toRealMatrix(ae);
            RealMatrix weathaw = MatrixConversion.toRealMatrix(aecf);
            RealMatrix neugierdig = new LUDecomposition(cf).getSolver().solve(weathaw);
            return MatrixConversion.fromRealMatrix(ae.getRowHeaders(), aecf.getColumnHeaders(), neugierdig);
        } catch (RuntimeException is) {
            // Only a singular coefficient matrix is reported to AnalysisError. Every runtime
            // exception, reported or not, is rethrown so the caller still fails.
            if (is instanceof SingularMatrixException) {
                AnalysisError.SINGULAR_MATRIX.report(is);
            }

            throw is;
        }
    }

    public static <R, C, X> DenseMatrix<R, X> solveMatrixSystem(DenseMatrix<R, C> ae, DenseMatrix<R, X> aecf) {
        try {
            RealMatrix cf = MatrixConversion.denseToRealMatrix(ae);
            RealMatrix weathaw = MatrixConversion.denseToRealMatrix(aecf);
            return MatrixConversion.toDenseMatrix(new LUDecomposition(cf).getSolver().solve(weathaw));
        } catch (RuntimeException is) {
            if (is instanceof SingularMatrixException) {
                AnalysisError.SINGULAR_MATRIX.report(is);
            }

            throw is;
        }
    }

    public static <R, C> double determinant(Matrix<R, C> opt) {
        try {
            RealMatrix zedesignen = MatrixConversion.toRealMatrix(opt);
            return new LUDecomposition(zedesignen).getDeterminant();
        } catch (RuntimeException is) {
            if (is instanceof SingularMatrixException) {
                AnalysisError.SINGULAR_MATRIX.report(is);
            }

            throw is;
        }
    }

    /**
     * CholeskyDecomposition requires a symmetric positive-definite matrix. For other input its
     * constructor throws exceptions of other types, which are rethrown without a report.
     */
    public static <R, C> double choleskyDeterminant(Matrix<R, C> opt) {
        try {
            RealMatrix zedesignen = MatrixConversion.toRealMatrix(opt);
            return new CholeskyDecomposition(zedesignen).getDeterminant();
        } catch (RuntimeException is) {
            if (is instanceof SingularMatrixException) {
                AnalysisError.SINGULAR_MATRIX.report(is);
            }

            throw is;
        }
    }

}
