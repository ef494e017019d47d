package com.solrirel.ui.license4;

import com.solrirel.api.enums.CommonEditorTool;
import com.solrirel.api.enums.EditorType;
import com.solrirel.api.enums.IndicatorAlignment;
import com.solrirel.api.enums.IndicatorComparator;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.model.Point;
import com.solrirel.api.settings.IndicatorDetails;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.model.actions.CompositeCondition;
import com.solrirel.model.actions.Condition;
import com.solrirel.model.actions.ConditionFactory;
import com.solrirel.model.actions.ConditionUtils;
import com.solrirel.model.actions.ConnectionChange;
import com.solrirel.model.actions.ConnectionChange2;
import com.solrirel.model.actions.ConnectionRemoval;
import com.solrirel.model.actions.NodeCreateChange;
import com.solrirel.model.actions.NodeInsertCommand;
import com.solrirel.model.actions.UndoManager;
import com.solrirel.model.activation.ConnectionFactory;
import com.solrirel.model.activation.ConnectionRule;
import com.solrirel.model.graphic.Bounds2;
import com.solrirel.model.graphic.Connection;
import com.solrirel.model.graphic.GraphicModel;
import com.solrirel.model.graphic.NodeCharacteristic;
import com.solrirel.model.graphic.Root;
import com.solrirel.model.graphic.behavior.ConnectionGraph;
import com.solrirel.ui.canvas.interaction.DragListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Skin;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Pane;

/**
 * The editor of one model: a canvas with a view for every node and connection of the root, the
 * selection, the command stack, and the tool that says what a click on the canvas does (select
 * and move, add a node of a type, connect, delete). Every change of the model goes through a
 * command, so it can be undone, and is followed by a validation whose marks show on the views.
 */
public class EditorContext extends Control implements Resizable {

	private static final double MIN_WIDTH = 1600, MIN_HEIGHT = 1200;

	private final Root root;
	private final UndoManager undoManager;
	private final SelectionModel selection = new SelectionModel();
	private final ObjectProperty<CommonEditorTool> tool = new SimpleObjectProperty<>(CommonEditorTool.SELECTION);
	private final Pane canvas = new Pane();
	private final LocalLicenseState guides = new LocalLicenseState();
	private final Map<GraphicModel, UiElement> views = new LinkedHashMap<>();
	private final Map<com.solrirel.model.graphic.Node, LabelControl> labels = new HashMap<>();
	private final Map<com.solrirel.model.graphic.Node, LicenseContext> geometries = new HashMap<>();
	private final List<Object> children = new ArrayList<>();
	private DragListener gesture;
	private Point2D pressPoint;
	private boolean validationPending;

	public EditorContext(Root root) {
		this.root = root;
		this.undoManager = new UndoManager(root);
		setFocusTraversable(true);
		canvas.setMinSize(MIN_WIDTH, MIN_HEIGHT);
		canvas.getStyleClass().add("model-canvas");
		guides.setManaged(false);
		guides.visibleProperty().bind(guides.horizontalGuideVisibleProperty().or(guides.verticalGuideVisibleProperty()));
		canvas.getChildren().add(guides);
		observe(root.backgroundColorProperty(), () -> canvas.setStyle(ColorParser.parse(root.getBackgroundColor()).isPresent()
				? "-fx-background-color: " + root.getBackgroundColor() + ";" : ""));
		selection.getSelectedObservable().addListener((ListChangeListener<UiElement>) change -> {
			while (change.next()) {
				change.getRemoved().forEach(e -> e.setHighlighted(false));
				change.getAddedSubList().forEach(e -> e.setHighlighted(true));
			}
		});
		observe(root.getElements(), this::syncViews);
		// Filters: the views are controls, whose skins consume the mouse events on them.
		canvas.addEventFilter(MouseEvent.MOUSE_PRESSED, this::pressed);
		canvas.addEventFilter(MouseEvent.MOUSE_CLICKED, this::clicked);
		canvas.addEventFilter(MouseEvent.MOUSE_DRAGGED, this::dragged);
		canvas.addEventFilter(MouseEvent.MOUSE_RELEASED, this::released);
		canvas.setOnDragOver(e -> {
			if (e.getDragboard().hasString()) {
				e.acceptTransferModes(TransferMode.COPY);
			}
		});
		canvas.setOnDragDropped(e -> e.setDropCompleted(e.getDragboard().hasString()
				&& dropIndicator(e.getDragboard().getString(), new Point2D(e.getX(), e.getY()))));
		setOnKeyPressed(e -> {
			if (e.getCode() == KeyCode.DELETE || e.getCode() == KeyCode.BACK_SPACE) {
				deleteSelection();
			} else if (new KeyCodeCombination(KeyCode.Z, KeyCombination.SHORTCUT_DOWN).match(e)) {
				undo();
			} else if (new KeyCodeCombination(KeyCode.Y, KeyCombination.SHORTCUT_DOWN).match(e)) {
				redo();
			} else if (e.getCode() == KeyCode.F2 && selection.getSelectedOfType(ParentNode.class).size() == 1) {
				startRename(selection.getSelectedOfType(ParentNode.class).get(0));
			} else if (e.getCode() == KeyCode.ESCAPE) {
				setTool(CommonEditorTool.SELECTION);
			} else {
				return;
			}
			// handled here, so no menu accelerator of the same key runs it again
			e.consume();
		});
		validate();
	}

