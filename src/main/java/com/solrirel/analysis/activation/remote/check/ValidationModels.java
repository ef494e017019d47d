package com.solrirel.analysis.activation.remote.check;

import com.solrirel.analysis.AbstractAlgorithm;
import com.solrirel.analysis.AbstractAlgorithmReport;
import com.solrirel.analysis.AnalysisErrorType;
import com.solrirel.analysis.AnalysisException;
import com.solrirel.analysis.IManifestVariable;
import com.solrirel.analysis.ProgressHandle;
import com.solrirel.analysis.ProgressListener;
import com.solrirel.analysis.activation.remote.LatentVariable;
import com.solrirel.analysis.activation.remote.check.ModelSpecification.Model;
import com.solrirel.analysis.activation.remote.check.ModelSpecification.Parameter;
import com.solrirel.analysis.activation.remote.check.ModelSpecification.ParameterType;
import com.solrirel.analysis.activation.remote.check.ModelSpecification.Part;
import com.solrirel.analysis.cbsem.CbsemAnalysis;
import com.solrirel.analysis.cbsem.algorithms.basic.model.PathModel;
import com.solrirel.analysis.cbsem.algorithms.basic.model.PathModel.Cell;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.MeanStructureStrategy;
import com.solrirel.api.enums.MeasurementInvarianceSetup;
import com.solrirel.api.enums.StartingValueStrategy;
import com.solrirel.api.settings.CbsemBasicAlgorithmSettings;
import com.solrirel.api.settings.CbsemMgaAlgorithmSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.VirtualGroup;
import com.solrirel.bootstrap.DatasetLoader;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.math.matrix.IndexPair;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.model.graphic.ConnectionState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import org.apache.commons.math3.distribution.ChiSquaredDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.exception.MathIllegalArgumentException;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.RealVector;

/**
 * Maximum-likelihood estimation of CB-SEM models: the model matrices from the drawn model and the
 * settings, Fisher scoring on Ω (OmegaCalculator) with step halving, standard errors from the
 * expected information, the standardized solution (delta-method standard errors) and the fit
 * measures against the independence model.
 */
public final class ValidationModels {

	private static final ValidationModels INSTANCE = new ValidationModels();

	public static ValidationModels getInstance() {
		return INSTANCE;
	}

	/** The algorithm of the CB-SEM entry of the Calculate menu. */
	public static AbstractAlgorithm<CbsemAnalysis, CbsemResult> createBasicAlgorithm() {
		return new AbstractAlgorithm<>(AlgorithmPlugin.CBSEM_BASIC) {
			@Override
			protected CbsemResult computeResult(CbsemAnalysis analysis, ModelFileSettings settings) {
				return getInstance().runValidation(analysis, settings, getMonitor());
			}

			@Override
			protected AbstractAlgorithmReport<CbsemAnalysis, CbsemResult> buildReport(CbsemAnalysis analysis, CbsemResult result,
					ModelFileSettings settings) {
				return new CbsemBasicReport(getPlugin(), activeDataSet, analysis, result, settings);
			}
		};
	}

	/**
	 * The algorithm of CB-SEM multigroup analysis: the model in the chosen data groups (the
	 * reference group first) at once, with the parameters the measurement invariance setup holds
	 * equal across the groups.
	 */
	public static AbstractAlgorithm<CbsemAnalysis, CbsemResult> createMgaAlgorithm() {
		return new AbstractAlgorithm<>(AlgorithmPlugin.CBSEM_MGA) {
			@Override
			protected CbsemResult computeResult(CbsemAnalysis analysis, ModelFileSettings settings) {
				CbsemMgaAlgorithmSettings mga = settings.getCbsemMgaAlgorithmSettings();
				List<VirtualGroup> groups = new ArrayList<>(mga.getReferenceGroup() != null ? mga.getGroupsInOrder() : new TreeSet<>(mga.getGroups()));
				return getInstance().estimateGroups(analysis, settings, settings.getCbsemBasicAlgorithmSettings(), groups, mga.getSetup(), false,
						getMonitor());
			}

			@Override
			protected AbstractAlgorithmReport<CbsemAnalysis, CbsemResult> buildReport(CbsemAnalysis analysis, CbsemResult result,
					ModelFileSettings settings) {
				return new CbsemBasicReport(getPlugin(), activeDataSet, analysis, result, settings);
			}
		};
	}

