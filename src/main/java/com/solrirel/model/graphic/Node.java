/*
 * Represents one diagram node as a set of JavaFX observable properties (geometry, caption, name,
 * description, indicator, range and extent state, selection flags) plus an observable set of
 * connections to other nodes. Every graph query first takes a snapshot of that set through
 * copyConnections. It then filters the snapshot by whether each connection's model type is a
 * regular connection, by direction, and by the type or characteristic of the node at the other
 * end. A connection is outgoing when this node is its source and incoming when this node is its
 * target, compared by identity. addConnection and removeConnection touch only this node's set, and
 * the queries never consult the other endpoint's set. Dongle nodes are built only through
 * createDongle and carry a reference to one connection instead of an id, bounds or external label.
 */
package com.solrirel.model.graphic;

import com.solrirel.api.enums.IndicatorAlignment;
import com.solrirel.api.enums.IndicatorSortOrder;
import com.solrirel.api.enums.MeasurementModelType;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.enums.ScaleType;
import com.solrirel.api.settings.IndicatorDetails;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;

public class Node extends GraphicStyle {

	/**
	 * Null for dongles, which are built without one; other nodes receive it in the constructor,
	 * and no setter changes it afterwards.
	 */
	private UUID id;
	/**
	 * Created only by the public constructor and only for model types with the EXTERNAL_LABEL
	 * characteristic; otherwise it stays null, and getExternalLabel returns null.
	 */
	private ExternalLabel externalLabel;

	// Properties
	private ObjectProperty<ModelType.NodeShape> shape = new SimpleObjectProperty<>();
	/**
	 * Replaced as a whole by setBounds, never mutated here; the width, height, x, y and position
	 * getters all dereference it, so they throw NullPointerException while it is null, as it is
	 * for a dongle.
	 */
	private ObjectProperty<Bounds2> bounds = new SimpleObjectProperty<>();
	
	/**
	 * Plain field rather than a property, so changing it raises no change notification.
	 */
	private com.solrirel.api.model.Point externalLabelPosition;
	
	private StringProperty caption = new SimpleStringProperty();
	private StringProperty name = new SimpleStringProperty();
	private StringProperty description = new SimpleStringProperty();

	/**
	 * Hash-based, so iteration order is undefined and decides which match findConnection returns
	 * first; adding the same connection again leaves a single entry.
	 */
	private ObservableSet<Connection> connections = FXCollections.observableSet(new HashSet<>());

	private BooleanProperty selected = new SimpleBooleanProperty(false);
	private ObjectProperty<IndicatorAlignment> indicatorAlignment = new SimpleObjectProperty<>(IndicatorAlignment.RIGHT);
	private ObjectProperty<IndicatorSortOrder> indicatorSortOrder = new SimpleObjectProperty<>();
	private IntegerProperty margin = new SimpleIntegerProperty();
	/**
	 * Holds the folded flag (StoredNode.folded); nodes start unfolded.
	 */
	private BooleanProperty visible = new SimpleBooleanProperty(false);

	/**
	 * Starts with its own ReliabilityInfo instance, which updateSettings mutates in place rather
	 * than replacing.
	 */
	private ObjectProperty<ReliabilityInfo> settings = new SimpleObjectProperty<>(new ReliabilityInfo());
	private ObjectProperty<MeasurementModelType> measurementModelType = new SimpleObjectProperty<>();

	private ObjectProperty<String> indicatorName = new SimpleObjectProperty<>();
	private ObjectProperty<IndicatorDetails> indicatorDetails = new SimpleObjectProperty<>();
	
	/**
	 * Starts as ConnectionState.of(null); isFocusOutOfRange calls isDefined on its value whenever
	 * the node is focused, so a null value would fail there.
	 */
	private ObjectProperty<ConnectionState> lowerRange = new SimpleObjectProperty<>(ConnectionState.of(null));
	private ObjectProperty<ConnectionState> upperRange = new SimpleObjectProperty<>(ConnectionState.of(null));
	
	private BooleanProperty locked = new SimpleBooleanProperty();
	
	private ObjectProperty<ConnectionState> lowerExtent = new SimpleObjectProperty<>(ConnectionState.of(null));
	private ObjectProperty<ConnectionState> upperExtent = new SimpleObjectProperty<>(ConnectionState.of(null));
	
