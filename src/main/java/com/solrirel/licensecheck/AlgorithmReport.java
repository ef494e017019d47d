package com.solrirel.licensecheck;

import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.DecoratorType;
import com.solrirel.api.report.StoredDecoration;
import com.solrirel.api.report.StoredDecorationData;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.math.matrix.ElementLabels;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.model.graphic.Connection;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.Root;
import com.solrirel.structure.Relation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The report of one algorithm run on one data set: its sections in the order they were added, and
 * the decorations of the drawn model (values shown on its nodes and connections, by decorator
 * type). AbstractAlgorithmReport fills it; the report view shows it and StoredReports saves it.
 */
public class AlgorithmReport {

	private final AlgorithmPlugin plugin;
	private final String modelName;
	private final long timestamp;
	private final List<ReportSection> sections = new ArrayList<>();
	private final List<StoredDecoration> decorations = new ArrayList<>();
	private List<String> segments = List.of();
	private Integer modelIndex;
	private Root graphicModel;

	public AlgorithmReport(AlgorithmPlugin plugin, String modelName) {
		this.plugin = plugin;
		this.modelName = modelName;
		this.timestamp = System.currentTimeMillis();
	}

	public void addSection(ReportSection section) {
		sections.add(section);
	}

	public List<ReportSection> getSections() {
		return Collections.unmodifiableList(sections);
	}

	/** The sections of one part of the report. */
	public List<ReportSection> getSections(Owner owner) {
		return sections.stream().filter(section -> section.getParent() == owner).toList();
	}

	public AlgorithmPlugin getPlugin() {
		return plugin;
	}