	@Override
	protected Skin<?> createDefaultSkin() {
		return new NodeSkin(this, canvas);
	}

	// ---------------------------------------------------------------------------------------------
	// VIEWS
	// ---------------------------------------------------------------------------------------------

	/** Makes a view for every new element of the root and drops the views of removed ones. */
	private void syncViews() {
		Set<GraphicModel> present = new LinkedHashSet<>(root.getElements());
		new ArrayList<>(views.keySet()).stream().filter(m -> !present.contains(m)).forEach(this::removeView);
		List<ConnectionController> added = new ArrayList<>();
		for (GraphicModel model : present) {
			if (views.containsKey(model)) {
				continue;
			}
			if (model instanceof com.solrirel.model.graphic.Node) {
				addNodeView((com.solrirel.model.graphic.Node) model);
			} else if (model instanceof Connection) {
				ConnectionController controller = new ConnectionController(this, (Connection) model);
				views.put(model, controller);
				canvas.getChildren().add(1, controller);
				added.add(controller);
			}
		}
		added.forEach(ConnectionController::attach);
		updateCanvasSize();
		if (!validationPending) {
			validationPending = true;
			Platform.runLater(() -> {
				validationPending = false;
				validate();
			});
		}
	}

	private void addNodeView(com.solrirel.model.graphic.Node node) {
		ParentNode view = new ParentNode(node);
		views.put(node, view);
		canvas.getChildren().add(view);
		if (node.getExternalLabel() != null) {
			LabelControl label = new LabelControl(node.getExternalLabel(), view);
			labels.put(node, label);
			canvas.getChildren().add(label);
		}
		node.boundsProperty().addListener((o, a, b) -> updateCanvasSize());
	}

	private void removeView(GraphicModel model) {
		UiElement view = views.remove(model);
		selection.remove(view);
		canvas.getChildren().remove(view.asNode());
		LabelControl label = labels.remove(model);
		if (label != null) {
			selection.remove(label);
			canvas.getChildren().remove(label);
		}
		geometries.remove(model);
		if (model instanceof Connection) {
			geometries.remove(((Connection) model).getLabelNode());
		}
	}

	private void updateCanvasSize() {
		double w = root.streamNodes().mapToDouble(n -> n.getX() + n.getWidth()).max().orElse(0) + 200;
		double h = root.streamNodes().mapToDouble(n -> n.getY() + n.getHeight()).max().orElse(0) + 200;
		canvas.setMinSize(Math.max(MIN_WIDTH, w), Math.max(MIN_HEIGHT, h));
	}

	/** The geometry of a node's view as connections see it; a dongle is the circle on its connection. */
	LicenseContext getGeometry(com.solrirel.model.graphic.Node node) {
		return geometries.computeIfAbsent(node, n -> n.getModelType() == ModelType.DONGLE
				? NodeBoundsProperties.of(((ConnectionController) views.get(n.getDongleConnection())).getDongle())
				: NodeBoundsProperties.of((ParentNode) views.get(n)));
	}

	/** The view of a model element (a ParentNode or a ConnectionController), or null. */
	public UiElement getView(GraphicModel model) {
		return views.get(model);
	}

	public LabelControl getLabel(com.solrirel.model.graphic.Node node) {
		return labels.get(node);
	}