	/** Sample moments of one group: covariances (divided by n), means (null without cases), n and the group's name. */
	public record Moments(Matrix<IManifestVariable, IManifestVariable> covariance, double[] means, int size, String name) {

		/** The cases' moments, or a covariance file's (rescaled from n - 1 to n). */
		public static Moments of(CbsemAnalysis analysis) {
			int n = analysis.getRowCount();
			if (analysis.getManifestData() == null) {
				return new Moments(analysis.getManifestCovariance().scale((n - 1.0) / n), null, n, null);
			}
			return of(analysis.getManifestData(), null);
		}

		/** The group's name, else its number (from 1). */
		public String label(int index) {
			return name != null ? name : Integer.toString(index + 1);
		}

		/** The moments of the cases. */
		public static Moments of(Matrix<String, IManifestVariable> cases, String name) {
			int n = cases.rows(), p = cases.columns();
			double[] means = IntStream.range(0, p).mapToDouble(j -> Arrays.stream(cases.getColumnValues(j)).average().orElse(0)).toArray();
			Matrix<IManifestVariable, IManifestVariable> s = new Matrix<>(cases.getColumnHeaders(), cases.getColumnHeaders());
			for (int i = 0; i < p; i++) {
				for (int j = 0; j < p; j++) {
					double sum = 0;
					for (int r = 0; r < n; r++) {
						sum += (cases.get(r, i) - means[i]) * (cases.get(r, j) - means[j]);
					}
					s.set(i, j, sum / n);
				}
			}
			return new Moments(s, means, n, name);
		}
	}

	/** Estimates the drawn model on the analysis' data with the CB-SEM settings. */
	public CbsemResult runValidation(CbsemAnalysis analysis, ModelFileSettings settings, ProgressListener listener) {
		CbsemBasicAlgorithmSettings basic = settings.getCbsemBasicAlgorithmSettings();
		return estimate(analysis.getModel(), List.of(Moments.of(analysis)), basic, basic.getMeanStructureStrategy(), cell -> true, false, listener);
	}

	/**
	 * Estimates the model in the data groups at once (the first is the reference group), holding
	 * equal across the groups what the setup names (the cells of the element dialogs marked "same
	 * for all groups" always). From MODEL3A on, intercepts are modelled and the construct means are
	 * 0 in the reference group, free in the others (3A, 4A) or 0 in all (3B, 4B); the groups' cases
	 * come with their missing values treated as the data settings say, incomplete ones are dropped.
	 */
	public CbsemResult estimateGroups(CbsemAnalysis analysis, ModelFileSettings settings, CbsemBasicAlgorithmSettings basic,
			List<VirtualGroup> groups, MeasurementInvarianceSetup setup, boolean meansMandatory, ProgressListener listener) {
		if (groups.size() < 2) {
			refuse(Messages.MgaAlgorithm_at_least_two_different_datagroups_must_be_chosen);
		}
		List<Moments> moments = new ArrayList<>();
		for (VirtualGroup group : groups) {
			Matrix<String, IManifestVariable> cases = analysis.getGroupMatricesData().get(group);
			if (cases == null) {
				AnalysisErrorType.PROBLEM_WITH_DATAFILE.raise();
			}
			// the run's DatasetLoader treated the missing values; cases that pairwise deletion keeps are dropped
			cases = cases.subMatrixByRows(DatasetLoader.completeRows(cases, null));
			moments.add(Moments.of(cases, group.getName()));
		}
		List<ParameterType> equal = switch (setup) {
		case MODEL1 -> List.of();
		case MODEL2 -> List.of(ParameterType.LAMBDA);
		case MODEL3A, MODEL3B -> List.of(ParameterType.LAMBDA, ParameterType.NU);
		default -> List.of(ParameterType.LAMBDA, ParameterType.NU, ParameterType.THETA);
		};
		boolean scalar = setup.compareTo(MeasurementInvarianceSetup.MODEL3A) >= 0;
		MeanStructureStrategy meanStrategy = (scalar || meansMandatory) && basic.getMeanStructureStrategy() == MeanStructureStrategy.OFF
				? MeanStructureStrategy.AUTO_CONSTRAINT_LVS : basic.getMeanStructureStrategy();
		return estimate(analysis.getModel(), moments, basic, meanStrategy, cell -> equal.contains(cell.getType()),
				setup == MeasurementInvarianceSetup.MODEL3A || setup == MeasurementInvarianceSetup.MODEL4A, listener);
	}

