/*
 * Builds an analysis report in a fixed order: a settings section, then an optional
 * binary-variable-encoding section, then the graphic model, then whatever the subclass adds in
 * fillReport. The constructor only creates the report, named after the model name in the data
 * settings, and createReport fills it. The settings section's matrices are a data-file table
 * first, then each relevant setting's readable table that is non-null and has rows, then a
 * weighting-mode report when the model is a ModelSubset.
 */
package com.solrirel.analysis;

import static com.solrirel.licensecheck.ReportSections.beginSection;

import com.solrirel.analysis.license.ModelSubset;
import com.solrirel.api.enums.AlgorithmPlugin;
import com.solrirel.api.settings.DataSettings;
import com.solrirel.api.settings.ModelFileSettings;
import com.solrirel.api.settings.SettingsToStringBuilder;
import com.solrirel.common.i18n.Messages;
import com.solrirel.bootstrap.AnalysisContext;
import com.solrirel.math.matrix.HeaderMatrix;
import com.solrirel.math.matrix.Matrix;
import com.solrirel.math.licensing.AnalysisOptions;
import com.solrirel.licensecheck.AlgorithmReport;
import com.solrirel.licensecheck.Owner;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class AbstractAlgorithmReport<D extends AbstractAnalysis, E extends AnalysisResult> {
   
  /**
   * Holds the AnalysisOptions passed as data; the field names here do not follow their types, so
   * go by the type.
   */
  protected final AnalysisOptions data;
  protected final D model;
  /**
   * Holds the E result object passed in as options.
   */
  protected final E options;
  protected final ModelFileSettings modelFileSettings;
  private final AlgorithmReport report;

  public AbstractAlgorithmReport(AlgorithmPlugin algorithmPlugin,
      AnalysisOptions data,
      D model, 
      E options,
      ModelFileSettings settings) { 
    this.data = data;
    this.model = model;
    this.options = options;
    this.modelFileSettings = settings;
    
    // Requires non-null settings with non-null data settings; the model name found there names the
    // report.
    DataSettings dataSettings = settings.getDataSettings();   
    this.report = new AlgorithmReport(algorithmPlugin, dataSettings.getModelName());
  }
  
  /**
   * Final so that the section order stays fixed, and subclasses add content only through
   * fillReport, which runs last, after the graphic model is set.
   */
  public final AlgorithmReport createReport(AnalysisContext context) {
    beginSection(report, Owner.ALGORITHM, Messages.Report_settings).addMatrices(collectReportMatrices(context, model));

    // A null encoding matrix means the model has none, and then no encoding section is added at
    // all.
    Matrix binaryEncodings = model.getBinaryVariableEncoding();
    if(binaryEncodings != null) {
      beginSection(report, Owner.MODEL_AND_DATA, Messages.Report_binary_variable_encoding).addMatrix(binaryEncodings); 
    }
    
    // the drawn model, whose elements the decorations that fillReport adds refer to
    report.setGraphicModel(context.getGraphicModel());
    fillReport(report);
    
    return report;
  }
   
  protected abstract void fillReport(AlgorithmReport report);

  /**
   * The suppression covers the raw HeaderMatrix cast used for the weighting-mode report below.
   */
  @SuppressWarnings("unchecked")
private static List<HeaderMatrix<?, ?, ?>> collectReportMatrices(AnalysisContext context,
      AbstractAnalysis model) {
    List<HeaderMatrix<?, ?, ?>> matrices = new ArrayList<>();
    // The data-file table always comes first, ahead of the per-setting tables.
    matrices.add(buildDataSettingsTable(context));
    
    // Tables follow the order of getRelevantSettings; null tables and tables with zero rows are
    // dropped so no empty table reaches the report.
    context.getSettings().getRelevantSettings(context.getAlgorithmPlugin())
        .stream().map((setting) -> setting.getHumanReadableSettings(context.getAlgorithmPlugin()))
        .filter(Objects::nonNull)
        .filter(hm -> hm.rows() > 0)
        .forEach(matrices::add);
    
    if(model instanceof ModelSubset) {
        ModelSubset model2 = (ModelSubset)model;
        // The raw cast lets the weighting-mode report go into the wildcard-typed list.
        matrices.add((HeaderMatrix)model2.buildWeightingModeReport());
    }
    return matrices;
  }

  /**
   * The table's title is the data-file message; its first row gives the data file's name, or "-"
   * when the context has no data file.
   */
  private static HeaderMatrix<String, String, String> buildDataSettingsTable(AnalysisContext context) { 
    SettingsToStringBuilder dataFile = new SettingsToStringBuilder(Messages.AlgorithmDialog_data_file.translation());
    
    dataFile.addLine(
        Messages.AlgorithmDialog_data_file.translation(),
        context.getDataFile() != null ? context.getDataFile().getName() : "-");
    
    // For covariance data the table holds only the file row; the missing-data and weighting rows
    // are added only otherwise.
    if (!context.getData().isCovarianceData()) {
      DataSettings dataSettings = context.getSettings().getDataSettings();
  
      // The missing-data algorithm row appears only when the data actually contains missing
      // values.
      if (context.getData().containsMissingValues()) {
        dataFile.addLine(
            Messages.Report_algorithm_to_handle_missing_data.translation(),
            dataSettings.getAlgorithm().getLabel().translation());
      }
      // The weighting row depends on the plugin supporting a weighting vector; an unset vector is
      // shown as "-".
      if(context.getAlgorithmPlugin().supportsWeightingVector()) {
        dataFile.addLine(
            Messages.Report_weighting_vector.translation(),
            dataSettings.getWeightingVector() != null ? dataSettings.getWeightingVector() : "-");
      }
    }
    return dataFile.create();
  }
   
}