	/** The views on the canvas, each with its model. */
	public List<UiElement> getElements() {
		return new ArrayList<>(views.values());
	}

	/** Everything drawn on the canvas. */
	public List<Node> getContentNodes() {
		return canvas.getChildrenUnmodifiable();
	}

	public Pane getCanvas() {
		return canvas;
	}

	public LocalLicenseState getGuides() {
		return guides;
	}

	// ---------------------------------------------------------------------------------------------
	// COMMANDS
	// ---------------------------------------------------------------------------------------------

	public Root getRoot() {
		return root;
	}

	public UndoManager getUndoManager() {
		return undoManager;
	}

	public SelectionModel getSelection() {
		return selection;
	}

	/** Runs the command as one undo step and validates the model; a null command does nothing. */
	public boolean execute(Condition condition) {
		if (condition == null) {
			return false;
		}
		undoManager.execute(condition);
		validate();
		return true;
	}

	public void undo() {
		undoManager.undo();
		validate();
	}

	public void redo() {
		undoManager.redo();
		validate();
	}

	/** Validates the model; the views show the marks. */
	public void validate() {
		root.validateModel(true);
	}

	/**
	 * Adds an element of the tool's type at the point, attached to what lies there (a node, a
	 * connection, or the empty canvas) as the type's connection rule allows.
	 */
	public boolean addElement(CommonEditorTool tool, Point2D point) {
		ModelType type = tool.getModelType();
		if (type == null) {
			return false;
		}
		GraphicModel target = modelAt(point);
		ConnectionRule rule = ModelMapperRegistry.getInstance().getMapper(type);
		String name = nextName(tool.getTranslationKey().translation());
		if (rule == null) {
			return target == root && execute(root.getEditorType().behavior().createNodeCommand(root, name, this, tool));
		}
		return rule.checkConnection(target).isPossible() && execute(rule.buildCondition(root, target, point, name));
	}

	/**
	 * Adds a manifest variable for the data file's indicator dropped at the point onto the latent
	 * variable there; it goes beside the variable's other indicators, on the variable's indicator
	 * side.
	 */
	public boolean dropIndicator(String indicator, Point2D point) {
		GraphicModel target = modelAt(point);
		for (ModelType type : root.getEditorType().getDeletableModelTypes()) {
			ConnectionRule rule = ModelMapperRegistry.getInstance().getMapper(type);
			if (type.hasCharacteristic(NodeCharacteristic.MV) && rule != null && rule.checkConnection(target).isPossible()) {
				return execute(withScaleTypes(rule.buildCondition(root, target, besideIndicators((com.solrirel.model.graphic.Node) target), indicator)));
			}
		}
		if (root.getEditorType() == EditorType.MULTIPLE_REGRESSION) {
			// a regression's variables are data columns: the first one dropped on the canvas is the dependent variable
			boolean dependent = target == root && root.countNodes(ModelType.REGRESSION_DEPENDENT_VARIABLE) == 0;
			if (target != root && !(target instanceof com.solrirel.model.graphic.Node
					&& ((com.solrirel.model.graphic.Node) target).isOfType(ModelType.REGRESSION_DEPENDENT_VARIABLE))) {
				return false;
			}
			com.solrirel.model.graphic.Node node = ConnectionFactory.createNode(dependent ? ModelType.REGRESSION_DEPENDENT_VARIABLE
					: ModelType.REGRESSION_INDEPENDENT_VARIABLE, root, indicator, target == root ? point : besideIndicators((com.solrirel.model.graphic.Node) target));
			node.setIndicatorName(indicator);
			return execute(withScaleTypes(root.getEditorType().behavior().createNodeCommand(root, node, this)));
		}
		if (target instanceof com.solrirel.model.graphic.Node && ((com.solrirel.model.graphic.Node) target)
				.isOfType(ModelType.PROCESS_MODEL_LATENT_VARIABLE, ModelType.PROCESS_MODEL_CONTROL_VARIABLE)) {
			com.solrirel.model.graphic.Node latent = (com.solrirel.model.graphic.Node) target;
			com.solrirel.model.graphic.Node node = ConnectionFactory.createNode(ModelType.PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE, root,
					indicator, besideIndicators(latent));
			node.setIndicatorName(indicator);
			return execute(withScaleTypes(new CompositeCondition(true).add(new NodeCreateChange(root, node))
					.add(new ConnectionChange2(root, ConnectionFactory.createConnection(latent, node, root)))));
		}
		return false;
	}

