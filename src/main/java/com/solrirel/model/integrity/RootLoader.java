/*
 * Builds a graphic Root from a StoredRoot. load first copies root settings with fallbacks, then
 * builds nodes and connections in two passes each: it creates empty objects keyed by stored id,
 * then fills them, so a connection can name a node or another connection as an endpoint in any
 * order. Every node and connection is then added to the root. Defaults are applied next, followed
 * by fixes keyed on the root version. The id maps and the root are instance state that is never
 * cleared, so each instance is meant for a single load call.
 */
package com.solrirel.model.integrity;

import static java.lang.Boolean.TRUE;

import com.solrirel.api.enums.IndicatorAlignment;
import com.solrirel.api.enums.IndicatorComparator;
import com.solrirel.api.enums.IndicatorFilter;
import com.solrirel.api.enums.IndicatorSortOrder;
import com.solrirel.api.enums.MeasurementModelType;
import com.solrirel.api.enums.MeasurementModelWeightingMode;
import com.solrirel.api.enums.ModelType;
import com.solrirel.api.model.StoredConnection;
import com.solrirel.api.model.StoredConnectionLabel;
import com.solrirel.api.model.StoredMetaInformation;
import com.solrirel.api.model.StoredNode;
import com.solrirel.api.model.StoredNodeLabel;
import com.solrirel.api.model.StoredRoot;
import com.solrirel.common.i18n.Messages;
import com.solrirel.legacy.settings.LegacyGraphicSettings;
import com.solrirel.model.activation.CaptionBuilder;
import com.solrirel.model.activation.ConnectionFactory;
import com.solrirel.model.activation.NodeConnectionUtil;
import com.solrirel.model.graphic.Connection;
import com.solrirel.model.graphic.ConnectionState;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.NodeCharacteristic;
import com.solrirel.model.graphic.ReliabilityInfo;
import com.solrirel.model.graphic.Root;
import com.solrirel.ui.license3.LookAndFeelServiceFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import javafx.collections.ObservableSet;
import javafx.geometry.Point2D;

public class RootLoader {
	/**
	 * Keyed by stored id; insertion order is the stored order, which is also the order nodes are
	 * added to the root.
	 */
	private Map<UUID, Node> nodesById = new LinkedHashMap<UUID, Node>();
	/**
	 * Same as nodesById, for connections; applyConnection also looks endpoints up here.
	 */
	private Map<UUID, Connection> connectionsById = new LinkedHashMap<UUID, Connection>();
	/**
	 * Set by load and read afterwards by applyDefaults and applyVersionCompatibility.
	 */
	private Root root;
	private StoredRoot storedRoot;

	public Root load(StoredRoot storedRoot) {
		this.storedRoot = storedRoot;
		this.root = ConnectionFactory.createRoot(this.storedRoot.getEditorType());
		// A missing stored version leaves whatever createRoot set, and that value drives the
		// version checks below.
		if (this.storedRoot.getVersion() != null) {
			root.setVersion(this.storedRoot.getVersion());
		}

		// A missing zoom or one below 10 becomes 100; e.g. 5.0 becomes 100.0, while 10.0 is kept.
		Double zoomLevel = this.storedRoot.getZoom();
		if (zoomLevel == null || zoomLevel < 10) {
			zoomLevel = 100.0;
		}

		root.setZoom(zoomLevel);
		// TRUE.equals in the next lines treats a null flag as false; a missing grid size becomes
		// 10.
		root.setDecimalPlaces(this.storedRoot.getGridSize() != null ? this.storedRoot.getGridSize() : 10);
		root.setShowLabels(TRUE.equals(this.storedRoot.getShowSpecialMarkers()));
		root.setShowGrid(TRUE.equals(this.storedRoot.getSnapToGrid()));
		root.setNameInReport(this.storedRoot.getNameInReport() != null ? this.storedRoot.getNameInReport()
				: Messages.Report_graphic.translation());
		root.setThemeType(this.storedRoot.getThemeType());
		root.setIndicatorSortOrder(this.storedRoot.getIndicatorSortOrder() != null ? this.storedRoot.getIndicatorSortOrder() : IndicatorComparator.BY_INDEX_ASC);
		root.setIndicatorFilter(this.storedRoot.getIndicatorFilter() != null ? this.storedRoot.getIndicatorFilter() : IndicatorFilter.SHOW_ALL);
		root.setDataFileId(this.storedRoot.getDataFileId());

		if (this.storedRoot.getNodes() != null) {
			// All node shells exist before any is filled; with duplicate ids the later put wins,
			// and both stored nodes are then applied to that one shell, the last one prevailing.
			this.storedRoot.getNodes().forEach(node -> this.nodesById.put(node.getId(), new Node(node.getId(), node.getModelType())));
			this.storedRoot.getNodes().forEach(node -> this.applyNode(node, this.nodesById.get(node.getId())));
		}

		if (this.storedRoot.getConnections() != null) {
			// Shells come first because an endpoint may be another connection, whose label node
			// must already exist when applyConnection resolves it; endpoints stay null until then.
			this.storedRoot.getConnections().forEach(connection -> this.connectionsById.put(connection.getId(), new Connection(connection.getId(), connection.getModelType(), null, null)));
			this.storedRoot.getConnections().forEach(connection -> this.applyConnection(connection, this.connectionsById.get(connection.getId())));
		}

		// Nodes are added before connections, each in stored order.
		this.nodesById.values().forEach(root::addNode);
		this.connectionsById.values().forEach(root::addConnection);

		// Defaults run before the version fixes, so nodes that the fixes create are not touched by
		// applyDefaults.
		applyDefaults();
		applyVersionCompatibility();

		return root;
	}