	private BooleanProperty highlighted = new SimpleBooleanProperty();
	private transient BooleanProperty focused = new SimpleBooleanProperty();
	
	/**
	 * Set only by the private constructor; getDongleConnection refuses to return it for any other
	 * model type.
	 */
	private transient Connection dongleConnection = null;
	
	private ObjectProperty<ScaleType> scaleType = new SimpleObjectProperty<>();
	
	/**
	 * The only way to build a dongle, since the constructor taking a Connection is private.
	 */
	public static Node createDongle(Connection dongleConnection) {
		return new Node(dongleConnection);
	}

	/**
	 * Leaves id, bounds and the external label null; every other property keeps its field default.
	 */
	private Node(Connection dongleConnection) {
		super(ModelType.DONGLE);
		this.dongleConnection = dongleConnection;
	}
	
	
	public Node(UUID id, ModelType modelType) {
		super(modelType);
		this.id = id;

		// Checked only when assertions are enabled; dongles must come from createDongle.
		assert (modelType != ModelType.DONGLE);
		
		// Default geometry is x = 10, y = 10, width = 100, height = 100, the same order in which
		// the four-argument setBounds passes its values to Bounds2.
		setBounds(new Bounds2(10d, 10d, 100d, 100d));

		if(modelType.hasCharacteristic(NodeCharacteristic.EXTERNAL_LABEL))
			this.externalLabel = new ExternalLabel(this);
	}

	public UUID getId() {
		return id;
	}

	public void addConnection(Connection connection) {
		connections.add(connection);
	}

	/**
	 * Runs the callback only when an external label exists; for other nodes the call does nothing
	 * and the callback is never invoked.
	 */
	public void updateExternalLabel(Consumer<ExternalLabel> updateHop) {
		if(externalLabel != null)
			updateHop.accept(externalLabel);
	}

	public ObjectProperty<Bounds2> boundsProperty() {
		return bounds;
	}

	@Override
	public void reset() {
		// The superclass reset runs first. The description is then cleared as well, except a comment's: it is its text.
		super.reset();
		if (getModelType() != ModelType.POSTIT) {
			description.set(null);
		}
	}

	/**
	 * Copies the connection set, retrying up to five times if the set is
	 * modified concurrently while being copied.
	 */
	private List<Connection> copyConnections() {
		// Counts failed copies: attempts made with count 0 through 4 are retried, so the sixth
		// consecutive failure is rethrown to the caller.
		int count = 0;
		while (true) {
			try {
				// The ArrayList constructor walks the set; a write during that pass can surface as
				// ConcurrentModificationException, which the catch below turns into another
				// attempt.
				return new ArrayList<>(connections);
			} catch (ConcurrentModificationException cme) {
				if (count >= 5)
					throw cme;

				++count;
			}
		}
	}

	private Stream<Node> streamNeighbors(boolean regular) {
		// Keeps connections whose kind matches regular and maps each one to its far end; a
		// self-loop, with this node as both source and target, maps back to this node.
		return copyConnections().stream().filter(s -> s.getModelType().isRegularConnection() == regular).map(n -> n.getSource() == this ? n.getTarget() : n.getSource());
	}

	private Stream<Node> streamNeighborsWhere(Function<Connection, Boolean> whereFunction) {
		// Unlike streamNeighbors, applies no regular or non-regular filter; the predicate alone
		// decides which connections count.
		return copyConnections().stream().filter(o -> whereFunction.apply(o)).map(n -> n.getSource() == this ? n.getTarget() : n.getSource());
	}

	public long countOutgoingOfTypes(boolean regular, ModelType... type) {
		return streamOutgoingOfTypes(regular, type).count();
	}

	public long countOutgoingWithCharacteristic(boolean regular, NodeCharacteristic characteristic) {
		return streamOutgoingWithCharacteristic(regular, characteristic).count();
	}

	/**
	 * The predicate receives each connection, not the neighbour node, and runs after the
	 * target-type filter.
	 */
	public long countOutgoingWhereOfTypes(boolean regular, Function<Connection, Boolean> where, ModelType... type) {
		return streamOutgoingOfTypes(regular, type).filter(node -> where.apply(node)).count();
	}
	
	public long countIncoming(boolean isRegular) {
		return copyConnections().stream().filter(s -> s.getModelType().isRegularConnection() == isRegular).filter(c -> c.getTarget() == this).count();
	}