	/**
	 * Estimates the model in all groups at once; a parameter spans all groups when its cell is the
	 * same for all groups or equalAcrossGroups holds for it, else each group has its own. With
	 * freeGroupMeans the construct means are free in all groups but the first.
	 */
	public CbsemResult estimate(PathModel pathModel, List<Moments> groups, CbsemBasicAlgorithmSettings settings,
			MeanStructureStrategy meanStrategy, Predicate<Cell> equalAcrossGroups, boolean freeGroupMeans, ProgressListener listener) {
		boolean means = meanStrategy != MeanStructureStrategy.OFF;
		if (means && groups.stream().anyMatch(g -> g.means() == null)) {
			refuse(Messages.CbsemBasicAlgorithm_mean_structure_setting_invalid);
		}
		for (Moments group : groups) {
			if (!positiveDefinite(group.covariance())) {
				refuse(Messages.CbsemBasicAlgorithm_non_positive_definite_matrix);
			}
		}
		Model model = specify(pathModel, groups, settings, meanStrategy, equalAcrossGroups, freeGroupMeans);
		if (model.degreesOfFreedom() < 0 || model.getParameters().isEmpty()) {
			refuse(Messages.CbsemBasicAlgorithm_model_not_identified);
		}
		double[] theta = model.getParameters().stream().mapToDouble(Parameter::getStart).toArray();
		Fit fit = new Fit(model, settings);
		ProgressHandle handle = listener.createHandle(Messages.CbsemBasicAlgorithm_iteration_statistics, settings.getMaximumIterations());
		listener.start(handle);
		try {
			theta = fit.run(theta, listener, handle);
		} finally {
			listener.finish(handle);
		}
		return CbsemResult.of(model, pathModel, groups, theta, fit);
	}

	private static void refuse(ITranslationKey message) {
		throw new AnalysisException(AnalysisErrorType.UNEXPECTED_ERROR, message, null);
	}

	private static boolean positiveDefinite(Matrix<?, ?> matrix) {
		try {
			ServerLicenseBackend.derive(matrix);
			return true;
		} catch (MathIllegalArgumentException e) {
			return false;
		}
	}