	private void applyVersionCompatibility() {
		// Roots older than 4.097 get a fixed background color and ignore the stored one; e.g. 4.05
		// gets the fixed color, while 4.10 keeps the stored color.
		if (this.root.getVersion() < 4.097) {
			this.root.setBackgroundColor("#FFFFFF00");
		} else {
			this.root.setBackgroundColor(this.storedRoot.getBackgroundColor());
		}

		// Older models may attach several connections to one Gaussian copula node; each extra connection gets its own node.
		if (this.root.getVersion() < 4.109) {
			this.root.getNodesOfTypes(ModelType.GAUSSIAN_COPULA).forEach(node -> {
				ObservableSet<Connection> connections = node.connectionsSet();
				if (connections.size() > 1) {
					// A snapshot of the set is iterated because the loop rewires connections
					// attached to this node; the first connection stays, so three connections
					// yield two new nodes.
					new ArrayList<Connection>(connections).stream().skip(1).forEach(connection -> {
						Node newNode = ConnectionFactory.createNode(ModelType.GAUSSIAN_COPULA, this.root, "", new Point2D(node.getPosition().getX(), node.getPosition().getY()));
						// The new node is shifted right by the original's width plus 10; e.g. x=50
						// and width 80 give x=140 at the same y.
						newNode.setBounds(node.getBounds().withPosition(node.getX() + node.getWidth() + 10, node.getY()));
						newNode.setDescription("GC");
						newNode.setIndicatorAlignment(IndicatorAlignment.RIGHT);
						newNode.setVisible(false);
						this.root.addNode(newNode);

						// The source is swapped between connect and disconnect, making the hidden
						// new node the connection's source.
						connection.connect();
						connection.setSource(newNode);
						connection.disconnect();

						List<Node> neighbors = NodeConnectionUtil.getNeighbors(newNode);
						Node oppositeNode = NodeConnectionUtil.getCounterpart(newNode);
						// Assertions check for exactly one neighbour only when they are enabled;
						// the caption is built from the counterpart and that neighbour.
						assert (neighbors.size() == 1);

						newNode.setCaption(CaptionBuilder.buildCaption(oppositeNode, neighbors.get(0)));

					});
				}
			});
		}

		// requiresThemeMigration is called for every root, before the version test; the theme is
		// re-applied only below 4.11 when it returns true.
		final boolean migrateTheme = LegacyGraphicSettings.getInstance().requiresThemeMigration(this.root);
		if (this.root.getVersion() < 4.11 && migrateTheme) {
			LookAndFeelServiceFactory.getService().applyTheme(this.root.getThemeType(), this.root.collectStylables2(), false, false);
		}
	}