	public long countOutgoing(boolean isRegular) {
		return copyConnections().stream().filter(s -> s.getModelType().isRegularConnection() == isRegular).filter(c -> c.getSource() == this).count();
	}
	
	public long countAllNeighborsOfTypes(boolean regular, ModelType... type) {
		// Adds the outgoing and incoming counts separately, so a matching self-loop counts twice,
		// and two connections to the same neighbour count as two.
		return countOutgoingOfTypes(regular, type) + countIncomingOfTypes(regular, type);
	}
	
	public long countAllNeighborsWithCharacteristic(boolean regular, NodeCharacteristic characteristic) {
		return countOutgoingWithCharacteristic(regular, characteristic) + countIncomingWithCharacteristic(regular, characteristic);
	}
	
	public long countIncomingOfTypes(boolean regular, ModelType... type) {
		return streamIncomingOfTypes(regular, type).count();
	}

	public long countIncomingWithCharacteristic(boolean regular, NodeCharacteristic characteristic) {
		return streamIncomingWithCharacteristic(regular, characteristic).count();
	}

	/**
	 * Consults only incoming connections: the types are tested on each source node, and the
	 * predicate then tests each surviving connection.
	 */
	public long countNeighborsWhereOfTypes(boolean regular, Function<Connection, Boolean> where, ModelType... type) {
		return streamIncomingOfTypes(regular, type).filter(node -> where.apply(node)).count();
	}

	public StringProperty descriptionProperty() {
		return description;
	}

	public BooleanProperty visibleProperty() {
		return visible;
	}

	/**
	 * Returns the live set, not a copy, so changes made through it affect every query here and its
	 * listeners fire.
	 */
	public ObservableSet<Connection> connectionsSet() {
		return connections;
	}
	
	public Bounds2 getBounds() {
		return bounds.get();
	}
	
	public String getName() {
		return name.get();
	}
	
	public StringProperty nameProperty() {
		return name;
	}
	
	public String getCaption() {
		return caption.get();
	}
	
	public StringProperty captionProperty() {
		return caption;
	}
	
	public List<Node> getNeighbors(boolean isRegular) {
		// Builds a new list from the snapshot; a neighbour reached through two connections appears
		// twice.
		return streamNeighbors(isRegular).collect(Collectors.toList());
	}

	public List<Node> getNeighborsOfTypes(boolean isRegular, ModelType... type) {
		return streamNeighbors(isRegular).filter(n -> n.isOfTypes(type)).collect(Collectors.toList());
	}

	public List<Node> getNeighborsWithCharacteristic(boolean regular, NodeCharacteristic characteristic) {
		return streamNeighbors(regular).filter(n -> n.getModelType().hasCharacteristic(characteristic)).collect(Collectors.toList());
	}

	/**
	 * No regular filter here; whereFunction sees each connection first, and the types are then
	 * tested on the far-end node.
	 */
	public List<Node> getNeighborsWhereOfTypes(Function<Connection, Boolean> whereFunction, ModelType... type) {
		return streamNeighborsWhere(whereFunction).filter(n -> n.isOfTypes(type)).collect(Collectors.toList());
	}
	
	public Connection getDongleConnection() {
		if(getModelType() != ModelType.DONGLE)
			throw new IllegalArgumentException("Only call it for dongles.");
		
		return dongleConnection;
	}
	
	//Search for connections between this node and another node
	public Connection findConnection(boolean regular, Node source) {
		// Matches a connection in either direction between this node and the given one; with
		// several matches the set's iteration order decides which is returned, and null means
		// none.
		return copyConnections().stream().filter(s -> s.getModelType().isRegularConnection() == regular).
				filter(c -> (c.getSource() == source && c.getTarget() == this) || (c.getTarget() == source && c.getSource() == this)).findFirst().orElse(null);
	}
	
	public Connection findOutgoingConnection(boolean regular, Node target) {
		// Direction matters here: only connections from this node to target match.
		return copyConnections().stream().filter(s -> s.getModelType().isRegularConnection() == regular).filter(c -> (c.getSource() == this && c.getTarget() == target)).findFirst().orElse(null);
	}
	
	public String getDescription() {
		return description.get();
	}
	
	public com.solrirel.api.model.Point getExternalLabelPosition() {
		return externalLabelPosition;
	}
	
