package com.solrirel.ui.reporteditor;

import com.solrirel.activation.util.ModelFileSettingsStore;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.enums.DecoratorType;
import com.solrirel.api.enums.PathWeighting;
import com.solrirel.api.report.StoredDecoration;
import com.solrirel.api.report.StoredDecorationData;
import com.solrirel.api.report.StoredReport;
import com.solrirel.api.report.StoredReportBag;
import com.solrirel.api.settings.DecoratorSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.common.i18n.Messages;
import com.solrirel.logging.ErrorReporter;
import com.solrirel.model.graphic.Connection;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.Root;
import com.solrirel.model.integrity.FileService;
import com.solrirel.model.integrity.RootLoader;
import com.solrirel.ui.components.controls.ControlFactory;
import com.solrirel.ui.license4.EditorContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.IntStream;

import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;

/**
 * The drawn model of a report beside its tables: the model as stored with the run (else as its
 * model file draws it), its elements' labels showing the decoration the navigation picks for each
 * decorator type (or none; a node without an external label shows it below its name), the paths' widths by the picked inner-model values where the algorithm
 * highlights paths, and a choice among the report's data groups and segments. The picks of the
 * decorations and the path weighting are kept in the model's DecoratorSettings (of the report's
 * algorithm, saved beside the model file).
 */
public final class ModelResultView extends BorderPane {

	/** The id kept for a decorator type that is switched off. */
	static final String OFF = "";

	private final StoredReport[] reports;
	private final AlgorithmPlugin plugin;
	private final Path modelFile;
	private final Root root;
	private final Map<Connection, Integer> widths = new HashMap<>();
	private final Map<Node, String> captions = new HashMap<>();
	private final Map<DecoratorType, ComboBox<String>> choices = new EnumMap<>(DecoratorType.class);
	private ComboBox<PathWeighting> weighting;
	private ComboBox<Integer> group, segment;

	private ModelResultView(StoredReportBag bag, Root root, Path modelFile) {
		this.reports = bag.getReports();
		this.plugin = AlgorithmPlugin.fromTransportableString(bag.getAlgorithm());
		this.modelFile = modelFile;
		this.root = root;
		root.getConnections().forEach(c -> widths.put(c, c.getBorderWidth()));
		root.getNodes().forEach(n -> captions.put(n, n.getCaption()));
		DecoratorSettings settings = modelFile != null ? decoratorSettings(ModelFileSettingsStore.load(modelFile.toFile())) : null;
		GridPane navigation = new GridPane();
		navigation.setHgap(8);
		navigation.setVgap(4);
		navigation.setPadding(new Insets(6));
		for (DecoratorType type : DecoratorType.values()) {
			List<String> ids = new ArrayList<>(List.of(OFF));
			Arrays.stream(reports).flatMap(r -> decorations(r).stream()).filter(d -> type.toTransportableString().equals(d.getDecoratorType()))
					.map(StoredDecoration::getId).distinct().forEach(ids::add);
			if (ids.size() > 1) {
				String kept = settings != null ? settings.getActiveDecorationId(type) : null;
				choices.put(type, ControlFactory.comboBox(ids, ids.contains(kept) ? kept : ids.get(1), id -> changed(), this::label));
				navigation.addRow(navigation.getRowCount(), new Label(type.getTranslationKey().translation()), choices.get(type));
			}
		}
		if (plugin != null && plugin.isPathHighlightingPossible() && choices.containsKey(DecoratorType.INNER_MODEL)) {
			PathWeighting kept = settings != null && settings.getPathWeighting() != null ? settings.getPathWeighting() : PathWeighting.RELATIVE;
			weighting = ControlFactory.comboBox(List.of(PathWeighting.values()), kept, w -> changed(), PathWeighting::getDescription);
			navigation.addRow(navigation.getRowCount(), new Label(Messages.ResultNavigationView_highlight_pathes.translation()), weighting);
		}
		if (reports.length > 1) {
			group = ControlFactory.comboBox(IntStream.range(0, reports.length).boxed().toList(), 0, g -> apply(), g -> reports[g].getName());
			navigation.addRow(navigation.getRowCount(), new Label(Messages.ResultNavigationView_data_group.translation()), group);
		}
		String[] segments = reports.length > 0 && reports[0].getSegments() != null ? reports[0].getSegments() : new String[0];
		if (segments.length > 0) {
			segment = ControlFactory.comboBox(IntStream.range(0, segments.length).boxed().toList(), 0, s -> apply(), s -> segments[s]);
			navigation.addRow(navigation.getRowCount(), new Label(Messages.ResultNavigationView_segment.translation()), segment);
		}
		EditorContext editor = new EditorContext(root);
		editor.setMouseTransparent(true);
		setTop(navigation);
		setCenter(new ScrollPane(editor));
		// a validation of the model clears its labels: they are shown again after each
		root.addValidationListener(valid -> apply());
		apply();
	}

