/*
 * Models one drawn edge from a source Node to a target Node: JavaFX observable properties for
 * decorations, routing, line style, visibility, highlight, index and per-end state, an observable
 * list of bend points, and a label plus a label node built in the constructor. disconnect()
 * registers the connection with both end nodes, and connect() unregisters it. The linked flag and
 * the assertions in both methods mean the two calls must alternate. Dongle nodes let connections
 * chain through one another. findDongleConnection, getDongleConnection and describe follow those
 * links. reverse swaps the ends and rebuilds the bend points.
 */
package com.solrirel.model.graphic;

import com.solrirel.api.enums.Decoration;
import com.solrirel.api.enums.GenericIndicatorApproach;
import com.solrirel.api.enums.LineStyle;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.enums.RoutingStyle;
import com.solrirel.api.model.Point;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class Connection extends GraphicStyle {

	private final ObjectProperty<Decoration> sourceDecoration = new SimpleObjectProperty<>(Decoration.NONE);
	private final ObjectProperty<Decoration> targetDecoration = new SimpleObjectProperty<>(
			Decoration.FILLED_ARROW);
	private final ObjectProperty<RoutingStyle> routingStyle = new SimpleObjectProperty<>(RoutingStyle.STRAIGHT);
	private final ObjectProperty<LineStyle> lineStyle = new SimpleObjectProperty<>(LineStyle.SOLID);

	/**
	 * Ordered bend points between source and target, edited by position through addPoint, setPoint
	 * and removePoint. Indices follow List rules, so an out-of-range index throws
	 * IndexOutOfBoundsException.
	 */
	private final ObservableList<Point> points = FXCollections.observableArrayList();

	private UUID id;

	private Point externalLabelPosition;

	private Node source;
	private Node target;

	private ConnectionLabel label;

	/**
	 * Set to true by disconnect() after both nodes have added this connection, and set back to
	 * false by connect() after both have removed it. The assertions there check it.
	 */
	private boolean linked;

	private final BooleanProperty visible = new SimpleBooleanProperty(true);

	/**
	 * -1 is both the initial value and the value reset() restores, so it marks a connection that
	 * has no assigned index.
	 */
	private final IntegerProperty index = new SimpleIntegerProperty(-1);

	private BooleanProperty highlighted = new SimpleBooleanProperty(false);

	/**
	 * Both end states start from ConnectionState.of(null) rather than null. The flag queries below
	 * dereference sourceState directly and rely on it never being set to null.
	 */
	private ObjectProperty<ConnectionState> sourceState = new SimpleObjectProperty<>(ConnectionState.of(null));

	private BooleanProperty sourceLocked = new SimpleBooleanProperty();

	private ObjectProperty<ConnectionState> targetState = new SimpleObjectProperty<>(ConnectionState.of(null));

	private ObjectProperty<GenericIndicatorApproach> genericIndicatorApproach = new SimpleObjectProperty<>();

	private Node labelNode;

	public Connection(UUID id, ModelType modelType, Node source, Node target) {
		super(modelType);
		this.id = id;
		// source and target are assigned before the label and dongle node are created, so both
		// constructions already see the ends when they receive this.
		this.source = source;
		this.target = target;
		this.label = new ConnectionLabel(this);
		this.labelNode = Node.createDongle(this);
	}

	public UUID getId() {
		return id;
	}

	public void addPoint(int index, Point anchor) {
		points.add(index, anchor);
	}

	/**
	 * Runs the consumer only when a label exists. Otherwise the call silently does nothing.
	 */
	public void updateLabel(Consumer<ConnectionLabel> consumer) {
		if (label != null) {
			consumer.accept(label);
		}
	}

	@Override
	public void reset() {
		// Resets the inherited style first, then the label, then returns the index to its
		// unassigned -1.
		super.reset();
		label.reset();
		index.set(-1);
	}

	public ObjectProperty<ConnectionState> sourceStateProperty() {
		return sourceState;
	}

	public BooleanProperty sourceLockedProperty() {
		return sourceLocked;
	}

	public ObjectProperty<ConnectionState> targetStateProperty() {
		return targetState;
	}

	public ObjectProperty<GenericIndicatorApproach> genericIndicatorApproachProperty() {
		return genericIndicatorApproach;
	}

	public void connect() {
		// With assertions enabled, calling this while not linked fails. Without them, removal
		// still runs on both nodes and linked is forced to false.
		assert source != null;
		assert target != null;
		assert linked;
		source.removeConnection(this);
		target.removeConnection(this);
		linked = false;
	}

	public Point getPoint(int i) {
		return points.get(i);
	}

	public ObservableList<Point> getPoints() {
		return points;
	}

	public ConnectionLabel getLabel() {
		return label;
	}

	public ConnectionState getSourceState() {
		return sourceState.get();
	}

	public boolean isSourceLocked() {
		return sourceLocked.get();
	}

	public ConnectionState getTargetState() {
		return targetState.get();
	}

	public GenericIndicatorApproach getGenericIndicatorApproach() {
		return genericIndicatorApproach.get();
	}

	public Connection getDongleConnection() {
		// Looks only at the target end and returns null when the target is not a dongle.
		// findDongleConnection checks either end.
		if (target.getModelType() == ModelType.DONGLE) {
			return target.getDongleConnection();
		}
		return null;
	}

	public boolean hasNoSourceFlag() {
		return !sourceState.get().hasSourceFlag();
	}

	public boolean hasNeitherState() {
		// Both flags are read from sourceState only. targetState is not consulted here.
		var temp = sourceState.get();
		return !temp.hasSourceFlag() && !temp.hasTargetFlag();
	}

	public boolean hasSourceStateFlag() {
		// Reports the target flag of sourceState, not anything from targetState.
		return sourceState.get().hasTargetFlag();
	}

	public Node getLabelNode() {
		return labelNode;
	}

	public Point getExternalLabelPosition() {
		return externalLabelPosition;
	}

	public LineStyle getLineStyle() {
		return lineStyle.get();
	}

	public RoutingStyle getRoutingStyle() {
		return routingStyle.get();
	}

	public Node getSource() {
		return source;
	}

	public Decoration getSourceDecoration() {
		return sourceDecoration.get();
	}

	public Node getTarget() {
		return target;
	}

	public Decoration getTargetDecoration() {
		return targetDecoration.get();
	}

	public BooleanProperty visibleProperty() {
		return visible;
	}

	public Integer getIndex() {
		// The int is boxed on return. -1 means no index has been assigned.
		return index.get();

	}

	// Swaps source and target and shifts the bend points by the offset between the two node centers
	public void reverse() {
		// Node centres are bounds origin plus half the size. For example, source x=0, width=100
		// gives 50, and target x=200, width=100 gives 250. A bend point at x=240 then moves to
		// 50+240-250 = 40.
		double sourceX = source.getBounds().getX() + (source.getBounds().getWidth() / 2);
		double sourceY = source.getBounds().getY() + (source.getBounds().getHeight() / 2);
		double targetX = target.getBounds().getX() + (target.getBounds().getWidth() / 2);
		double targetY = target.getBounds().getY() + (target.getBounds().getHeight() / 2);
		List<Point> newPath = points.stream().map(p -> {
			return new Point(sourceX + p.getX() - targetX, sourceY + p.getY() - targetY);
		}).collect(Collectors.toList());
		// After translation the order is reversed, so the first bend point is the one nearest the
		// new source.
		Collections.reverse(newPath);
		Node tmp = target;
		target = source;
		source = tmp;
		// The list is updated in place with clear then addAll, so listeners on points see a
		// removal followed by an addition, not a new list.
		points.clear();
		points.addAll(newPath);
	}

	public boolean isHighlighted() {
		return highlighted.get();
	}

	public boolean isVisible() {
		return visible.get();
	}

	public ObjectProperty<LineStyle> lineStyleProperty() {
		return lineStyle;
	}

	public BooleanProperty highlightedProperty() {
		return highlighted;
	}

	public void disconnect() {
		// The assertion only guards against a second registration. Each node's addConnection
		// receives this, and linked becomes true afterwards.
		assert !linked;
		source.addConnection(this);
		target.addConnection(this);
		linked = true;
	}

	public void removePoint(int i) {
		points.remove(i);
	}

	public void setPoint(int i, Point point) {
		points.set(i, point);
	}

	public ObjectProperty<RoutingStyle> routingStyleProperty() {
		return routingStyle;
	}

	public void setSourceState(ConnectionState sourceState) {
		this.sourceState.set(sourceState);
	}

	public void setSourceLocked(boolean sourceLocked) {
		this.sourceLocked.set(sourceLocked);
	}

	public void setTargetState(ConnectionState targetState) {
		this.targetState.set(targetState);
	}

	public void setGenericIndicatorApproach(GenericIndicatorApproach genericIndicatorApproach) {
		this.genericIndicatorApproach.set(genericIndicatorApproach);
	}

	public void setLabelText(String text) {
		label.setText(text);
	}

	public void setExternalLabelPosition(Point position) {
		externalLabelPosition = position;
	}

	public void setLineStyle(LineStyle style) {
		lineStyle.set(style);
	}

	public void setHighlighted(boolean value) {
		highlighted.set(value);
	}

	public void setRoutingStyle(RoutingStyle value) {
		routingStyle.set(value);
	}

	public void setSource(Node value) {
		source = value;
	}

	public void setSourceDecoration(Decoration value) {
		sourceDecoration.set(value);
	}

	public void setTarget(Node value) {
		target = value;
	}

	public void setTargetDecoration(Decoration value) {
		targetDecoration.set(value);
	}

	public void setVisible(boolean value) {
		visible.set(value);
	}

	public void setIndex(int value) {
		index.set(value);
	}

	public ObjectProperty<Decoration> sourceDecorationProperty() {
		return sourceDecoration;
	}

	public ObjectProperty<Decoration> targetDecorationProperty() {
		return targetDecoration;
	}

	public IntegerProperty indexProperty() {
		return index;
	}

	public boolean isDongleLinked() {
		// True when either end is a dongle node.
		return source.getModelType() == ModelType.DONGLE || target.getModelType() == ModelType.DONGLE;
	}

	public Connection findDongleConnection() {
		if (!isDongleLinked()) {
			return null;
		}
		// When both ends are dongles, the source is chosen.
		Node dongle = source.getModelType() == ModelType.DONGLE ? source : target;
		assert dongle.getDongleConnection() != null;
		return dongle.getDongleConnection();
	}

	public final String describe() {
		if (isDongleLinked()) {
			// Follow the chain of dongle connections to the final target
			Connection d = target.getDongleConnection();
			while (d.isDongleLinked()) {
				d = d.getTarget().getDongleConnection();
			}
			// Produces text such as "A x B -> C": this connection's source name, the source of the
			// target's dongle connection, and the last target reached in the chain.
			return String.format("%s x %s -> %s", source.getName(), target.getDongleConnection().getSource().getName(),
					d.getTarget().getName());
		}
		// CBSEM error terms show their caption instead of their name. Correlation model types use
		// "<->", so the result reads like "X <-> Y", while others read like "X -> Y".
		return String.format("%s %s %s",
				source.getModelType() == ModelType.CBSEM_ERROR_TERM ? source.getCaption() : source.getName(),
				getModelType().isCorrelationConnection() ? "<->" : "->",
				target.getModelType() == ModelType.CBSEM_ERROR_TERM ? target.getCaption() : target.getName());
	}
}