	public double getHeight() {
		return bounds.get().getHeight();
	}
	
	public IndicatorAlignment getIndicatorAlignment() {
		return indicatorAlignment.get();
	}
	
	public IndicatorSortOrder getIndicatorSortOrder() {
		return indicatorSortOrder.get();
	}
	
	public Integer getMargin() {
		return margin.get();
	}
	
	public MeasurementModelType getMeasurementModelType() {
		return measurementModelType.get();
	}
	
	public ReliabilityInfo getSettings() {
		return settings.get();
	}
	
	public ExternalLabel getExternalLabel() {
		return externalLabel;
	}

	public com.solrirel.api.model.Point getPosition() {
		// Builds a new Point from the current bounds' x and y on every call.
		return new com.solrirel.api.model.Point(bounds.get().getX(), bounds.get().getY());
	}
	public List<Node> incomingNeighborsOfTypes(boolean isRegular, ModelType... type) {
		// Returns the source nodes of incoming connections of the given kind whose source is of
		// the given types; a source linked twice is listed twice.
		return copyConnections().stream().filter(s -> s.getModelType().isRegularConnection() == isRegular).filter(c -> c.getTarget() == this).map(Connection::getSource).filter(n -> n.isOfTypes(type))
				.collect(Collectors.toList());
	}

	public List<Node> incomingNeighborsWithCharacteristic(boolean regular, NodeCharacteristic characteristic) {
		return copyConnections().stream().filter(s -> s.getModelType().isRegularConnection() == regular).filter(c -> c.getTarget() == this).map(Connection::getSource).filter(n -> n.getModelType().hasCharacteristic(characteristic)).collect(Collectors.toList());
	}
	
	public String getIndicatorName() {
		return indicatorName.get();
	}
	
	public IndicatorDetails getIndicatorDetails() {
		return indicatorDetails.get();
	}
	
	public ModelType.NodeShape getShape() {
		return shape.get();
	}
	
	public List<Connection> getIncomingConnections() {
		// No regular filter, so connections of both kinds are returned.
		return copyConnections().stream().filter(c -> c.getTarget() == this).collect(Collectors.toList());
	}
	
	public List<Connection> getOutgoingConnections() {
		return copyConnections().stream().filter(c -> c.getSource() == this).collect(Collectors.toList());
	}
	
	public List<Connection> getConnectionsOfTypes(boolean regular, ModelType... types) {
		// Only outgoing connections are returned, filtered on the target node's type.
		return streamOutgoingOfTypes(regular, types).collect(Collectors.toList());
	}

	public List<Node> outgoingNeighborsWithCharacteristic(boolean regular, NodeCharacteristic characteristic) {
		return copyConnections().stream().filter(s -> s.getModelType().isRegularConnection() == regular).filter(c -> c.getSource() == this).map(Connection::getTarget).filter(n -> n.getModelType().hasCharacteristic(characteristic)).collect(Collectors.toList());
	}

	public List<Node> outgoingNeighborsOfTypes(boolean isRegular, ModelType... type) {
		return copyConnections().stream().filter(s -> s.getModelType().isRegularConnection() == isRegular).filter(c -> c.getSource() == this).map(Connection::getTarget).filter(n -> n.isOfTypes(type))
				.collect(Collectors.toList());
	}

	public List<Connection> getIncomingConnectionsOfTypes(boolean regular, ModelType... types) {
		return streamIncomingOfTypes(regular, types).collect(Collectors.toList());
	}
	
	public boolean isFocusOutOfRange(){
		// True only when the node is focused and its lower range is not defined; the range is read
		// only when focused is true.
		return focused.get() && !lowerRange.get().isDefined();
	}
	
	public ConnectionState getLowerRange() {
		return lowerRange.get();
	}
	
	public ConnectionState getUpperRange() {
		return upperRange.get();
	}
	
	public boolean isFocused() {
		return focused.get();
	}
	
	public ConnectionState getLowerExtent() {
		return lowerExtent.get();
	}
	
	public ConnectionState getUpperExtent() {
		return upperExtent.get();
	}
	
	public boolean isLocked() {
		return locked.get();
	}
	
	public boolean isHighlighted() {
		return highlighted.get();
	}
	
	public double getWidth() {
		return bounds.get().getWidth();
	}
	
	public double getX() {
		return bounds.get().getX();
	}
	