	public String getModelName() {
		return modelName;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/** The drawn model the decorations name; set before the report is filled (null: no decorations). */
	public Root getGraphicModel() {
		return graphicModel;
	}

	public void setGraphicModel(Root graphicModel) {
		this.graphicModel = graphicModel;
	}

	/** The names of the segments whose model index a decoration may carry (none: one model). */
	public List<String> getSegments() {
		return segments;
	}

	public void setSegments(List<String> segments) {
		this.segments = List.copyOf(segments);
	}

	/** The segment (index into the segments; null: all) of the decorations added from now on. */
	public void setModelIndex(Integer modelIndex) {
		this.modelIndex = modelIndex;
	}

	public List<StoredDecoration> getDecorations() {
		return Collections.unmodifiableList(decorations);
	}

	public void addDecoration(StoredDecoration decoration) {
		decorations.add(decoration);
	}

	/**
	 * Shows values on the drawn connections between the elements a matrix's row and column headers
	 * name (from the row's element to the column's; where rows and columns differ, also back), e.g.
	 * path coefficients (constructs x constructs) or loadings (indicators x constructs); secondary
	 * (same shape, or null) e.g. their p values. NaN cells and cells without such a connection are
	 * left out.
	 *
	 * @return the decoration added, or null when no value found an element (or primary is null)
	 */
	public StoredDecoration decorateConnections(DecoratorType type, ITranslationKey label, Matrix<?, ?> primary, Matrix<?, ?> secondary) {
		Map<String, double[]> values = new LinkedHashMap<>();
		boolean headed = primary != null && primary.hasRowHeaders() && primary.hasColumnHeaders();
		boolean backwards = headed && !primary.getRowHeaders().equals(primary.getColumnHeaders());
		for (int i = 0; headed && i < primary.rows(); i++) {
			for (int j = 0; j < primary.columns(); j++) {
				Connection connection = connection(ElementLabels.toLabel(primary.getRowHeader(i)), ElementLabels.toLabel(primary.getColumnHeader(j)),
						backwards);
				if (connection != null && !Double.isNaN(primary.get(i, j))) {
					values.put(connection.getId().toString(), new double[] { primary.get(i, j), secondary != null ? secondary.get(i, j) : Double.NaN });
				}
			}
		}
		return decorate(type, label, values);
	}

	/**
	 * Shows values on the drawn nodes that a one-row matrix's column headers (a one-column matrix's
	 * row headers) name, e.g. R² of the constructs; secondary as for connections.
	 */
	public StoredDecoration decorateNodes(DecoratorType type, ITranslationKey label, Matrix<?, ?> primary, Matrix<?, ?> secondary) {
		Map<String, double[]> values = new LinkedHashMap<>();
		for (int i = 0; primary != null && i < primary.rows(); i++) {
			for (int j = 0; j < primary.columns(); j++) {
				Node node = primary.rows() == 1 && primary.hasColumnHeaders() ? node(ElementLabels.toLabel(primary.getColumnHeader(j))) : null;
				if (node == null && primary.columns() == 1 && primary.hasRowHeaders()) {
					node = node(ElementLabels.toLabel(primary.getRowHeader(i)));
				}
				if (node != null && !Double.isNaN(primary.get(i, j))) {
					values.put(node.getId().toString(), new double[] { primary.get(i, j), secondary != null ? secondary.get(i, j) : Double.NaN });
				}
			}
		}
		return decorate(type, label, values);
	}

	/** The drawn node of that caption, one with an external label (a construct) first. */
	private Node node(String caption) {
		return graphicModel == null ? null : graphicModel.getNodes().stream().filter(n -> Objects.equals(n.getCaption(), caption))
				.min((a, b) -> Boolean.compare(a.getExternalLabel() == null, b.getExternalLabel() == null)).orElse(null);
	}

	/**
	 * The drawn connection from a to b; one that points at a path (a moderator's, W to X -> Y) ends at
	 * the path ("X -> Y") and, where no connection W -> Y is drawn, at the path's target.
	 */
	private Connection connection(String a, String b, boolean backwards) {
		return graphicModel == null ? null : graphicModel.getConnections().stream()
				.filter(c -> Objects.equals(c.getSource().getCaption(), a) && endsAt(c, b)
						|| backwards && Objects.equals(c.getSource().getCaption(), b) && Objects.equals(c.getTarget().getCaption(), a))
				.min(Comparator.comparing(Connection::isDongleLinked)).orElse(null);
	}

	private static boolean endsAt(Connection c, String b) {
		Connection path = c.getDongleConnection();
		return path == null ? Objects.equals(c.getTarget().getCaption(), b) : Objects.equals(path.getTarget().getCaption(), b)
				|| new Relation<>(path.getSource().getCaption(), path.getTarget().getCaption()).toString().equals(b);
	}

	/** A decoration of the type and label, or the one added before (its values then join). */
	private StoredDecoration decorate(DecoratorType type, ITranslationKey label, Map<String, double[]> values) {
		if (values.isEmpty()) {
			return null;
		}
		String id = ITranslationKey.nameOrTranslation(label);
		StoredDecoration decoration = decorations.stream()
				.filter(d -> type.toTransportableString().equals(d.getDecoratorType()) && id.equals(d.getId())
						&& Objects.equals(d.getModelIndex(), modelIndex))
				.findFirst().orElseGet(() -> {
					StoredDecoration added = new StoredDecoration();
					added.setDecoratorType(type.toTransportableString());
					added.setId(id);
					added.setLabel(label.translation() != null ? label.translation() : label.name());
					added.setData(new StoredDecorationData[0]);
					added.setModelIndex(modelIndex);
					decorations.add(added);
					return added;
				});
		List<StoredDecorationData> data = new ArrayList<>(List.of(decoration.getData()));
		values.forEach((element, value) -> {
			StoredDecorationData entry = new StoredDecorationData();
			entry.setNodeOrConnectionId(element);
			entry.setPrimaryValues(new Double[] { value[0] });
			entry.setSecondaryValues(Double.isNaN(value[1]) ? null : new Double[] { value[1] });
			data.add(entry);
		});
		decoration.setData(data.toArray(StoredDecorationData[]::new));
		return decoration;
	}
}