	/** The change, then the scale types the model's indicators give (one undo step); null stays null. */
	private Condition withScaleTypes(Condition change) {
		return change == null ? null : new CompositeCondition(true).add(change).add(ConditionUtils.scaleTypeUpdate(root));
	}

	private static Point2D besideIndicators(com.solrirel.model.graphic.Node latent) {
		long n = latent.getNeighbors(true).stream().filter(m -> m.getModelType().hasCharacteristic(NodeCharacteristic.CALCULATION_MODEL_MV)).count();
		IndicatorAlignment side = latent.getIndicatorAlignment() == null ? IndicatorAlignment.RIGHT : latent.getIndicatorAlignment();
		switch (side) {
		case LEFT:
			return new Point2D(Math.max(0, latent.getX() - 160), latent.getY() + n * 50);
		case TOP:
			return new Point2D(latent.getX() + n * 110, Math.max(0, latent.getY() - 100));
		case BOTTOM:
			return new Point2D(latent.getX() + n * 110, latent.getY() + latent.getHeight() + 60);
		default:
			return new Point2D(latent.getX() + latent.getWidth() + 60, latent.getY() + n * 50);
		}
	}

	/** Connects the node to a node or a connection (at its dongle) as the editor's behaviour allows. */
	public boolean connect(com.solrirel.model.graphic.Node source, GraphicModel target, CommonEditorTool tool) {
		if (target instanceof com.solrirel.model.graphic.Node && ((com.solrirel.model.graphic.Node) target).getModelType() == ModelType.DONGLE) {
			target = ((com.solrirel.model.graphic.Node) target).getDongleConnection();
		}
		if (target instanceof Connection) {
			return execute(root.getEditorType().behavior().getConnectionCondition(source, (Connection) target, tool));
		}
		return target instanceof com.solrirel.model.graphic.Node
				&& execute(root.getEditorType().behavior().createConnectCommand(source, (com.solrirel.model.graphic.Node) target, tool));
	}

	/** Moves the nodes by delta in one step. */
	public boolean move(Collection<com.solrirel.model.graphic.Node> nodes, Point2D delta) {
		CompositeCondition command = new CompositeCondition(true);
		nodes.forEach(n -> command.add(boundsCondition(n, n.getBounds().withPosition(Math.max(0, n.getX() + delta.getX()),
				Math.max(0, n.getY() + delta.getY())))));
		return !command.isEmpty() && !delta.equals(Point2D.ZERO) && execute(command);
	}

	public boolean resize(com.solrirel.model.graphic.Node node, Bounds2 bounds) {
		return execute(boundsCondition(node, bounds));
	}

	private static Condition boundsCondition(com.solrirel.model.graphic.Node node, Bounds2 bounds) {
		return new ConditionFactory<>(node, bounds, com.solrirel.model.graphic.Node::getBounds, com.solrirel.model.graphic.Node::setBounds);
	}

	/** Gives the node a new caption and name. */
	public boolean rename(com.solrirel.model.graphic.Node node, String name) {
		if (name == null || name.isBlank() || name.equals(node.getCaption())) {
			return false;
		}
		return execute(new CompositeCondition(true)
				.add(new ConditionFactory<>(node, name, com.solrirel.model.graphic.Node::getCaption, com.solrirel.model.graphic.Node::setCaption))
				.add(new ConditionFactory<>(node, name, com.solrirel.model.graphic.Node::getName, com.solrirel.model.graphic.Node::setName)));
	}

	/** Opens the in-place rename below the node's view; Enter renames it. */
	public void startRename(ParentNode view) {
		Point2D anchor = view.localToScreen(view.getWidth() / 2, view.getHeight());
		new RenameDialog(view.getModel().getCaption(), anchor == null ? Point2D.ZERO : anchor).showAndGetResult()
				.ifPresent(name -> rename(view.getModel(), name));
	}

	/** Opens the settings dialog of the node's type; a type without one is renamed in place. */
	public void editSettings(ParentNode view) {
		var dialog = view.getModel().getModelType().getNewEditDialog(view.getModel(), false, false);
		if (dialog == null) {
			startRename(view);
		} else {
			dialog.showDialog().ifPresent(result -> execute(result.getCondition()));
		}
	}