	public double getY() {
		return bounds.get().getY();
	}
	
	public boolean hasNeighborsOfTypes(boolean regular, ModelType... type) {
		// Short-circuits: incoming connections are not examined once an outgoing match is found.
		return countOutgoingOfTypes(regular, type) > 0 || countIncomingOfTypes(regular, type) > 0;
	}
	
	public boolean hasConnectionWith(boolean regular, Node position) {
		// Direction is ignored; passing this node itself matches every connection of the given
		// kind, because each one has this node as an endpoint.
		return copyConnections().stream().filter(s -> s.getModelType().isRegularConnection() == regular).anyMatch(c -> c.getSource() == position || c.getTarget() == position);
	}
	
	public boolean hasOutgoingTo(boolean regular, Node position) {
		return copyConnections().stream().filter(s -> s.getModelType().isRegularConnection() == regular).anyMatch(c -> c.getSource() == this && c.getTarget() == position);
	}
	
	public ObjectProperty<IndicatorAlignment> indicatorAlignmentProperty() { return indicatorAlignment; }
	public ObjectProperty<IndicatorSortOrder> indicatorSortOrderProperty() { return indicatorSortOrder; }

	/**
	 * Returns the flag boxed as a Boolean.
	 */
	public Boolean getVisible() {
		return visible.get();
	}

	public boolean isSelected() {
		return selected.get();
	}

	public IntegerProperty marginProperty() {
		return margin;
	}

	public BooleanProperty selectedProperty() {
		return selected;
	}

	public ObjectProperty<MeasurementModelType> measurementModelTypeProperty() {
		return measurementModelType;
	}
	
	public ObjectProperty<ReliabilityInfo> settingsProperty() {
		return settings;
	}
	
	public ObjectProperty<IndicatorDetails> indicatorDetailsProperty() {
		return indicatorDetails;
	}

	public ObjectProperty<String> indicatorNameProperty() {
		return indicatorName;
	}

	public void removeConnection(Connection connection) {
		connections.remove(connection);
	}

	public void setBounds(Bounds2 bounds) {
		this.bounds.set(bounds);
	}

	public void setBounds(double x, double y, double width, double height) {
		setBounds(new Bounds2(x, y, width, height));
	}

	public void setName(String name) {
		this.name.set(name);
	}

	public void setCaption(String caption) {
		this.caption.set(caption);
	}
	
	public void setScaleType(ScaleType type) {
		this.scaleType.set(type);
	}
	
	public ScaleType getScaleType() {
		return scaleType.get();
	}
	
	public ObjectProperty<ScaleType> scaleTypeProperty(){
		return this.scaleType;
	}
	

	public void setDescription(String description) {
		this.description.set(description);
	}

	public void setExternalLabelPosition(com.solrirel.api.model.Point externalLabelPosition) {
		this.externalLabelPosition = externalLabelPosition;
	}

	/**
	 * The Boolean argument is unboxed, so passing null throws NullPointerException.
	 */
	public void setVisible(Boolean visible) {
		this.visible.set(visible);
	}

	public void setIndicatorAlignment(IndicatorAlignment indicatorAlignment) {
		// Enforced only when assertions are enabled.
		assert(indicatorAlignment != null);
		this.indicatorAlignment.set(indicatorAlignment);
	}

	public void setIndicatorSortOrder(IndicatorSortOrder indicatorSortOrder) {
		this.indicatorSortOrder.set(indicatorSortOrder);
	}

	/**
	 * The Integer argument is unboxed, so passing null throws NullPointerException; the property
	 * starts at 0.
	 */
	public void setMargin(Integer margin) {
		this.margin.set(margin);
	}

	public void setSelected(boolean selected) {
		this.selected.set(selected);
	}

	public void setMeasurementModelType(MeasurementModelType measurementModelType) {
		this.measurementModelType.set(measurementModelType);
	}

	public void updateSettings(Consumer<ReliabilityInfo> consumer) {
		ReliabilityInfo old = settings.get();
		// The consumer receives the current instance and mutates it in place; if settings was set
		// to null, the consumer receives null.
		consumer.accept(old);
		
		// Set to null and back so that listeners are notified of the change
		settings.set(null);
		// Listeners see two changes, the first of them to null, so they must handle a null value.
		settings.set(old);
	}
	
