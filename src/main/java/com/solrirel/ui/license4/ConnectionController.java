package com.solrirel.ui.license4;

import com.solrirel.api.enums.Decoration;
import com.solrirel.api.enums.LineStyle;
import com.solrirel.api.model.Point;
import com.solrirel.model.graphic.Connection;
import com.solrirel.model.graphic.GraphicModel;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Skin;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;

/**
 * The view of one connection: a straight line from the border of its source through its bend
 * points to the border of its target, with the decorations of both ends as arrowheads, a wider
 * invisible line to hit it, its dongle and its label's text (if any) at the middle and, while
 * selected, a handle on every bend point. It follows the views of its ends and the model's bend points.
 */
public class ConnectionController extends Control implements UiElement, Resizable {

	private final EditorContext editor;
	private final Connection connection;
	private final Path path = new Path();
	private final Group parts = new Group();
	private final CircleNode dongle;
	private final List<CircleNode> bendPoints = new ArrayList<>();
	private final StringProperty strokeStyle = new SimpleStringProperty("");
	private final BooleanProperty highlighted = new SimpleBooleanProperty();
	private final ObjectProperty<Point2D> start = new SimpleObjectProperty<>(Point2D.ZERO);
	private final ObjectProperty<Point2D> end = new SimpleObjectProperty<>(Point2D.ZERO);
	private final ObjectProperty<Point2D> afterStart = new SimpleObjectProperty<>(Point2D.ZERO);
	private final ObjectProperty<Point2D> beforeEnd = new SimpleObjectProperty<>(Point2D.ZERO);
	private final List<Object> children = new ArrayList<>();
	private final MirroredPath hitPath;
	/** The connection label's text (a result the report view shows), at the middle of the line. */
	private final Label label = new Label();
	private LicenseContext source;
	private LicenseContext target;

	public ConnectionController(EditorContext editor, Connection connection) {
		this.editor = editor;
		this.connection = connection;
		setManaged(false);
		setFocusTraversable(false);
		// only the line and its parts take the mouse, not the control's box (which covered other elements)
		setPickOnBounds(false);
		parts.setManaged(false);
		path.setPickOnBounds(false);
		hitPath = new MirroredPath(this);
		dongle = new CircleNode(this, connection.getLabelNode());
		// The dongle shows where other connections attach, and on the selected connection.
		dongle.visibleProperty().bind(Bindings.createBooleanBinding(
				() -> highlighted.get() || !connection.getLabelNode().connectionsSet().isEmpty(), highlighted,
				connection.getLabelNode().connectionsSet()));
		observe(connection.borderColorProperty(), this::updateStyle);
		observe(connection.borderWidthProperty(), this::updateStyle);
		observe(connection.lineStyleProperty(), this::updateStyle);
		observe(highlighted, this::updateStyle);
		label.textProperty().bind(connection.getLabel().textProperty());
		label.visibleProperty().bind(label.textProperty().isNotEmpty());
		label.getStyleClass().add("connection-label");
		observe(label.textProperty(), this::update);
		observe(label.widthProperty(), this::update);
		ChangeBinder.bind(path, connection);
	}

	/**
	 * Joins the views of both ends; called once they exist (a dongle end needs the view of its
	 * connection).
	 */
	void attach() {
		source = editor.getGeometry(connection.getSource());
		target = editor.getGeometry(connection.getTarget());
		for (LicenseContext end : List.of(source, target)) {
			observe(end.positionProperty(), this::update);
			observe(end.widthProperty(), this::update);
			observe(end.heightProperty(), this::update);
		}
		observe(connection.getPoints(), this::rebuild);
		observe(connection.sourceDecorationProperty(), this::rebuild);
		observe(connection.targetDecorationProperty(), this::rebuild);
		observe(highlighted, () -> bendPoints.forEach(b -> b.setVisible(highlighted.get())));
	}

	@Override
	protected Skin<?> createDefaultSkin() {
		return new NodeSkin(this, parts);
	}

	private void rebuild() {
		if (source == null) {
			return;
		}
		bendPoints.clear();
		List<PathElement> elements = new ArrayList<>();
		elements.add(new MoveTo());
		for (int i = 0; i < connection.getPoints().size(); i++) {
			Point point = connection.getPoint(i);
			CircleNode handle = new CircleNode(this, i, new Point2D(point.getX(), point.getY()));
			handle.setVisible(highlighted.get());
			handle.centerProperty().addListener((o, a, b) -> update());
			bendPoints.add(handle);
			elements.add(new LineTo());
		}
		elements.add(new LineTo());
		path.getElements().setAll(elements);
		// the old arrowheads and handles let go of the line's style
		parts.getChildren().stream().filter(n -> n != dongle).forEach(n -> n.styleProperty().unbind());
		parts.getChildren().setAll(path, hitPath);
		for (boolean atSource : new boolean[] { true, false }) {
			Decoration decoration = atSource ? connection.getSourceDecoration() : connection.getTargetDecoration();
			if (decoration != null && decoration != Decoration.NONE) {
				Arrow arrow = atSource ? new Arrow(this, decoration, start, afterStart) : new Arrow(this, decoration, end, beforeEnd);
				arrow.getArrowHeadSize().set(12);
				parts.getChildren().add(arrow);
			}
		}
		parts.getChildren().addAll(dongle, label);
		parts.getChildren().addAll(bendPoints);
		update();
	}

