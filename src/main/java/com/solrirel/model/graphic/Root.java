/*
 * Holds a graphical model's list of nodes, connections and other graphic models, along with view
 * settings, dirty, saved and calculating flags, and per-indicator details. Nodes and connections
 * join through addNode and addConnection, which set their owner, and leave through removeNode and
 * removeConnection. The lookup, count and stream helpers read a fresh copy of the list, so callers
 * iterate a fixed view. validateModel marks every element valid, lets the editor type validate the
 * model, then reports the combined validity to registered listeners. Indicator details set on the
 * root reach current nodes at once and later nodes as they are added.
 */
package com.solrirel.model.graphic;

import com.solrirel.activation.Project2;
import com.solrirel.api.enums.EditorType;
import com.solrirel.api.enums.IndicatorComparator;
import com.solrirel.api.enums.IndicatorFilter;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.enums.ThemeType;
import com.solrirel.api.settings.IndicatorDetails;
import com.solrirel.common.Assertions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.simpleframework.xml.Transient;

public class Root extends GraphicStyle {

	private String nameInReport;

	private EditorType editorType;

	/**
	 * Indicators default to index-ascending order and no filtering; unlike zoom, grid and labels,
	 * these properties have no listener, so changing them does not mark the root dirty.
	 */
	private ObjectProperty<IndicatorComparator> indicatorSortOrder = new SimpleObjectProperty<>(
			IndicatorComparator.BY_INDEX_ASC);
	private ObjectProperty<IndicatorFilter> indicatorFilter = new SimpleObjectProperty<>(IndicatorFilter.SHOW_ALL);
	private String dataFileId;
	private DoubleProperty zoom = new SimpleDoubleProperty(100);
	private IntegerProperty decimalPlaces = new SimpleIntegerProperty(10);

	private BooleanProperty showLabels = new SimpleBooleanProperty(true);
	private BooleanProperty showGrid = new SimpleBooleanProperty(true);
	/**
	 * Starts with no value, so getThemeType returns null until setThemeType is called.
	 */
	private ObjectProperty<ThemeType> theme = new SimpleObjectProperty<>();
	/**
	 * Called in registration order by validateModel with the result of isFullyValid; nothing in
	 * this class removes a listener once added.
	 */
	private List<Consumer<Boolean>> validationListeners = new ArrayList<>();

	/**
	 * Live list that every add, remove and lookup works on; the stream helpers copy it before
	 * filtering.
	 */
	private ObservableList<GraphicModel> elements = FXCollections.observableList(new ArrayList<>());
	/**
	 * Filled only by refreshNodeNames.
	 */
	private transient ObservableList<String> nodeNames = FXCollections.observableList(new ArrayList<>());
	private transient Project2 owner;

	/**
	 * Boxed so the constructor can assert it is non-null; getVersion unboxes it.
	 */
	private Double version = 2d;

	/**
	 * Separate from the dirty property: only setSaved changes it, and none of the change listeners
	 * touch it.
	 */
	private boolean saved = true;
	private BooleanProperty calculating = new SimpleBooleanProperty(false);
	private BooleanProperty dirty = new SimpleBooleanProperty(false);

	/**
	 * Skipped by the Simple XML serializer; while it is null, addNode leaves each node's details
	 * as they are.
	 */
	@Transient
	private Map<String, IndicatorDetails> indicatorDetails;

	public Root(EditorType editorType, Double version) {
		super(ModelType.ROOT);
		// These asserts run only with assertions enabled; otherwise a null version is stored and
		// only fails when getVersion unboxes it.
		assert editorType != null;
		assert version != null;

		this.editorType = editorType;
		this.version = version;

		/**
		 * Enable tracking for changes
		 */
		zoom.addListener((ChangeListener<Number>) (v, oldState, newState) -> setDirty(true));
		showGrid.addListener((ChangeListener<Boolean>) (v, oldState, newState) -> setDirty(true));
		showLabels.addListener((ChangeListener<Boolean>) (v, oldState, newState) -> setDirty(true));
	}

	public void setNameInReport(String nameInReport) {
		this.nameInReport = nameInReport;
	}

	public String getNameInReport() {
		return nameInReport;
	}

	public void setDirty(boolean dirty) {
		this.dirty.set(dirty);
	}

	public BooleanProperty dirtyProperty() {
		return dirty;
	}

	public BooleanProperty calculatingProperty() {
		return calculating;
	}

	public boolean isCalculating() {
		return calculating.get();
	}