	/** Inserts a bend point into the connection at the point. */
	public boolean addBendPoint(Connection connection, Point2D point) {
		int index = ((ConnectionController) views.get(connection)).insertionIndex(point);
		connection.addPoint(index, new Point(point.getX(), point.getY()));
		return execute(new CompositeCondition(false).add(new ConnectionChange(connection, index)));
	}

	/**
	 * Deletes the elements with what cannot stay without them (the editor's behaviour says
	 * which), in one step.
	 */
	public boolean delete(Collection<? extends GraphicModel> elements) {
		ConnectionGraph graph = new ConnectionGraph();
		elements.stream().filter(com.solrirel.model.graphic.Node.class::isInstance).map(com.solrirel.model.graphic.Node.class::cast).forEach(graph::addNode);
		elements.stream().filter(Connection.class::isInstance).map(Connection.class::cast).forEach(graph::addConnection);
		root.getEditorType().behavior().initGraph(root, graph);
		CompositeCondition command = new CompositeCondition(true);
		graph.orderedConnections().forEach(c -> command.add(new ConnectionRemoval(root, c)));
		graph.forEachNode(n -> command.add(new NodeInsertCommand(root, n)));
		return !command.isEmpty() && execute(command);
	}

	public boolean deleteSelection() {
		return delete(selection.getSelectedList().stream().map(UiElement::getModel).filter(m -> m != null && m != root)
				.collect(Collectors.toList()));
	}

	/** The node models of the selected views. */
	public List<com.solrirel.model.graphic.Node> getSelectedNodes() {
		return selection.getSelectedOfType(ParentNode.class).stream().map(ParentNode::getModel).collect(Collectors.toList());
	}

	private String nextName(String base) {
		Set<String> names = root.streamNodes().map(com.solrirel.model.graphic.Node::getCaption).collect(Collectors.toSet());
		int i = 1;
		while (names.contains(base + " " + i)) {
			i++;
		}
		return base + " " + i;
	}

	// ---------------------------------------------------------------------------------------------
	// TOOLS
	// ---------------------------------------------------------------------------------------------

	public ObjectProperty<CommonEditorTool> toolProperty() {
		return tool;
	}

	public CommonEditorTool getTool() {
		return tool.get();
	}

	public void setTool(CommonEditorTool tool) {
		this.tool.set(tool);
	}

	/** The tool palette of the editor type, one toggle per tool, following the current tool. */
	public ToolBar createPalette() {
		ToolBar bar = new ToolBar();
		ToggleGroup group = new ToggleGroup();
		for (CommonEditorTool t : CommonEditorTool.forEditor(root.getEditorType())) {
			ToggleButton button = new ToggleButton(null, t.getIcon().toNode());
			button.setTooltip(new Tooltip(t.getTranslationKey().translation()));
			button.setUserData(t);
			button.setToggleGroup(group);
			button.setSelected(t == getTool());
			button.setOnAction(e -> setTool(button.isSelected() ? t : CommonEditorTool.SELECTION));
			bar.getItems().add(button);
		}
		tool.addListener((o, a, b) -> group.getToggles().forEach(toggle -> toggle.setSelected(toggle.getUserData() == b)));
		return bar;
	}

	/** The hints of the current tool for the editor type, in one line. */
	public Label createHintLabel() {
		Label hints = new Label();
		hints.setPadding(new Insets(4, 8, 4, 8));
		hints.textProperty().bind(Bindings.createStringBinding(() -> getTool().getHints(root.getEditorType()).stream()
				.map(ITranslationKey::translation).collect(Collectors.joining(" ")), tool));
		return hints;
	}

	/** The indicators of the model's data file in the model's indicator order; drag one onto a latent variable. */
	public ListView<String> createIndicatorList() {
		Map<String, IndicatorDetails> details = root.getIndicatorDetails();
		ListView<String> list = new ListView<>(FXCollections.observableArrayList(details == null ? List.of()
				: details.values().stream().sorted(root.getIndicatorSortOrder() == null ? IndicatorComparator.BY_INDEX_ASC : root.getIndicatorSortOrder()).map(IndicatorDetails::getName).collect(Collectors.toList())));
		list.setOnDragDetected(e -> {
			String selected = list.getSelectionModel().getSelectedItem();
			if (selected != null) {
				ClipboardContent content = new ClipboardContent();
				content.putString(selected);
				list.startDragAndDrop(TransferMode.COPY).setContent(content);
			}
			e.consume();
		});
		return list;
	}

