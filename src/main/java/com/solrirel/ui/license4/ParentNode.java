package com.solrirel.ui.license4;

import com.solrirel.api.enums.ModelType;
import com.solrirel.model.graphic.Bounds2;
import com.solrirel.model.graphic.GraphicModel;
import com.solrirel.model.graphic.Node;
import com.solrirel.ui.dialogs.ServerLicenseState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.Skin;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;

/**
 * The view of one model node: its shape in the node's colours with the caption inside, placed at
 * the node's bounds. Selected, it is highlighted and shows a resize handle at each corner.
 */
public class ParentNode extends Control implements Highlightable<Node>, Resizable {

	private final Node model;
	private final BooleanProperty highlighted = new SimpleBooleanProperty();
	private final BooleanProperty active = new SimpleBooleanProperty(true);
	private final ObjectProperty<Point2D> position = new SimpleObjectProperty<>(Point2D.ZERO);
	private final Group body = new Group();
	private final Label caption = new Label();
	private final List<ResizeHandle> handles = new ArrayList<>();
	private final List<Object> children = new ArrayList<>();

	public ParentNode(Node model) {
		this.model = model;
		setManaged(false);
		setFocusTraversable(false);
		caption.textProperty().bind(model.captionProperty());
		caption.setWrapText(true);
		caption.setTextAlignment(TextAlignment.CENTER);
		caption.setAlignment(Pos.CENTER);
		caption.setMouseTransparent(true);
		for (ResizeHandle.Corner corner : ResizeHandle.Corner.values()) {
			ResizeHandle handle = new ResizeHandle(this, corner);
			handle.visibleProperty().bind(highlighted);
			handles.add(handle);
		}
		observe(layoutXProperty(), this::updatePosition);
		observe(layoutYProperty(), this::updatePosition);
		observe(model.boundsProperty(), this::updateFromModel);
		observe(model.shapeProperty(), this::updateShape);
		observe(widthProperty(), this::updateShape);
		observe(heightProperty(), this::updateShape);
		observe(model.backgroundColorProperty(), this::updateShape);
		observe(model.borderColorProperty(), this::updateShape);
		observe(model.borderWidthProperty(), this::updateShape);
		observe(model.fontSizeProperty(), this::updateCaptionStyle);
		observe(model.fontBoldProperty(), this::updateCaptionStyle);
		observe(model.fontItalicProperty(), this::updateCaptionStyle);
		observe(model.fontUnderlinedProperty(), this::updateCaptionStyle);
		observe(model.innerTextColorProperty(), this::updateCaptionStyle);
		if (model.getModelType() == ModelType.POSTIT) {
			observe(model.descriptionProperty(), this::updateComment);
		}
		ChangeBinder.observe(this, this);
	}

	@Override
	protected Skin<?> createDefaultSkin() {
		NodeSkin skin = new NodeSkin(this, body, caption, new SelectableNode(this));
		skin.getChildren().addAll(handles);
		return skin;
	}

	/** Places the view at the model's bounds (again, after a drag that was not applied). */
	public void updateFromModel() {
		Bounds2 bounds = model.getBounds();
		if (bounds != null) {
			relocate(bounds.getX(), bounds.getY());
			setSize(bounds.getWidth(), bounds.getHeight());
		}
	}

	private void updatePosition() {
		position.set(new Point2D(getLayoutX(), getLayoutY()));
	}

	private void updateShape() {
		double w = Math.max(1, getWidth()), h = Math.max(1, getHeight());
		ModelType.NodeShape kind = model.getShape() == null ? ModelType.NodeShape.RECTANGLE : model.getShape();
		Shape shape;
		switch (kind) {
		case CIRCLE:
			shape = new Ellipse(w / 2, h / 2, w / 2, h / 2);
			break;
		case HEXAGON:
			shape = new Polygon(w / 4, 0, 3 * w / 4, 0, w, h / 2, 3 * w / 4, h, w / 4, h, 0, h / 2);
			break;
		case OCTAGON:
			shape = new Polygon(w * .3, 0, w * .7, 0, w, h * .3, w, h * .7, w * .7, h, w * .3, h, 0, h * .7, 0, h * .3);
			break;
		default:
			shape = new Rectangle(w, h);
		}
		String fill = ColorParser.parse(model.getBackgroundColor()).isPresent() ? model.getBackgroundColor() : "#FFFFFF";
		String stroke = ColorParser.parse(model.getBorderColor()).isPresent() ? model.getBorderColor() : "#000000";
		ColorParser.style().fill(fill).stroke(stroke).withStrokeWidth(Math.max(1, model.getBorderWidth())).applyTo(shape);
		body.getChildren().setAll(shape);
		caption.setMaxWidth(w);
	}

	/**
	 * A comment shows its text, with the images its {@code [image:path]} references name, in place of its caption while it
	 * has one.
	 */
	private void updateComment() {
		String text = model.getDescription();
		caption.textProperty().unbind();
		if (text == null || text.isBlank()) {
			caption.textProperty().bind(model.captionProperty());
			caption.setGraphic(null);
			return;
		}
		TextFlow comment = new TextFlow();
		comment.prefWidthProperty().bind(widthProperty().subtract(10));
		Matcher image = ServerLicenseState.IMAGE.matcher(text);
		int at = 0;
		while (image.find()) {
			Image picture = new Image(new File(image.group(1).trim()).toURI().toString(), Math.max(1, model.getWidth() - 10), 0, true, true);
			comment.getChildren().addAll(new Text(text.substring(at, image.start())), new ImageView(picture));
			at = image.end();
		}
		comment.getChildren().add(new Text(text.substring(at)));
		caption.setText(null);
		caption.setGraphic(comment);
	}

	private void updateCaptionStyle() {
		caption.setStyle(ColorParser.builder().fontSize(model.getFontSize()).bold(model.getFontBold()).italic(model.getFontItalic())
				.textColor(model.getInnerTextColor()).underlined(model.getFontUnderlined()).toString());
	}

	@Override
	public Node getModel() {
		return model;
	}

	@Override
	public GraphicModel getGraphicModel() {
		return model;
	}

	@Override
	public int getDepth() {
		return 10;
	}

	public List<ResizeHandle> getResizeHandles() {
		return handles;
	}

	public ObjectProperty<Point2D> positionProperty() {
		return position;
	}

	public BooleanProperty activeProperty() {
		return active;
	}

	public BooleanProperty highlightedProperty() {
		return highlighted;
	}

	public boolean isHighlighted() {
		return highlighted.get();
	}

	@Override
	public void setHighlighted(boolean highlighted) {
		this.highlighted.set(highlighted);
	}

	@Override
	public void setSize(double width, double height) {
		setMinSize(width, height);
		setPrefSize(width, height);
		setMaxSize(width, height);
		resize(width, height);
	}

	@Override
	public boolean isEditable() {
		return true;
	}

	@Override
	public void addChild(Object child) {
		children.add(child);
	}
}