	/** Puts the line, the arrowheads and the dongle where the ends and bend points are now. */
	private void update() {
		if (source == null || path.getElements().isEmpty()) {
			return;
		}
		List<Point2D> inner = new ArrayList<>();
		bendPoints.forEach(b -> inner.add(b.getPosition()));
		Point2D first = inner.isEmpty() ? target.getCenter() : inner.get(0);
		Point2D last = inner.isEmpty() ? source.getCenter() : inner.get(inner.size() - 1);
		start.set(source.getBorderPoint(first));
		end.set(target.getBorderPoint(last));
		afterStart.set(inner.isEmpty() ? end.get() : first);
		beforeEnd.set(inner.isEmpty() ? start.get() : last);
		List<Point2D> all = new ArrayList<>();
		all.add(start.get());
		all.addAll(inner);
		all.add(end.get());
		ObservableList<PathElement> elements = path.getElements();
		for (int i = 0; i < all.size(); i++) {
			if (elements.get(i) instanceof MoveTo) {
				((MoveTo) elements.get(i)).setX(all.get(i).getX());
				((MoveTo) elements.get(i)).setY(all.get(i).getY());
			} else {
				((LineTo) elements.get(i)).setX(all.get(i).getX());
				((LineTo) elements.get(i)).setY(all.get(i).getY());
			}
		}
		dongle.setPosition(middle(all));
		label.autosize();
		label.relocate(middle(all).getX() - label.getWidth() / 2 + connection.getLabel().getOffsetX(),
				middle(all).getY() - label.getHeight() / 2 + connection.getLabel().getOffsetY());
	}

	/** The point halfway along the line. */
	private static Point2D middle(List<Point2D> points) {
		double length = 0;
		for (int i = 1; i < points.size(); i++) {
			length += points.get(i).distance(points.get(i - 1));
		}
		double rest = length / 2;
		for (int i = 1; i < points.size(); i++) {
			double segment = points.get(i).distance(points.get(i - 1));
			if (segment >= rest && segment > 0) {
				return points.get(i - 1).add(points.get(i).subtract(points.get(i - 1)).multiply(rest / segment));
			}
			rest -= segment;
		}
		return points.get(0);
	}

	private void updateStyle() {
		String color = highlighted.get() ? "-color-accent-emphasis"
				: ColorParser.parse(connection.getBorderColor()).isPresent() ? connection.getBorderColor() : "#000000";
		int width = Math.max(1, connection.getBorderWidth()) + (highlighted.get() ? 1 : 0);
		ColorParser.Style style = ColorParser.style().stroke(color).fill(color).withStrokeWidth(width);
		if (connection.getLineStyle() == LineStyle.DASHED || connection.getLineStyle() == LineStyle.DOT) {
			style.withDashes(connection.getLineStyle() == LineStyle.DASHED ? new Integer[] { 8, 6 } : new Integer[] { 2, 4 });
		}
		strokeStyle.set(style.toString());
		path.setStyle(strokeStyle.get() + " -fx-fill: transparent;");
	}

	/** The connection as seen by the parts: this control holds the line's style. */
	public ConnectionController getView() {
		return this;
	}

	public StringProperty strokeStyleProperty() {
		return strokeStyle;
	}

	/** The elements of the line: a move to the start, a line to every bend point and the end. */
	public ObservableList<PathElement> getElements() {
		return path.getElements();
	}

	public Connection getConnection() {
		return connection;
	}

	public Path getPath() {
		return path;
	}

	/** The wide invisible line that takes the mouse for the connection. */
	public MirroredPath getHitPath() {
		return hitPath;
	}

	public CircleNode getDongle() {
		return dongle;
	}

	public List<CircleNode> getBendPoints() {
		return bendPoints;
	}

	/** Whether the handle is no bend point of this connection (its dongle). */
	public boolean isConnectionNode(CircleNode controller) {
		return !bendPoints.contains(controller);
	}

	/**
	 * The index a bend point at the given point gets: the number of bend points before the
	 * segment of the line nearest to it.
	 */
	public int insertionIndex(Point2D point) {
		int best = 0;
		double distance = Double.MAX_VALUE;
		for (int i = 1; i < path.getElements().size(); i++) {
			Point2D a = pointOf(path.getElements().get(i - 1)), b = pointOf(path.getElements().get(i));
			double d = distanceToSegment(point, a, b);
			if (d < distance) {
				distance = d;
				best = i - 1;
			}
		}
		return best;
	}

	private static Point2D pointOf(PathElement element) {
		return element instanceof MoveTo ? new Point2D(((MoveTo) element).getX(), ((MoveTo) element).getY())
				: new Point2D(((LineTo) element).getX(), ((LineTo) element).getY());
	}

	private static double distanceToSegment(Point2D p, Point2D a, Point2D b) {
		Point2D ab = b.subtract(a);
		double t = ab.dotProduct(ab) == 0 ? 0 : Math.max(0, Math.min(1, p.subtract(a).dotProduct(ab) / ab.dotProduct(ab)));
		return p.distance(a.add(ab.multiply(t)));
	}

	@Override
	public GraphicModel getModel() {
		return connection;
	}

	@Override
	public int getDepth() {
		return 5;
	}

	@Override
	public void setHighlighted(boolean highlighted) {
		this.highlighted.set(highlighted);
	}

	@Override
	public void addChild(Object child) {
		children.add(child);
	}
}