	public boolean isSaved() {
		return saved;
	}

	public void setSaved(boolean saved) {
		this.saved = saved;
	}

	public Project2 getOwner() {
		return owner;
	}

	public void setOwner(Project2 owner) {
		this.owner = owner;
	}

	public void addConnection(Connection c) {
		// Guards against adding the same connection twice; addNode has no such check.
		assert !elements.contains(c);
		// Owner and disconnect are applied before the add, so list listeners see a connection that
		// is already set up.
		c.setOwner(this);
		c.disconnect();
		elements.add(c);
	}

	public void addNode(Node node) {

		// Stored indicator details are applied before the node joins the list. A name with no
		// entry in the map gives the node null details.
		if (indicatorDetails != null) {
			String name = node.getIndicatorName();
			if (name != null) {
				node.setIndicatorDetails(indicatorDetails.get(name));
			}
		}
		// The owner is set before the add, so listeners on elements see a node already owned by
		// this root.
		node.setOwner(this);
		elements.add(node);
	}

	public void addValidationListener(Consumer<Boolean> listener) {
		validationListeners.add(listener);
	}

	public void forEachConnection(Consumer<Connection> action) {
		streamConnections().forEach(action::accept);
	}

	public void forEachNode(Consumer<Node> action) {
		streamNodes().forEach(action::accept);
	}

	public void refreshAll() {
		// The list is typed GraphicModel, so this resets every entry.
		getElementsOfClass(GraphicModel.class).forEach(e -> e.reset());
	}

	public void setCalculating(boolean calculating) {
		this.calculating.set(calculating);
	}

	@SuppressWarnings("unchecked")
	public <E> List<E> getElementsOfClass(Class<E> klass) {

		// GraphicStyle is rejected because element types may be GraphicStyles whose labels would be
		// missed here; collectStylables2 adds those labels.
		if (klass == GraphicStyle.class) {
			throw new IllegalArgumentException("Deprecated: Use collectStylables() instead");
		}

		// Streams the live list rather than a snapshot, so the list must not change while this
		// runs.
		return elements.stream().filter(klass::isInstance).map(klass::cast).collect(Collectors.toList());
	}

	public List<Connection> getConnections() {
		return streamConnections().collect(Collectors.toList());
	}

	public Connection findConnection(UUID id) {
		// With no connections this returns null without using id; otherwise a null id throws on
		// the first comparison.
		return streamConnections().filter(ln -> id.equals(ln.getId())).findFirst().orElse(null);
	}

	public List<Connection> getConnections(Set<ModelType> types) {
		return streamConnections().filter(c -> c.isOfAnyType(types)).collect(Collectors.toList());
	}

	public List<Connection> getConnections(ModelType... types) {
		return streamConnections().filter(c -> c.isOfType(types)).collect(Collectors.toList());
	}

	public List<Connection> getConnectionsSorted(ModelType type, Function<Connection, String> key) {
		// Uses natural String order, so keys "b" then "a" put the "a" connection first; a null key
		// throws NullPointerException during the sort.
		Comparator<Connection> cmp = Comparator.comparing(key);

		return streamConnections().filter(c -> c.isOfType(type)).sorted(cmp).collect(Collectors.toList());
	}

	public Node findNode(UUID id) {
		return streamNodes().filter(n -> id.equals(n.getId())).findFirst().orElse(null);
	}

	public List<Node> getNodes() {
		return streamNodes().collect(Collectors.toList());
	}

	public List<GraphicStyle> collectStylables2() {
		List<GraphicStyle> l = new ArrayList<>();
		for (Object obj : elements) {
			// Node and Connection are tested before the general GraphicStyle case so their labels
			// follow them in the result.
			if (obj instanceof Node) {
				Node n = (Node) obj;
				l.add(n);
				if (n.getExternalLabel() != null) {
					l.add(n.getExternalLabel());
				}
			} else if (obj instanceof Connection) {
				Connection c = (Connection) obj;
				// Each connection must carry a label, while a node's external label is optional
				// and skipped when null; a node and a connection yield [node, node label,
				// connection, connection label].
				Assertions.assertNotNull(c.getLabel());
				l.add(c);
				l.add(c.getLabel());
			} else if (obj instanceof GraphicStyle) {
				l.add((GraphicStyle) obj);
			}
		}
		return l;
	}

	public List<Node> getNodes(Collection<ModelType> types) {
		return streamNodes().filter(n -> n.isOfAnyType(types)).collect(Collectors.toList());
	}