	public void setSettings(ReliabilityInfo settings) {
		this.settings.set(settings);
	}

	public void setIndicatorName(String indicatorName) {
		// The name is stored first; the details are then looked up under that name in the owning
		// graphic model and left untouched when the name is null or the model or its details are
		// absent.
		this.indicatorName.set(indicatorName);
		if(indicatorName != null)
			if(this.getGraphicModel() != null && this.getGraphicModel().getIndicatorDetails() != null){
				// Replaces the details with whatever the lookup returns for this name, which may
				// be null.
				this.setIndicatorDetails(this.getGraphicModel().getIndicatorDetails().get(indicatorName));
			}
	}
	
	public void setIndicatorDetails(IndicatorDetails indicatorDetails) {
		this.indicatorDetails.set(indicatorDetails);
	}
	
	public void setShape(ModelType.NodeShape shape) {
		this.shape.set(shape);
	}
	
	
	public void setLowerRange(ConnectionState lowerRange) {
		this.lowerRange.set(lowerRange);
	}
	
	public void setUpperRange(ConnectionState upperRange) {
		this.upperRange.set(upperRange);
	}
	
	public void setFocused(boolean focused) {
		this.focused.set(focused);
	}
	
	
	public void setLowerExtent(ConnectionState lowerExtent) {
		this.lowerExtent.set(lowerExtent);
	}
	
	public void setUpperExtent(ConnectionState upperExtent) {
		this.upperExtent.set(upperExtent);
	}

	public void setLocked(boolean locked) {
		this.locked.set(locked);
	}
	
	public void setHighlighted(boolean highlighted) {
		this.highlighted.set(highlighted);
	}
	
	public ObjectProperty<ModelType.NodeShape> shapeProperty() {
		return shape;
	}

	public Stream<Connection> streamOutgoingConnections(boolean regular) {
		// Each stream is built on a snapshot, so connections added or removed afterwards do not
		// show up in a stream already obtained.
		return copyConnections().stream().filter(s -> s.getModelType().isRegularConnection() == regular).filter(c -> c.getSource() == this);
	}

	public Stream<Connection> streamOutgoingOfTypes(boolean regular, ModelType... type) {
		// The type test is applied to the target node.
		return copyConnections().stream().filter(s -> s.getModelType().isRegularConnection() == regular).filter(c -> c.getSource() == this).filter(c -> c.getTarget().isOfTypes(type));
	}

	public Stream<Connection> streamOutgoingWithCharacteristic(boolean regular, NodeCharacteristic characteristic) {
		return copyConnections().stream().filter(s -> s.getModelType().isRegularConnection() == regular).filter(c -> c.getSource() == this).filter(c -> c.getTarget().getModelType().hasCharacteristic(characteristic));
	}

	public Stream<Connection> streamIncomingConnections(boolean regular) {
		return copyConnections().stream().filter(s -> s.getModelType().isRegularConnection() == regular).filter(c -> c.getTarget() == this);
	}
	
	public Stream<Connection> streamIncomingOfTypes(boolean regular, ModelType... type) {
		// The type test is applied to the source node.
		return copyConnections().stream().filter(s -> s.getModelType().isRegularConnection() == regular).filter(c -> c.getTarget() == this).filter(c -> c.getSource().isOfTypes(type));
	}

	public Stream<Connection> streamIncomingWithCharacteristic(boolean regular, NodeCharacteristic characteristic) {
		return copyConnections().stream().filter(s -> s.getModelType().isRegularConnection() == regular).filter(c -> c.getTarget() == this).filter(c -> c.getSource().getModelType().hasCharacteristic(characteristic));
	}

	@Override
	public String toString() {
		return "ModelNode [caption=" + caption.get() + "]";
	}

	public BooleanProperty focusedProperty() {
		return focused;
	}

	public ObjectProperty<ConnectionState> lowerRangeProperty() {
		return lowerRange;
	}
	
	public ObjectProperty<ConnectionState> upperRangeProperty() {
		return upperRange;
	}
	
	public ObjectProperty<ConnectionState> lowerExtentProperty() {
		return lowerExtent;
	}
	
	public ObjectProperty<ConnectionState> upperExtentProperty() {
		return upperExtent;
	}
	
	public BooleanProperty lockedProperty() {
		return locked;
	}
	
	public BooleanProperty highlightedProperty() {
		return highlighted;
	}
}
