package com.solrirel.analysis.cbsem;

import com.solrirel.analysis.IManifestVariable;
import com.solrirel.api.enums.EditorType;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.settings.VirtualGroup;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.model.ModelFixture;
import com.solrirel.model.graphic.CbsemModelInput;
import com.solrirel.model.graphic.ConnectionState;
import com.solrirel.model.graphic.Node;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.IntStream;

/** Drawn CB-SEM models: constructs with three indicators and their error terms, and their data. */
public final class CbsemFixture {

	public static final VirtualGroup A = new VirtualGroup(UUID.randomUUID(), "A", 0), B = new VirtualGroup(UUID.randomUUID(), "B", 0);
	public final ModelFixture model = new ModelFixture(EditorType.CBSEM);

	/** A construct with three indicators (lower-case name and 1..3) and their error terms; the first loading fixed to 1 when scaled. */
	public Node construct(String name, boolean scaled) {
		Node lv = model.node(ModelType.CBSEM_LATENT_VARIABLE, name);
		for (int j = 1; j <= 3; j++) {
			Node mv = model.node(ModelType.CBSEM_STANDARD_MANIFEST_VARIABLE, name.toLowerCase() + j);
			var loading = model.connect(lv, mv, ModelType.CBSEM_CONNECTION_BETWEEN_LV_AND_MV);
			if (scaled && j == 1) {
				loading.setSourceState(ConnectionState.of("1"));
			}
			model.connect(model.node(ModelType.CBSEM_ERROR_TERM, "e_" + mv.getName()), mv, ModelType.CBSEM_CONNECTION_BETWEEN_MV_AND_ERROR_TERM);
		}
		return lv;
	}

	/** A path from one construct to another, which gets its error term. */
	public void path(Node source, Node target) {
		model.connect(source, target, ModelType.CBSEM_CONNECTION_BETWEEN_LV_AND_LV);
		model.connect(model.node(ModelType.CBSEM_ERROR_TERM, "e_" + target.getName()), target, ModelType.CBSEM_CONNECTION_BETWEEN_LV_AND_ERROR_TERM);
	}

	/** The drawn model's input on the cases. */
	public CbsemAnalysis analysis(double[][] data) {
		return (CbsemAnalysis) new CbsemModelInput(model.root(), null).createInput(cases(data), null);
	}

	/** The input on all cases, with data groups A (the first cases, up to split) and B (the others). */
	public CbsemAnalysis analysis(double[][] data, int split) {
		CbsemAnalysis all = analysis(data);
		Matrix<String, IManifestVariable> cases = all.getManifestData();
		Map<VirtualGroup, Matrix<String, IManifestVariable>> groups = new LinkedHashMap<>();
		groups.put(A, cases.subMatrixByRows(IntStream.range(0, split).toArray()));
		groups.put(B, cases.subMatrixByRows(IntStream.range(split, data.length).toArray()));
		return new CbsemAnalysis(cases, null, data.length, all.getModel(), groups);
	}

	private Matrix<String, IManifestVariable> cases(double[][] data) {
		List<IManifestVariable> mvs = new CbsemModelInput(model.root(), null).getManifestVariables();
		Matrix<String, IManifestVariable> cases = new Matrix<>(IntStream.range(0, data.length).mapToObj(Integer::toString).toList(), mvs);
		for (int i = 0; i < data.length; i++) {
			cases.setRow(i, data[i]);
		}
		return cases;
	}

	/** Indicators of constructs X and Y = 0.6 X + ζ (by block), with unequal loadings and errors. */
	public static double[][] data(int n, int[] block, long seed) {
		Random random = new Random(seed);
		double[][] data = new double[n][block.length];
		for (double[] row : data) {
			double x = random.nextGaussian(), y = 0.6 * x + 0.8 * random.nextGaussian();
			for (int j = 0; j < block.length; j++) {
				row[j] = (1 + 0.3 * j) * (block[j] == 0 ? x : y) + (0.5 + 0.1 * j) * random.nextGaussian() + j;
			}
		}
		return data;
	}
}