	// ---------------------------------------------------------------------------------------------
	// MOUSE
	// ---------------------------------------------------------------------------------------------

	/** The topmost part of a view at the point (canvas coordinates), or null. */
	public Node nodeAt(Point2D point) {
		List<Node> content = canvas.getChildren();
		for (int i = content.size() - 1; i > 0; i--) {
			Node child = content.get(i);
			if (!child.isVisible()) {
				continue;
			}
			if (child instanceof ParentNode) {
				ParentNode view = (ParentNode) child;
				for (ResizeHandle handle : view.getResizeHandles()) {
					if (handle.isVisible() && handle.getBoundsInParent().contains(view.parentToLocal(point))) {
						return handle;
					}
				}
				if (view.getBoundsInParent().contains(point)) {
					return view;
				}
			} else if (child instanceof LabelControl) {
				if (child.getBoundsInParent().contains(point) && ((LabelControl) child).getWidth() > 0) {
					return child;
				}
			} else if (child instanceof ConnectionController) {
				ConnectionController controller = (ConnectionController) child;
				for (CircleNode handle : controller.getBendPoints()) {
					if (handle.isVisible() && handle.getPosition().distance(point) <= handle.getRadius() + 2) {
						return handle;
					}
				}
				if (controller.getDongle().isVisible() && controller.getDongle().getPosition().distance(point) <= controller.getDongle().getRadius() + 2) {
					return controller.getDongle();
				}
				if (controller.getHitPath() != null && controller.getHitPath().contains(point)) {
					return controller;
				}
			}
		}
		return null;
	}

	/** The model element at the point: a node, a connection, a dongle, or the root. */
	public GraphicModel modelAt(Point2D point) {
		Node node = nodeAt(point);
		if (node instanceof ResizeHandle) {
			return ((ResizeHandle) node).getOwner().getModel();
		}
		if (node instanceof LabelControl) {
			return ((LabelControl) node).getHost().getModel();
		}
		return node instanceof UiElement ? ((UiElement) node).getModel() : root;
	}

	private void pressed(MouseEvent event) {
		requestFocus();
		pressPoint = new Point2D(event.getX(), event.getY());
		gesture = null;
		Node hit = nodeAt(pressPoint);
		CommonEditorTool current = getTool();
		if (current.getModelType() != null) {
			addElement(current, pressPoint);
		} else if (current == CommonEditorTool.TRASH) {
			GraphicModel model = modelAt(pressPoint);
			if (model != root) {
				delete(List.of(model));
			}
		} else if (current.isConnectionTool()) {
			if (hit instanceof ParentNode) {
				gesture = connectGesture(((ParentNode) hit).getModel(), current);
			}
		} else {
			gesture = selectionGesture(hit, event);
		}
		if (gesture != null) {
			gesture.onPress(this, event);
		}
	}

	/**
	 * A double click with the selection tool opens the settings of the element under the mouse (or
	 * the element the click was fired at, as the edit-settings action does).
	 */
	private void clicked(MouseEvent event) {
		CommonEditorTool current = getTool();
		if (event.getClickCount() != 2 || current.getModelType() != null || current.isConnectionTool()
				|| current == CommonEditorTool.TRASH) {
			return;
		}
		Point2D point = new Point2D(event.getX(), event.getY());
		Node hit = event.getPickResult().getIntersectedNode();
		while (hit != null && !(hit instanceof UiElement)) {
			hit = hit.getParent();
		}
		if (hit == null) {
			hit = nodeAt(point);
		}
		if (!(hit instanceof UiElement) || hit instanceof LabelControl || hit instanceof ResizeHandle) {
			return;
		}
		UiElement element = ((UiElement) hit).getElement();
		if (element instanceof ParentNode) {
			Platform.runLater(() -> editSettings((ParentNode) element));
		} else if (element instanceof ConnectionController) {
			Connection connection = ((ConnectionController) element).getConnection();
			var dialog = connection.getModelType().getNewEditDialog(connection, false, false);
			if (dialog == null) {
				addBendPoint(connection, point);
			} else {
				Platform.runLater(() -> dialog.showDialog().ifPresent(data -> execute(data.getModel())));
			}
		}
	}