	public List<Node> getNodes(ModelType... types) {
		return getNodesOfTypes(types);
	}

	public List<Node> getNodesOfTypes(ModelType... types) {
		return streamNodes(types).collect(Collectors.toList());
	}

	public List<Node> getNodesSorted(ModelType type, Function<Node, String> key) {
		Comparator<Node> cmp = Comparator.comparing(key);
		return streamNodes(type).sorted(cmp).collect(Collectors.toList());
	}

	public List<Node> getNodesWithCharacteristic(NodeCharacteristic ch) {
		return streamNodes().filter(n -> n.getModelType().hasCharacteristic(ch)).collect(Collectors.toList());
	}

	public boolean containsAllNodes(Node... nodes) {
		// Compares against the live list using equals; with no arguments it returns true.
		return Arrays.stream(nodes).allMatch(elements::contains);
	}

	public boolean hasElementOfType(ModelType... types) {
		// Stops at the first element matching any of the given types.
		return elements.stream().filter(GraphicModel.class::isInstance).map(GraphicModel.class::cast)
				.anyMatch(q -> q.isOfType(types));
	}

	// ---------------------------------------------------------------------------------------------
	// ACCESSOR
	// ---------------------------------------------------------------------------------------------

	public long countNodes(ModelType... types) {
		return streamNodes().filter(n -> n.isOfType(types)).count();
	}

	public long countConnections(ModelType... types) {
		return streamConnections().filter(c -> c.isOfType(types)).count();
	}

	public String getDataFileId() {
		return dataFileId;
	}

	public EditorType getEditorType() {
		return editorType;
	}

	public ObservableList<GraphicModel> getElements() {
		return elements;
	}

	public String[] getLatentNames() {

		// Keeps LV-characteristic nodes with at least one latent-variable neighbour; two such
		// nodes both captioned "A" give one entry, and an LV node with no latent neighbours is
		// left out.
		Set<String> set = getNodesWithCharacteristic(NodeCharacteristic.LV).stream()
				.filter(q -> q.countAllNeighborsOfTypes(true, ModelType.LATENT_VARIABLE) > 0).map(Node::getCaption)
				.collect(Collectors.toSet());

		// The order of the array is not defined because it comes from a set.
		return set.toArray(new String[set.size()]);
	}

	public int getDecimalPlaces() {
		return decimalPlaces.get();
	}

	public IntegerProperty decimalPlacesProperty() {
		return decimalPlaces;
	}

	public IndicatorFilter getIndicatorFilter() {
		return indicatorFilter.get();
	}

	public ObjectProperty<IndicatorFilter> indicatorFilterProperty() {
		return indicatorFilter;
	}

	public IndicatorComparator getIndicatorSortOrder() {
		return indicatorSortOrder.get();
	}

	public ObjectProperty<IndicatorComparator> indicatorSortOrderProperty() {
		return indicatorSortOrder;
	}

	public BooleanProperty showLabelsProperty() {
		return showLabels;
	}

	public BooleanProperty showGridProperty() {
		return showGrid;
	}

	public ThemeType getThemeType() {
		return theme.get();
	}

	public ObjectProperty<ThemeType> themeProperty() {
		return theme;
	}

	public ObservableList<String> getNodeNames() {
		return nodeNames;
	}

	public double getVersion() {
		return version;
	}

	public final double getZoom() {
		return zoom.get();
	}

	public boolean isFullyValid() {
		// With no elements this equals isValid(); otherwise a single invalid element makes it
		// false.
		return isValid() && !elements.stream().anyMatch(q -> !q.isValid());
	}

	public boolean isShowLabels() {
		return showLabels.get();
	}

	public boolean isShowGrid() {
		return showGrid.get();
	}

	public void refreshNodeNames() {

		// Clearing and refilling fires two change events on nodeNames rather than one.
		nodeNames.clear();
		// Nulls are dropped and distinct keeps the first occurrence, so indicator names "x", null,
		// "y", "x" become ["x", "y"].
		List<String> indicatorNames = getNodes().stream().map(Node::getIndicatorName)
				.filter(Objects::nonNull).distinct().collect(Collectors.toList());

		nodeNames.addAll(indicatorNames);
	}

	public void reAddConnection(Connection connection) {
		assert elements.contains(connection);

		// Runs the same steps as removeConnection then addConnection, with reverse in between; the
		// owner stays set and the connection moves to the end of elements.
		connection.connect();

		elements.remove(connection);
		connection.reverse();

		connection.disconnect();

		elements.add(connection);
	}