	/** The model matrices and free parameters of the drawn model in the given groups. */
	static Model specify(PathModel pathModel, List<Moments> groups, CbsemBasicAlgorithmSettings settings,
			MeanStructureStrategy meanStrategy, Predicate<Cell> equalAcrossGroups, boolean freeGroupMeans) {
		List<LatentVariable> lvs = pathModel.getLatentVariables();
		List<IManifestVariable> mvs = pathModel.getManifestVariables();
		boolean means = meanStrategy != MeanStructureStrategy.OFF;
		List<Cell> cells = new ArrayList<>();
		List<LatentVariable> carriers = pathModel.getCausalIndicators().values().stream().flatMap(List::stream).toList();
		for (Cell cell : pathModel.getCells()) {
			boolean carrierMean = cell.getType() == ParameterType.ALPHA && carriers.contains(lvs.get(cell.getRow()));
			if (carrierMean || meanStrategy == MeanStructureStrategy.USE_CONFIGURED_CONSTRAINTS) {
				cells.add(cell);
			} else if (cell.getType() == ParameterType.NU) {
				cells.add(new Cell(cell.getType(), cell.getRow(), 0, ConnectionState.of(null), cell.getStart(), cell.isSameForAllGroups()));
			} else if (cell.getType() != ParameterType.ALPHA) {
				cells.add(cell);
			}
		}
		ConnectionState free = ConnectionState.of(null);
		for (LatentVariable carrier : carriers) {
			int k = lvs.indexOf(carrier);
			cells.add(new Cell(ParameterType.PSI, k, k, settings.isImplyCausalIndicatorVarianceOfOne() ? ConnectionState.of("1") : free, free, true));
		}
		if (settings.isImplyCausalIndicatorCorrelationsPerConstruct()) {
			for (List<LatentVariable> block : pathModel.getCausalIndicators().values()) {
				for (int a = 0; a < block.size(); a++) {
					for (int b = a + 1; b < block.size(); b++) {
						addCovariance(cells, lvs.indexOf(block.get(a)), lvs.indexOf(block.get(b)));
					}
				}
			}
		}
		if (settings.isImplyLatentVariableCorrelations()) {
			for (int a = 0; a < lvs.size(); a++) {
				for (int b = a + 1; b < lvs.size(); b++) {
					if (lvs.get(a).isExogenous() && lvs.get(b).isExogenous() && !carriers.contains(lvs.get(a)) && !carriers.contains(lvs.get(b))) {
						addCovariance(cells, a, b);
					}
				}
			}
		}

		List<Cell> groupMeans = new ArrayList<>();
		for (int k = 0; freeGroupMeans && k < lvs.size(); k++) {
			if (!carriers.contains(lvs.get(k))) {
				groupMeans.add(new Cell(ParameterType.ALPHA, k, 0, free, free, false));
			}
		}
		cells.addAll(groupMeans);

		int p = mvs.size(), m = lvs.size();
		List<String> one = List.of("1");
		ModelSpecification.Model.Group[] specified = new ModelSpecification.Model.Group[groups.size()];
		Map<String, List<Object[]>> named = new LinkedHashMap<>();
		for (int g = 0; g < groups.size(); g++) {
			Moments moments = groups.get(g);
			Matrix<String, IManifestVariable> cross = null;
			if (means) {
				cross = new Matrix<>(one, mvs);
				cross.setRow(0, moments.means());
			}
			Map<ParameterType, Matrix> matrices = Map.of(ParameterType.LAMBDA, new Matrix<>(mvs, lvs), ParameterType.BETA,
					new Matrix<>(lvs, lvs), ParameterType.PSI, new Matrix<>(lvs, lvs), ParameterType.THETA, new Matrix<>(mvs, mvs),
					ParameterType.NU, new Matrix<>(mvs, one), ParameterType.ALPHA, new Matrix<>(lvs, one));
			for (Cell cell : cells) {
				if (!means && (cell.getType() == ParameterType.NU || cell.getType() == ParameterType.ALPHA) || g == 0 && groupMeans.contains(cell)) {
					continue;
				}
				Matrix matrix = matrices.get(cell.getType());
				boolean symmetric = cell.getType() == ParameterType.PSI || cell.getType() == ParameterType.THETA;
				double value = cell.getConstraint().hasSourceFlag() ? Double.NaN : Double.parseDouble(cell.getConstraint().getValue());
				matrix.set(cell.getRow(), cell.getColumn(), value);
				if (symmetric) {
					matrix.set(cell.getColumn(), cell.getRow(), value);
				}
				if (Double.isNaN(value)) {
					boolean shared = cell.isSameForAllGroups() || equalAcrossGroups.test(cell);
					String key = cell.getType() + (cell.getConstraint().hasTargetFlag() ? ":" + cell.getConstraint().getValue()
							: "@" + cell.getRow() + "," + cell.getColumn()) + (shared ? "" : "#" + g);
					named.computeIfAbsent(key, k -> new ArrayList<>()).add(new Object[] { cell, g });
				}
			}
			specified[g] = new ModelSpecification.Model.Group(new Part<>(matrices.get(ParameterType.LAMBDA)),
					new Part<>(matrices.get(ParameterType.BETA)), new Part<>(matrices.get(ParameterType.PSI)),
					new Part<>(matrices.get(ParameterType.THETA)), new Part<>(matrices.get(ParameterType.NU)),
					new Part<>(matrices.get(ParameterType.ALPHA)), moments.covariance(), ServerLicenseBackend.derive(moments.covariance()),
					cross, moments.size());
		}

		List<Parameter> parameters = new ArrayList<>();
		for (List<Object[]> uses : named.values()) {
			Cell first = (Cell) uses.get(0)[0];
			List<IndexPair> pairs = uses.stream().map(u -> new IndexPair(((Cell) u[0]).getRow(), ((Cell) u[0]).getColumn())).distinct().toList();
			List<Integer> indices = uses.stream().map(u -> (Integer) u[1]).distinct().toList();
			boolean configured = settings.isApplyConfiguredStartValues() && first.getStart().isDefined() && !first.getStart().hasSourceFlag();
			double start = configured ? Double.parseDouble(first.getStart().getValue())
					: defaultStart(first, pathModel, cells, groups.get(indices.get(0)), settings.getStartingValueStrategy());
			String caption = caption(first, lvs, mvs) + (first.getConstraint().hasTargetFlag() ? " [" + first.getConstraint().getValue() + "]" : "")
					+ (groups.size() > 1 && indices.size() == 1 ? " (" + groups.get(indices.get(0)).label(indices.get(0)) + ")" : "");
			parameters.add(new Parameter(parameters.size(), first.getType(), pairs, indices, start, caption));
		}
		boolean paths = cells.stream().anyMatch(cell -> cell.getType() == ParameterType.BETA);
		return new Model(specified, parameters, means, paths, Estimator.ML);
	}

