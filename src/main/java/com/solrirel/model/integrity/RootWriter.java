package com.solrirel.model.integrity;

import com.solrirel.api.enums.ModelType;
import com.solrirel.api.model.Point;
import com.solrirel.api.model.StoredConnection;
import com.solrirel.api.model.StoredConnectionLabel;
import com.solrirel.api.model.StoredMetaInformation;
import com.solrirel.api.model.StoredNode;
import com.solrirel.api.model.StoredNodeLabel;
import com.solrirel.api.model.StoredRoot;
import com.solrirel.model.activation.ConnectionFactory;
import com.solrirel.model.graphic.Connection;
import com.solrirel.model.graphic.ConnectionLabel;
import com.solrirel.model.graphic.ExternalLabel;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.ReliabilityInfo;
import com.solrirel.model.graphic.Root;

import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Root to StoredRoot, the reverse of RootLoader field for field. The model is written in the
 * current version, since its content is in the current form once RootLoader has migrated it.
 */
public class RootWriter {

	public StoredRoot write(Root root) {
		StoredRoot stored = new StoredRoot();
		stored.setEditorType(root.getEditorType());
		stored.setVersion(Math.max(root.getVersion(), ConnectionFactory.MODEL_VERSION));
		stored.setDataFileId(root.getDataFileId());
		stored.setZoom(root.getZoom());
		stored.setGridSize(root.getDecimalPlaces());
		stored.setShowSpecialMarkers(root.isShowLabels());
		stored.setSnapToGrid(root.isShowGrid());
		stored.setShowGrid(root.isShowGrid());
		stored.setBackgroundColor(root.getBackgroundColor());
		stored.setThemeType(root.getThemeType());
		stored.setIndicatorSortOrder(root.getIndicatorSortOrder());
		stored.setIndicatorFilter(root.getIndicatorFilter());
		stored.setNameInReport(root.getNameInReport());
		stored.setNodes(root.streamNodes().map(this::writeNode).collect(Collectors.toList()));
		stored.setConnections(root.streamConnections().map(this::writeConnection).collect(Collectors.toList()));
		return stored;
	}

	private StoredNode writeNode(Node node) {
		StoredNode stored = new StoredNode();
		stored.setId(node.getId());
		stored.setModelType(node.getModelType());
		stored.setShape(node.getShape());
		stored.setX(node.getX());
		stored.setY(node.getY());
		stored.setWidth(node.getWidth());
		stored.setHeight(node.getHeight());
		stored.setExternalLabelPosition(copy(node.getExternalLabelPosition()));
		stored.setCaption(node.getCaption());
		stored.setDescription(node.getDescription());
		stored.setStoredNodeLabel(writeLabel(node.getExternalLabel()));
		stored.setFolded(node.getVisible());
		stored.setIndicatorAlignment(node.getIndicatorAlignment());
		stored.setIndicatorSortOrder(node.getIndicatorSortOrder());
		stored.setMargin(node.getMargin());
		stored.setBackgroundColor(node.getBackgroundColor());
		stored.setBorderColor(node.getBorderColor());
		stored.setFontBold(node.getFontBold());
		stored.setFontItalic(node.getFontItalic());
		stored.setFontUnderlined(node.getFontUnderlined());
		stored.setFontSize(node.getFontSize());
		stored.setInnerTextColor(node.getInnerTextColor());
		stored.setBorderWidth(node.getBorderWidth());
		stored.setStoredMetaInformation(writeMetaInformation(node.getSettings()));
		stored.setMeasurementModelType(node.getMeasurementModelType());
		stored.setIndicator(node.getIndicatorName());
		stored.setVariance(node.getLowerRange().getValue());
		stored.setStartValue(node.getUpperRange().getValue());
		stored.setVarianceEqualForAllGroups(node.isLocked());
		stored.setMean(node.getLowerExtent().getValue());
		stored.setMeanStartValue(node.getUpperExtent().getValue());
		stored.setMeanEqualForAllGroups(node.isHighlighted());
		return stored;
	}

	private StoredNodeLabel writeLabel(ExternalLabel label) {
		if (label == null) {
			return null;
		}
		StoredNodeLabel stored = new StoredNodeLabel();
		stored.setOffset(new Point(label.getOffsetX(), label.getOffsetY()));
		stored.setBackgroundColor(label.getBackgroundColor());
		stored.setBorderColor(label.getBorderColor());
		stored.setBorderWidth(label.getBorderWidth());
		stored.setFontBold(label.getFontBold());
		stored.setFontItalic(label.getFontItalic());
		stored.setFontUnderlined(label.getFontUnderlined());
		stored.setFontSize(label.getFontSize());
		stored.setTextColor(label.getInnerTextColor());
		return stored;
	}

	private StoredMetaInformation writeMetaInformation(ReliabilityInfo info) {
		if (info == null) {
			return null;
		}
		StoredMetaInformation stored = new StoredMetaInformation();
		stored.setReliability(info.getReliability());
		stored.setMeasurementModelWeightingMode(info.getMeasurementModelWeightingMode());
		return stored;
	}

	private StoredConnection writeConnection(Connection connection) {
		StoredConnection stored = new StoredConnection();
		stored.setId(connection.getId());
		stored.setModelType(connection.getModelType());
		stored.setSourceId(endpointId(connection.getSource()));
		stored.setTargetId(endpointId(connection.getTarget()));
		stored.setBendpointOffsets(connection.getPoints().stream().map(RootWriter::copy).collect(Collectors.toList()));
		stored.setLineStyle(connection.getLineStyle());
		stored.setRoutingStyle(connection.getRoutingStyle());
		stored.setSourceDecoration(connection.getSourceDecoration());
		stored.setTargetDecoration(connection.getTargetDecoration());
		stored.setExternalLabelPosition(copy(connection.getExternalLabelPosition()));
		stored.setBackgroundColor(connection.getBackgroundColor());
		stored.setBorderColor(connection.getBorderColor());
		stored.setBorderWidth(connection.getBorderWidth());
		stored.setFontBold(connection.getFontBold());
		stored.setFontItalic(connection.getFontItalic());
		stored.setFontSize(connection.getFontSize());
		stored.setInnerTextColor(connection.getInnerTextColor());
		stored.setEqualForAllGroups(connection.isSourceLocked());
		stored.setConstraint(connection.getSourceState().getValue());
		stored.setStartValue(connection.getTargetState().getValue());
		stored.setGenericIndicatorApproach(connection.getGenericIndicatorApproach());
		stored.setStoredConnectionLabel(writeLabel(connection.getLabel()));
		return stored;
	}

	private StoredConnectionLabel writeLabel(ConnectionLabel label) {
		return new StoredConnectionLabel(new Point(label.getOffsetX(), label.getOffsetY()), label.getBackgroundColor(),
				label.getInnerTextColor(), label.getBorderColor(), label.getFontSize(), label.getBorderWidth(),
				label.getFontItalic(), label.getFontBold());
	}

	/**
	 * A connection that ends at another connection's dongle names that connection.
	 */
	private static UUID endpointId(Node node) {
		return node.getModelType() == ModelType.DONGLE ? node.getDongleConnection().getId() : node.getId();
	}

	private static Point copy(Point point) {
		return point == null ? null : new Point(point.getX(), point.getY());
	}
}