	private void dragged(MouseEvent event) {
		if (gesture != null && pressPoint != null) {
			gesture.onDrag(this, event, new Point2D(event.getX(), event.getY()).subtract(pressPoint));
		}
	}

	private void released(MouseEvent event) {
		if (gesture != null && pressPoint != null) {
			DragListener done = gesture;
			gesture = null;
			done.onRelease(this, event, new Point2D(event.getX(), event.getY()).subtract(pressPoint));
		}
	}

	private DragListener selectionGesture(Node hit, MouseEvent event) {
		if (hit == null) {
			if (!event.isShiftDown() && !event.isShortcutDown()) {
				selection.clear();
			}
			return areaGesture();
		}
		if (hit instanceof ResizeHandle) {
			return resizeGesture((ResizeHandle) hit);
		}
		if (hit instanceof CircleNode && ((CircleNode) hit).isBendPoint()) {
			return DragListener.forBendPoint((CircleNode) hit);
		}
		UiElement element = ((UiElement) hit).getElement();
		if (hit instanceof LabelControl) {
			return labelGesture((LabelControl) hit);
		}
		if (event.getClickCount() == 2) {
			// the click that ends it opens the settings (clicked)
			return null;
		}
		if (!selection.isSelected(element)) {
			if (!event.isShiftDown() && !event.isShortcutDown()) {
				selection.clear();
			}
			selection.select(element);
		}
		return element instanceof ParentNode ? moveGesture() : null;
	}

	/** Selects the nodes inside the rectangle the mouse spans. */
	private DragListener areaGesture() {
		javafx.scene.shape.Rectangle area = new javafx.scene.shape.Rectangle();
		area.setManaged(false);
		area.setMouseTransparent(true);
		ColorParser.style().fill("-color-accent-subtle").stroke("-color-accent-emphasis").opacity(0.5).applyTo(area);
		return new DragListener() {
			@Override
			public void onPress(EditorContext editor, MouseEvent evt) {
			}

			@Override
			public void onDrag(EditorContext editor, MouseEvent evt, Point2D delta) {
				area.setX(Math.min(pressPoint.getX(), pressPoint.getX() + delta.getX()));
				area.setY(Math.min(pressPoint.getY(), pressPoint.getY() + delta.getY()));
				area.setWidth(Math.abs(delta.getX()));
				area.setHeight(Math.abs(delta.getY()));
				if (!canvas.getChildren().contains(area)) {
					canvas.getChildren().add(area);
				}
			}

			@Override
			public void onRelease(EditorContext editor, MouseEvent evt, Point2D delta) {
				canvas.getChildren().remove(area);
				views.values().stream().filter(ParentNode.class::isInstance)
						.filter(v -> area.getBoundsInParent().contains(v.asNode().getBoundsInParent())).forEach(selection::select);
			}
		};
	}

	/** Moves the selected nodes, with the children that move with them, on release in one step. */
	private DragListener moveGesture() {
		Set<com.solrirel.model.graphic.Node> moving = new LinkedHashSet<>(getSelectedNodes());
		for (com.solrirel.model.graphic.Node node : new ArrayList<>(moving)) {
			node.getModelType().getCharacteristicOfMovableChildren().filter(c -> node.getModelType().hasCharacteristic(NodeCharacteristic.MAY_HAVE_MOVABLE_CHILDREN))
					.ifPresent(c -> node.getNeighbors(true).stream().filter(n -> n.getModelType().hasCharacteristic(c)).forEach(moving::add));
		}
		return new DragListener() {
			@Override
			public void onPress(EditorContext editor, MouseEvent evt) {
			}

			@Override
			public void onDrag(EditorContext editor, MouseEvent evt, Point2D delta) {
				moving.forEach(n -> ((ParentNode) views.get(n)).relocate(Math.max(0, n.getX() + delta.getX()), Math.max(0, n.getY() + delta.getY())));
			}

			@Override
			public void onRelease(EditorContext editor, MouseEvent evt, Point2D delta) {
				if (!move(moving, delta)) {
					moving.forEach(n -> ((ParentNode) views.get(n)).updateFromModel());
				}
			}
		};
	}