	private static void addCovariance(List<Cell> cells, int a, int b) {
		boolean present = cells.stream().anyMatch(c -> c.getType() == ParameterType.PSI
				&& (c.getRow() == a && c.getColumn() == b || c.getRow() == b && c.getColumn() == a));
		if (!present) {
			cells.add(new Cell(ParameterType.PSI, a, b, ConnectionState.of(null), ConnectionState.of(null), true));
		}
	}

	/** Start values: loadings 1, paths and covariances 0, means as observed, variances half the indicators' (or all 1 and 0). */
	private static double defaultStart(Cell cell, PathModel pathModel, List<Cell> cells, Moments moments, StartingValueStrategy strategy) {
		boolean oneZero = strategy == StartingValueStrategy.ONE_ZERO;
		boolean variance = cell.getRow() == cell.getColumn();
		switch (cell.getType()) {
		case LAMBDA:
			return 1;
		case THETA:
			return !variance ? 0 : oneZero ? 1 : 0.5 * moments.covariance().get(cell.getRow(), cell.getRow());
		case PSI:
			if (!variance) {
				return 0;
			}
			double[] indicators = cells.stream().filter(c -> c.getType() == ParameterType.LAMBDA && c.getColumn() == cell.getRow())
					.mapToDouble(c -> moments.covariance().get(c.getRow(), c.getRow())).toArray();
			return oneZero || indicators.length == 0 ? 1 : 0.5 * Arrays.stream(indicators).average().getAsDouble();
		case NU:
			return oneZero ? 0 : moments.means()[cell.getRow()];
		default:
			return 0;
		}
	}

	private static String caption(Cell cell, List<LatentVariable> lvs, List<IManifestVariable> mvs) {
		String row = cell.getType() == ParameterType.LAMBDA || cell.getType() == ParameterType.THETA || cell.getType() == ParameterType.NU
				? mvs.get(cell.getRow()).getCaption() : lvs.get(cell.getRow()).getCaption();
		switch (cell.getType()) {
		case LAMBDA:
			return lvs.get(cell.getColumn()).getCaption() + " -> " + row;
		case BETA:
			return row + " -> " + lvs.get(cell.getColumn()).getCaption();
		case PSI:
			return cell.getRow() == cell.getColumn() ? row : row + " <-> " + lvs.get(cell.getColumn()).getCaption();
		case THETA:
			return cell.getRow() == cell.getColumn() ? "e_" + row : "e_" + row + " <-> e_" + mvs.get(cell.getColumn()).getCaption();
		case NU:
			return row + " (" + Messages.CbsemBasicAlgorithm_nu.translation() + ")";
		default:
			return row + " (" + Messages.CbsemBasicAlgorithm_alpha.translation() + ")";
		}
	}