	private void applyDefaults() {
		// Latent variables whose metadata was absent or held nulls get reliability 1.0 and
		// AUTOMATIC weighting.
		for (Node node : this.root.getNodesOfTypes(ModelType.LATENT_VARIABLE)) {
			ReliabilityInfo info = node.getSettings();
			if (info.getReliability() == null) {
				info.setReliability(1.0);
			}
			if (info.getMeasurementModelWeightingMode() == null) {
				info.setMeasurementModelWeightingMode(MeasurementModelWeightingMode.AUTOMATIC);
			}
		}

		// Nodes with the LV characteristic get ALPHABETICALLY and LEFT only where these values are
		// still null.
		for (Node node : this.root.getNodesWithCharacteristic(NodeCharacteristic.LV)) {
			if (node.getIndicatorSortOrder() == null) {
				node.setIndicatorSortOrder(IndicatorSortOrder.ALPHABETICALLY);
			}
			if (node.getIndicatorAlignment() == null) {
				node.setIndicatorAlignment(IndicatorAlignment.LEFT);
			}
		}
	}

	private void applyMetaInformation(StoredMetaInformation storedMetaInformation, ReliabilityInfo info) {
		// Null metadata leaves the info untouched; otherwise both values are copied even when
		// null, and applyDefaults later replaces nulls for latent variables.
		if (storedMetaInformation == null) {
			return;
		}
		info.setReliability(storedMetaInformation.getReliability());
		info.setMeasurementModelWeightingMode(storedMetaInformation.getMeasurementModelWeightingMode());
	}

	private void applyConnection(StoredConnection storedConnection, Connection connection) {
		// Endpoints may be nodes or other connections; a connection endpoint resolves to its label node.
		Function<UUID, Node> byId = id -> {
			// An id present in both maps resolves to the node.
			if (this.nodesById.containsKey(id)) {
				return this.nodesById.get(id);
			}
			// An id in neither map fails the assert when assertions are on; otherwise get returns
			// null and the getLabelNode call throws NullPointerException.
			assert (this.connectionsById.containsKey(id));
			return this.connectionsById.get(id).getLabelNode();
		};

		Node source = byId.apply(storedConnection.getSourceId());
		Node target = byId.apply(storedConnection.getTargetId());

		assert (source != null);
		assert (target != null);

		connection.setSource(source);
		connection.setTarget(target);

		// Bendpoint offsets are appended to the point list; null adds none.
		if (storedConnection.getBendpointOffsets() != null) {
			connection.getPoints().addAll(storedConnection.getBendpointOffsets());
		}

		connection.setLineStyle(storedConnection.getLineStyle());
		connection.setRoutingStyle(storedConnection.getRoutingStyle());
		connection.setSourceDecoration(storedConnection.getSourceDecoration());
		connection.setTargetDecoration(storedConnection.getTargetDecoration());
		connection.setExternalLabelPosition(storedConnection.getExternalLabelPosition());
		connection.setBackgroundColor(storedConnection.getBackgroundColor());
		connection.setBorderColor(storedConnection.getBorderColor());
		connection.setBorderWidth(storedConnection.getBorderWidth());
		connection.setFontBold(storedConnection.getFontBold());
		connection.setFontItalic(storedConnection.getFontItalic());
		connection.setFontSize(storedConnection.getFontSize());
		connection.setInnerTextColor(storedConnection.getInnerTextColor());

		// Only a TRUE flag locks the source; ConnectionState.fromValue converts the stored
		// constraint and start value into source and target states.
		connection.setSourceLocked(TRUE.equals(storedConnection.getEqualForAllGroups()));
		connection.setSourceState(ConnectionState.fromValue(storedConnection.getConstraint()));
		connection.setTargetState(ConnectionState.fromValue(storedConnection.getStartValue()));

		connection.setGenericIndicatorApproach(storedConnection.getGenericIndicatorApproach());

		StoredConnectionLabel storedLabel = storedConnection.getStoredConnectionLabel();
		// Label styling is applied only when a stored label exists; getOffset is read without a
		// null check, so a stored label needs an offset.
		if (storedLabel != null) {
			connection.updateLabel(label -> {
				label.setOffsetX(storedLabel.getOffset().getX());
				label.setOffsetY(storedLabel.getOffset().getY());
				label.setBackgroundColor(storedLabel.getBackgroundColor());
				label.setBorderColor(storedLabel.getBorderColor());
				label.setBorderWidth(storedLabel.getBorderWidth());
				label.setFontBold(storedLabel.getFontBold());
				label.setFontItalic(storedLabel.getFontItalic());
				label.setFontSize(storedLabel.getFontSize());
				label.setInnerTextColor(storedLabel.getTextColor());
			});
		}
	}