	/** The view of a report bag, or null when neither the bag nor the model file gives a model. */
	public static ModelResultView of(StoredReportBag bag, Path modelFile) {
		try {
			Root root = bag.getModels() != null && bag.getModels().length > 0 ? new RootLoader().load(bag.getModels()[0])
					: modelFile != null && Files.exists(modelFile) ? FileService.getInstance().load(modelFile) : null;
			return root != null && bag.getReports() != null ? new ModelResultView(bag, root, modelFile) : null;
		} catch (IOException | RuntimeException e) {
			ErrorReporter.log(e);
			return null;
		}
	}

	public Root getRoot() {
		return root;
	}

	/** The navigation's choice of a decorator type's decoration (an id, OFF), null when it has none. */
	public ComboBox<String> getChoice(DecoratorType type) {
		return choices.get(type);
	}

	private String label(String id) {
		return OFF.equals(id) ? Messages.ResultNavigationView_off.translation()
				: Arrays.stream(reports).flatMap(r -> decorations(r).stream()).filter(d -> id.equals(d.getId())).map(StoredDecoration::getLabel)
						.filter(Objects::nonNull).findFirst().orElse(id);
	}

	private DecoratorSettings decoratorSettings(ModelFileSettings settings) {
		try {
			return plugin != null ? settings.getAlgorithmSettings(plugin).getDecoratorSettings() : null;
		} catch (IllegalArgumentException noSettings) {
			return null;
		}
	}

	/** Keeps the picks in the model's settings and shows them. */
	private void changed() {
		if (modelFile != null && Files.exists(modelFile)) {
			ModelFileSettings settings = ModelFileSettingsStore.load(modelFile.toFile());
			DecoratorSettings decorator = decoratorSettings(settings);
			if (decorator != null) {
				choices.forEach((type, choice) -> decorator.setActiveDecorationId(type, choice.getValue()));
				decorator.setPathWeighting(weighting != null ? weighting.getValue() : decorator.getPathWeighting());
				ModelFileSettingsStore.save(modelFile.toFile(), settings);
			}
		}
		apply();
	}

	/** The picked decorations on the elements' labels, and the paths' widths. */
	private void apply() {
		StoredReport report = reports[group != null ? group.getValue() : 0];
		root.getNodes().forEach(node -> {
			node.updateExternalLabel(label -> label.setText(null));
			node.setCaption(captions.get(node));
		});
		root.getConnections().forEach(c -> {
			c.setLabelText(null);
			c.setBorderWidth(widths.getOrDefault(c, c.getBorderWidth()));
		});
		Map<Connection, Double> paths = new HashMap<>();
		choices.forEach((type, choice) -> decorations(report).stream()
				.filter(d -> type.toTransportableString().equals(d.getDecoratorType()) && d.getId().equals(choice.getValue()))
				.filter(d -> segment == null || d.getModelIndex() == null || d.getModelIndex().equals(segment.getValue()))
				.findFirst().ifPresent(decoration -> {
					for (StoredDecorationData data : decoration.getData() != null ? decoration.getData() : new StoredDecorationData[0]) {
						UUID id = UUID.fromString(data.getNodeOrConnectionId());
						String text = text(data);
						Node node = root.findNode(id);
						Connection connection = root.findConnection(id);
						if (node != null && node.getExternalLabel() != null) {
							node.updateExternalLabel(label -> label.setText(text));
						} else if (node != null) {
							// a node without a label of its own (an indicator, a dependent variable) shows the value below its name
							node.setCaption(captions.get(node) + "\n" + text);
						} else if (connection != null) {
							// a connection given more values (a moderating one: the interaction's and its moderator's path) shows one a line
							String before = connection.getLabel().getText();
							connection.setLabelText(before == null || before.isEmpty() ? text : before + "\n" + text);
							if (type == DecoratorType.INNER_MODEL && data.getPrimaryValues()[0] != null) {
								paths.put(connection, Math.abs(data.getPrimaryValues()[0]));
							}
						}
					}
				}));
		PathWeighting weight = weighting != null ? weighting.getValue() : PathWeighting.NONE;
		double largest = paths.values().stream().mapToDouble(Double::doubleValue).max().orElse(0);
		if (weight != PathWeighting.NONE && largest > 0) {
			paths.forEach((connection, value) -> connection.setBorderWidth(
					1 + (int) Math.round(7 * (weight == PathWeighting.RELATIVE ? value / largest : Math.min(value, 1)))));
		}
	}

	private static String text(StoredDecorationData data) {
		String primary = data.getPrimaryValues() != null && data.getPrimaryValues().length > 0 ? ReportEditor.format(data.getPrimaryValues()[0]) : "";
		return data.getSecondaryValues() != null && data.getSecondaryValues().length > 0
				? primary + " (" + ReportEditor.format(data.getSecondaryValues()[0]) + ")" : primary;
	}

	private static List<StoredDecoration> decorations(StoredReport report) {
		return report.getDecorations() != null ? Arrays.asList(report.getDecorations()) : List.of();
	}
}