	public void removeConnection(Connection c) {
		assert elements.contains(c);
		// connect runs while the connection is still listed, the reverse of addConnection's
		// disconnect-then-add, and the owner is cleared last.
		c.connect();
		elements.remove(c);
		c.setOwner(null);
	}

	public void removeNode(Node node) {
		// There is no presence check, so a node that is not in the list still has its owner
		// cleared.
		elements.remove(node);
		// The cast gives the null argument the type Root, which decides which setOwner overload is
		// called.
		node.setOwner((Root) null);
	}

	// ---------------------------------------------------------------------------------------------
	// MUTATORS
	// ---------------------------------------------------------------------------------------------
	public void setDataFileId(String dataFileId) {
		this.dataFileId = dataFileId;
	}

	public void setDecimalPlaces(int d) {
		this.decimalPlaces.set(d);
	}

	public void setIndicatorFilter(IndicatorFilter filter) {
		this.indicatorFilter.set(filter);
	}

	public void setIndicatorSortOrder(IndicatorComparator comparator) {
		this.indicatorSortOrder.set(comparator);
	}

	public void setShowLabels(boolean showLabels) {
		this.showLabels.set(showLabels);
	}

	public void setShowGrid(boolean showGrid) {
		this.showGrid.set(showGrid);
	}

	public void setThemeType(ThemeType theme) {
		this.theme.set(theme);
	}

	public void setVersion(double version) {
		this.version = version;
	}

	public final void setZoom(double value) {
		zoom.set(value);
	}

	// ---------------------------------------------------------------------------------------------
	// STREAM UTILS
	// ---------------------------------------------------------------------------------------------

	public Stream<Node> streamNodes() {
		// Every call copies the whole list before filtering, so repeated lookups each pay for a
		// copy.
		return snapshotElements().stream().filter(Node.class::isInstance).map(Node.class::cast);
	}

	public Stream<Connection> streamConnections() {
		return snapshotElements().stream().filter(Connection.class::isInstance).map(Connection.class::cast);
	}

	public Stream<Node> streamNodes(ModelType... types) {

		return snapshotElements().stream()
				.filter(Node.class::isInstance)
				.map(Node.class::cast)
				.filter(n -> n.isOfType(types));
	}

	/**
	 * Snapshot copy of the live ObservableList. Retries a small number of times
	 * if a concurrent modification is detected during the copy.
	 */
	private List<GraphicModel> snapshotElements() {

		int attempts = 0;
		while (true) {
			try {
				return new ArrayList<>(elements);
			} catch (ConcurrentModificationException cme) {
				// The counter reaches 6 on the sixth failure, so the copy is tried at most six
				// times before the exception is rethrown.
				if (++attempts > 5)
					throw cme;
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// CUSTOM SETTINGS
	// ---------------------------------------------------------------------------------------------

	public void setIndicatorDetails(Map<String, IndicatorDetails> indicatorDetails) {

		// Stored before the push so that nodes added later through addNode take their details from
		// the same map.
		this.indicatorDetails = indicatorDetails;

		getNodes().stream()
				.filter(n -> n.getIndicatorName() != null)
				.forEach(n -> {

					// A null map fails here as soon as any node has an indicator name; nodes
					// without an entry get null details.
					IndicatorDetails s = indicatorDetails.get(n.getIndicatorName());
					n.setIndicatorDetails(s);
				});
	}

	public Map<String, IndicatorDetails> getIndicatorDetails() {
		return this.indicatorDetails;
	}

	public void validateModel(boolean force) {

		// The root and every element start valid and reset, so marks from an earlier pass do not
		// carry over into this one.
		this.setValid(true);
		getElementsOfClass(GraphicModel.class).forEach(q -> {
			q.setValid(true);
			q.reset();
		});

		// The editor's validate runs when force is true, or when isValid reports false right after
		// the setValid(true) above.
		if (force || !isValid()) {
			editorType.validate(this);
		}

		// Listeners are called with the full validity of the model after this method runs.
		boolean valid = isFullyValid();
		validationListeners.forEach(s -> s.accept(valid));
	}

	public final DoubleProperty zoomProperty() {
		return zoom;
	}

	public UUID generateId() {

		UUID id;

		do {
			// Draws again until no connection or node uses the id; each attempt copies and scans
			// the list twice, once for connections and once for nodes.
			id = UUID.randomUUID();
		} while ((findConnection(id)) != null || (findNode(id) != null));
		return id;
	}
}