	/**
	 * Fisher scoring: θ + s H⁺(-∇Ω), H the expected information of Ω per case, s halved until Ω
	 * falls. Stops when |∇Ω| < epsilon or Ω changes by less than delta.
	 */
	static final class Fit {
		final Model model;
		final CbsemBasicAlgorithmSettings settings;
		final List<double[]> iterations = new ArrayList<>();
		boolean converged;
		Calculation calculation;
		RealMatrix information;

		Fit(Model model, CbsemBasicAlgorithmSettings settings) {
			this.model = model;
			this.settings = settings;
		}

		double[] run(double[] theta, ProgressListener listener, ProgressHandle handle) {
			calculation = calculate(model, theta);
			if (calculation == null) {
				refuse(Messages.CbsemBasicAlgorithm_non_positive_definite_matrix);
			}
			double step = 0;
			for (int iteration = 0; iteration <= settings.getMaximumIterations() && !listener.isCancelled(); iteration++) {
				double[] gradient = calculation.getStandardErrors();
				double norm = norm(gradient);
				iterations.add(new double[] { calculation.getOmega(), norm, norm(theta), step });
				listener.update(handle, null, iteration);
				if (norm < settings.getEpsilon().getAccuracy()) {
					converged = true;
					break;
				}
				if (iteration == settings.getMaximumIterations()) {
					break;
				}
				information = information(model, theta);
				double[] direction = solve(information, gradient, false);
				double before = calculation.getOmega();
				step = 1;
				Calculation next = null;
				double[] candidate = theta;
				for (int halving = 0; halving < 40; halving++, step /= 2) {
					candidate = new double[theta.length];
					for (int k = 0; k < theta.length; k++) {
						candidate[k] = theta[k] - step * direction[k];
					}
					next = calculate(model, candidate);
					if (next != null && next.getOmega() <= before) {
						break;
					}
				}
				if (next == null || next.getOmega() > before) {
					// Ω cannot fall any more: at its minimum up to rounding, or stuck.
					converged = norm < Math.sqrt(settings.getEpsilon().getAccuracy());
					break;
				}
				theta = candidate;
				calculation = next;
				if (before - next.getOmega() < settings.getDelta().getAccuracy()) {
					iterations.add(new double[] { next.getOmega(), norm(next.getStandardErrors()), norm(theta), step });
					converged = true;
					break;
				}
			}
			information = information(model, theta);
			solve(information, new double[theta.length], true);
			return theta;
		}
	}

	/** Ω and its derivatives at θ; null where Σ is not positive definite. */
	static Calculation calculate(Model model, double[] theta) {
		try {
			Calculation calculation = new OmegaCalculator(model, true, theta).computeOutput();
			return Double.isFinite(calculation.getOmega()) ? calculation : null;
		} catch (MathIllegalArgumentException | ArithmeticException e) {
			return null;
		}
	}