	/** Resizes the handle's node by its corner, on release in one step. */
	private DragListener resizeGesture(ResizeHandle handle) {
		ParentNode view = handle.getOwner();
		com.solrirel.model.graphic.Node node = view.getModel();
		Bounds2 start = node.getBounds();
		return new DragListener() {
			private Bounds2 bounds = start;

			@Override
			public void onPress(EditorContext editor, MouseEvent evt) {
			}

			@Override
			public void onDrag(EditorContext editor, MouseEvent evt, Point2D delta) {
				bounds = resized(start, handle.getCorner(), delta);
				view.relocate(bounds.getX(), bounds.getY());
				view.setSize(bounds.getWidth(), bounds.getHeight());
			}

			@Override
			public void onRelease(EditorContext editor, MouseEvent evt, Point2D delta) {
				if (bounds.equals(start) || !resize(node, bounds)) {
					view.updateFromModel();
				}
			}
		};
	}

	/** The bounds after moving the corner by delta; a node keeps at least 20 by 20. */
	static Bounds2 resized(Bounds2 b, ResizeHandle.Corner corner, Point2D delta) {
		boolean west = corner == ResizeHandle.Corner.NORTH_WEST || corner == ResizeHandle.Corner.SOUTH_WEST;
		boolean north = corner == ResizeHandle.Corner.NORTH_WEST || corner == ResizeHandle.Corner.NORTH_EAST;
		double w = Math.max(20, b.getWidth() + (west ? -delta.getX() : delta.getX()));
		double h = Math.max(20, b.getHeight() + (north ? -delta.getY() : delta.getY()));
		double x = west ? b.getX() + b.getWidth() - w : b.getX();
		double y = north ? b.getY() + b.getHeight() - h : b.getY();
		return new Bounds2(x, y, w, h);
	}

	/** Moves an external label, snapping to the labels it aligns with; on release in one step. */
	private DragListener labelGesture(LabelControl label) {
		Point2D center = label.getCenter();
		double x = label.getModel().getOffsetX(), y = label.getModel().getOffsetY();
		return new DragListener() {
			@Override
			public void onPress(EditorContext editor, MouseEvent evt) {
			}

			@Override
			public void onDrag(EditorContext editor, MouseEvent evt, Point2D delta) {
				Point2D snapped = guides.snap(editor, center, delta, label);
				label.setOffsetX(x + snapped.getX() - center.getX());
				label.setOffsetY(y + snapped.getY() - center.getY());
			}

			@Override
			public void onRelease(EditorContext editor, MouseEvent evt, Point2D delta) {
				guides.snap(editor, null, delta, null);
				double newX = label.getOffsetX(), newY = label.getOffsetY();
				if (newX != x || newY != y) {
					execute(new CompositeCondition(true)
							.add(new ConditionFactory<>(label.getModel(), newX, l -> l.getOffsetX(), (l, v) -> l.setOffsetX(v)))
							.add(new ConditionFactory<>(label.getModel(), newY, l -> l.getOffsetY(), (l, v) -> l.setOffsetY(v))));
				}
			}
		};
	}

	/** Draws a line from the node while dragging and connects it to what lies under the release point. */
	private DragListener connectGesture(com.solrirel.model.graphic.Node source, CommonEditorTool current) {
		javafx.scene.shape.Line line = new javafx.scene.shape.Line();
		line.setManaged(false);
		line.setMouseTransparent(true);
		line.getStrokeDashArray().addAll(4d, 4d);
		return new DragListener() {
			@Override
			public void onPress(EditorContext editor, MouseEvent evt) {
				Point2D c = getGeometry(source).getCenter();
				line.setStartX(c.getX());
				line.setStartY(c.getY());
				line.setEndX(c.getX());
				line.setEndY(c.getY());
				canvas.getChildren().add(line);
			}

			@Override
			public void onDrag(EditorContext editor, MouseEvent evt, Point2D delta) {
				line.setEndX(pressPoint.getX() + delta.getX());
				line.setEndY(pressPoint.getY() + delta.getY());
			}

			@Override
			public void onRelease(EditorContext editor, MouseEvent evt, Point2D delta) {
				canvas.getChildren().remove(line);
				GraphicModel target = modelAt(pressPoint.add(delta));
				if (target != root && target != source) {
					connect(source, target, current);
				}
			}
		};
	}

	@Override
	public void addChild(Object child) {
		children.add(child);
	}
}