	private void applyNode(StoredNode storedNode, Node node) {
		node.setShape(storedNode.getShape());
		node.setBounds(storedNode.getX(), storedNode.getY(), storedNode.getWidth(), storedNode.getHeight());
		node.setExternalLabelPosition(storedNode.getExternalLabelPosition());
		node.setCaption(storedNode.getCaption());
		// the name is not stored: it is the caption, as a new node's (an error term has none)
		node.setName(node.getModelType() == ModelType.CBSEM_ERROR_TERM ? "" : storedNode.getCaption());
		node.setDescription(storedNode.getDescription());

		StoredNodeLabel storedNodeLabel = storedNode.getStoredNodeLabel();
		// Here the label's font flags go through TRUE.equals, so null means false, unlike the
		// connection label, whose values pass through as stored.
		if (storedNodeLabel != null) {
			node.updateExternalLabel(label -> {
				label.setOffsetX(storedNodeLabel.getOffset().getX());
				label.setOffsetY(storedNodeLabel.getOffset().getY());
				label.setBackgroundColor(storedNodeLabel.getBackgroundColor());
				label.setBorderColor(storedNodeLabel.getBorderColor());
				label.setBorderWidth(storedNodeLabel.getBorderWidth());
				label.setFontBold(TRUE.equals(storedNodeLabel.getFontBold()));
				label.setFontItalic(TRUE.equals(storedNodeLabel.getFontItalic()));
				label.setFontUnderlined(TRUE.equals(storedNodeLabel.getFontUnderlined()));
				label.setFontSize(storedNodeLabel.getFontSize());
				label.setInnerTextColor(storedNodeLabel.getTextColor());
			});
		}

		node.setVisible(storedNode.isFolded());
		// Missing values fall back to LEFT alignment, ALPHABETICALLY sort order and a margin of
		// 20.
		node.setIndicatorAlignment(storedNode.getIndicatorAlignment() != null ? storedNode.getIndicatorAlignment() : IndicatorAlignment.LEFT);
		node.setIndicatorSortOrder(storedNode.getIndicatorSortOrder() != null ? storedNode.getIndicatorSortOrder() : IndicatorSortOrder.ALPHABETICALLY);
		node.setMargin(storedNode.getMargin() != null ? storedNode.getMargin() : 20);

		node.setBackgroundColor(storedNode.getBackgroundColor());
		node.setBorderColor(storedNode.getBorderColor());
		node.setFontBold(TRUE.equals(storedNode.getFontBold()));
		node.setFontItalic(TRUE.equals(storedNode.getFontItalic()));
		node.setFontUnderlined(TRUE.equals(storedNode.getFontUnderlined()));
		node.setFontSize(storedNode.getFontSize());
		node.setInnerTextColor(storedNode.getInnerTextColor());
		node.setBorderWidth(storedNode.getBorderWidth());

		// Metadata is applied through the updateSettings callback; absent metadata keeps the
		// current settings.
		node.updateSettings(info -> applyMetaInformation(storedNode.getStoredMetaInformation(), info));

		// A missing measurement model type becomes MIXED.
		node.setMeasurementModelType(storedNode.getMeasurementModelType() != null ? storedNode.getMeasurementModelType() : MeasurementModelType.MIXED);

		node.setIndicatorName(storedNode.getIndicator());
		// The stored variance, start value, mean and mean start value pass through
		// ConnectionState.fromValue into the range and extent setters; each equal-for-all-groups
		// flag is true only when stored as TRUE.
		node.setLowerRange(ConnectionState.fromValue(storedNode.getVariance()));
		node.setUpperRange(ConnectionState.fromValue(storedNode.getStartValue()));
		node.setLocked(TRUE.equals(storedNode.getVarianceEqualForAllGroups()));
		node.setLowerExtent(ConnectionState.fromValue(storedNode.getMean()));
		node.setUpperExtent(ConnectionState.fromValue(storedNode.getMeanStartValue()));
		node.setHighlighted(TRUE.equals(storedNode.getMeanEqualForAllGroups()));
	}
}