	/**
	 * The expected information of Ω: Σ_g n_g/N [½ tr(Σ⁻¹ ∂Σ/∂θ_k Σ⁻¹ ∂Σ/∂θ_l) + ∂μ/∂θ_kᵀ Σ⁻¹ ∂μ/∂θ_l],
	 * the moments' derivatives by central differences.
	 */
	static RealMatrix information(Model model, double[] theta) {
		int q = theta.length, groups = model.getGroups();
		Calculation at = calculate(model, theta);
		RealMatrix[][] dSigma = new RealMatrix[q][groups];
		RealMatrix[][] dMu = new RealMatrix[q][groups];
		for (int k = 0; k < q; k++) {
			double h = 1e-5 * Math.max(1, Math.abs(theta[k]));
			double[] plus = theta.clone(), minus = theta.clone();
			plus[k] += h;
			minus[k] -= h;
			Calculation up = moments(model, plus), down = moments(model, minus);
			for (int g = 0; g < groups; g++) {
				dSigma[k][g] = real(up.getItems().get(g).getSigma()).subtract(real(down.getItems().get(g).getSigma())).scalarMultiply(0.5 / h);
				if (model.hasMeanStructure()) {
					dMu[k][g] = real(up.getItems().get(g).getMeanTerm()).subtract(real(down.getItems().get(g).getMeanTerm())).scalarMultiply(0.5 / h);
				}
			}
		}
		RealMatrix information = MatrixUtils.createRealMatrix(q, q);
		for (int g = 0; g < groups; g++) {
			RealMatrix inverse = real(at.getItems().get(g).getSigmaInverse());
			RealMatrix[] products = new RealMatrix[q];
			for (int k = 0; k < q; k++) {
				products[k] = inverse.multiply(dSigma[k][g]);
			}
			for (int k = 0; k < q; k++) {
				for (int l = 0; l <= k; l++) {
					double value = 0.5 * products[k].multiply(products[l]).getTrace();
					if (model.hasMeanStructure()) {
						value += dMu[k][g].transpose().multiply(inverse).multiply(dMu[l][g]).getEntry(0, 0);
					}
					information.addToEntry(k, l, model.getWeight(g) * value);
					if (l != k) {
						information.addToEntry(l, k, model.getWeight(g) * value);
					}
				}
			}
		}
		return information;
	}

	/** The model moments at θ; refused where Σ is not positive definite. */
	private static Calculation moments(Model model, double[] theta) {
		Calculation calculation = calculate(model, theta);
		if (calculation == null) {
			refuse(Messages.CbsemBasicAlgorithm_non_positive_definite_matrix);
		}
		return calculation;
	}

	/**
	 * H⁺ g (the pseudo-inverse's); where strict (at the estimate), a (numerically) singular
	 * information means the model is not identified. A step may start where a model identified at
	 * its estimate is locally not: at paths 0, a construct whose indicators' errors correlate.
	 */
	static double[] solve(RealMatrix information, double[] gradient, boolean strict) {
		EigenDecomposition decomposition = new EigenDecomposition(information);
		double[] eigen = decomposition.getRealEigenvalues();
		double max = Arrays.stream(eigen).map(Math::abs).max().orElse(0), min = Arrays.stream(eigen).min().orElse(0);
		if (strict && (!(max > 0) || min <= 1e-10 * max)) {
			refuse(Messages.CbsemBasicAlgorithm_model_not_identified);
		}
		RealVector step = new ArrayRealVector(gradient.length);
		for (int k = 0; k < eigen.length; k++) {
			RealVector v = decomposition.getEigenvector(k);
			step = eigen[k] > 1e-10 * max ? step.add(v.mapMultiply(v.dotProduct(new ArrayRealVector(gradient)) / eigen[k])) : step;
		}
		return step.toArray();
	}

	static RealMatrix real(Matrix<?, ?> matrix) {
		RealMatrix real = MatrixUtils.createRealMatrix(matrix.rows(), matrix.columns());
		for (int i = 0; i < matrix.rows(); i++) {
			for (int j = 0; j < matrix.columns(); j++) {
				real.setEntry(i, j, matrix.get(i, j));
			}
		}
		return real;
	}

	static double norm(double[] values) {
		return Math.sqrt(Arrays.stream(values).map(v -> v * v).sum());
	}

	static double pValue(double z) {
		return 2 * (1 - new NormalDistribution(null, 0, 1).cumulativeProbability(Math.abs(z)));
	}

	public static double chiSquarePValue(double chiSquare, int df) {
		return df > 0 ? 1 - new ChiSquaredDistribution(null, df).cumulativeProbability(chiSquare) : Double.NaN;
	}
}
