package com.solrirel.api.enums;

import com.solrirel.HumanReadableSettingsProvider;
import com.solrirel.common.i18n.ITranslationKey;
import com.solrirel.common.i18n.Messages;
import com.solrirel.model.graphic.Connection;
import com.solrirel.model.graphic.Node;
import com.solrirel.model.graphic.NodeCharacteristic;
import com.solrirel.ui.components.icon.SmartIcon;
import com.solrirel.ui.dialogs.AbstractConnectionDialog;
import com.solrirel.ui.dialogs.AbstractDialog;
import com.solrirel.ui.dialogs.CbsemConnectionDialog;
import com.solrirel.ui.dialogs.CbsemErrorTermDialog;
import com.solrirel.ui.dialogs.CbsemLatentVariableDialog;
import com.solrirel.ui.dialogs.CbsemModerationConnectionDialog;
import com.solrirel.ui.dialogs.CbsemStandardManifestVariableDialog;
import com.solrirel.ui.dialogs.GscaManifestVariableDialog;
import com.solrirel.ui.dialogs.ModelOptionsDialog;
import com.solrirel.ui.dialogs.ServerLicenseState;
import com.solrirel.ui.dialogs.StandardManifestVariableDialog;
import com.solrirel.ui.dialogs.EditDialog;

import java.util.Arrays;
import java.util.Optional;

import static com.solrirel.model.graphic.NodeCharacteristic.*;

/**
 * This enum is used to identify the different types of nodes/connections of a
 * model and to group settings related to dialogs that are visible to the user.
 */

public enum ModelType implements HumanReadableSettingsProvider {
    // general
    @Deprecated MODERATING_EFFECT(true),

    /**
     * Like MODERATING_EFFECT above, this deprecated type has no characteristics. Every switch
     * below sends it to its default path: getDescription throws, both getNewEditDialog overloads
     * return null and hasSettings returns false.
     */
    @Deprecated GENERIC_MANIFEST_VARIABLE(true),

    /**
     * The root of the hierarchy.
     */
    ROOT(false),

    /**
     * Selectable but without characteristics, description or edit dialog. getDescription throws
     * for it.
     */
    DONGLE(true),

    /**
     * A latent variable.
     */
    LATENT_VARIABLE(true, LV, CALCULATION_MODEL_LV, MAY_HAVE_MOVABLE_CHILDREN,
            MAY_SWITCH_MEASUREMENT_MODE, FOLDABLE, EXTERNAL_LABEL, KEYBOARD_TRAVERSABLE),
    /**
     * A quadratic effect.
     */
    QUADRATIC_EFFECT(true, LV, STATIC_REPORT_LABEL, KEYBOARD_TRAVERSABLE),
    /**
     * A gaussian copula.
     */
    GAUSSIAN_COPULA(true, LV, STATIC_REPORT_LABEL, KEYBOARD_TRAVERSABLE),
    /**
     * A manifest variable.
     */
    STANDARD_MANIFEST_VARIABLE(true, MV, CALCULATION_MODEL_MV, MOVE_WITH_LV, FOLD_WITH_LV, KEYBOARD_TRAVERSABLE),

    /**
     * A post it note.
     */
    POSTIT(true, KEYBOARD_TRAVERSABLE),

    /**
     * The regular connection.
     */
    CONNECTION_BETWEEN_LV_AND_LV(true, INVERTABLE_CONNECTION),

    /**
     * A connection from a gaussian copula to the connection from an independent to a dependent latent variable.
     */
    CONNECTION_BETWEEN_GAUSSIAN_COPULA_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION(true,
            REFERENCES_OTHER_CONNECTIONS),

    /**
     * A connection for a moderation (PLS) that points to the connection from an independent latent to a dependent
     * latent.
     */
    CONNECTION_FOR_PLS_MODERATION(true, REFERENCES_OTHER_CONNECTIONS),

    /**
     * A connection for a moderation (GSCA) that points to the connection from an independent latent to a dependent
     * latent.
     */
    CONNECTION_FOR_GSCA_MODERATION(true, REFERENCES_OTHER_CONNECTIONS),

    /**
     * A connection from a quadratic effect to the connection from an independent to a dependent latent variable.
     */
    CONNECTION_BETWEEN_QUADRATIC_EFFECT_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION(true,
            REFERENCES_OTHER_CONNECTIONS),

    /**
     * A connection between a latent and a manifest variable.
     */
    CONNECTION_BETWEEN_LV_AND_MV(false),

    // process models
    /**
     * The regular connection for the Process Model.
     */
    CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_LV(true, INVERTABLE_CONNECTION),

    /**
     * The connection between a latent variable and a control variable in a process model.
     */
    CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_CV(true, FADED_CONNECTION),

    /**
     * A connection from a quadratic effect to the connection from an independent to a dependent latent variable in a
     * process model.
     */
    CONNECTION_BETWEEN_PROCESS_QUADRATIC_EFFECT_AND_INDEPENT_TO_DEPENDENT_LV_CONNECTION(true,
            REFERENCES_OTHER_CONNECTIONS),

    /**
     * A connection for a moderation that points to the connection from an independent latent to a dependent latent
     * in a process model.
     */
    CONNECTION_FOR_PROCESS_MODERATION(true, REFERENCES_OTHER_CONNECTIONS),

    /**
     * The connection between a latent variable and a manifest variable within a process model.
     */
    CONNECTION_BETWEEN_PROCESS_LV_AND_PROCESS_MV(false),

    /**
     * The connection between a control variable and a manifest variable within a process model.
     */
    CONNECTION_BETWEEN_PROCESS_CV_AND_PROCESS_MV(false),

    /**
     * The model type of the intercept in the regression model builder.
     */
    REGRESSION_INTERCEPT(true, INDEPENDENT, CALCULATION_MODEL_MV, MOVE_WITH_DEPENDENT, KEYBOARD_TRAVERSABLE),
    /**
     * The model type of an independent variable.
     */
    REGRESSION_INDEPENDENT_VARIABLE(true, INDEPENDENT, CALCULATION_MODEL_MV, MOVE_WITH_DEPENDENT,
            KEYBOARD_TRAVERSABLE),
    /**
     * The model type of a dependent variable.
     */
    REGRESSION_DEPENDENT_VARIABLE(true, LV, DEPENDENT, CALCULATION_MODEL_MV, MAY_HAVE_MOVABLE_CHILDREN,
            KEYBOARD_TRAVERSABLE),
    /**
     * A connection between a dependent and an independent variable in the regression model builder.
     */
    CONNECTION_BETWEEN_DEPENDENT_AND_INDEPENDENT_VARIABLE(false),
    /**
     * A connection between a dependent and an intercept in the regression model builder.
     */
    CONNECTION_BETWEEN_DEPENDENT_AND_INTERCEPT(false),

    /**
     * A control variable in a process model.
     */
    PROCESS_MODEL_CONTROL_VARIABLE(true, LV, CALCULATION_MODEL_CV, MAY_HAVE_MOVABLE_CHILDREN, FOLDABLE,
            EXTERNAL_LABEL, KEYBOARD_TRAVERSABLE),

    /**
     * A latent variable in a process model.
     */
    PROCESS_MODEL_LATENT_VARIABLE(true, LV, CALCULATION_MODEL_LV, MAY_HAVE_MOVABLE_CHILDREN, FOLDABLE,
            EXTERNAL_LABEL, KEYBOARD_TRAVERSABLE),

    /**
     * A quadratic effect in a process model.
     */
    PROCESS_MODEL_QUADRATIC_EFFECT(true, LV, CALCULATION_MODEL_LV, MAY_HAVE_MOVABLE_CHILDREN, STATIC_REPORT_LABEL, KEYBOARD_TRAVERSABLE),

    /**
     * A manifest variable in a process model.
     */
    PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE(true, MV, CALCULATION_MODEL_MV, MOVE_WITH_LV, FOLD_WITH_LV, KEYBOARD_TRAVERSABLE),

    // structural equation models
    /**
     * A latent variable in the CB-SEM.
     */
    CBSEM_LATENT_VARIABLE(true, LV, CALCULATION_MODEL_LV, MAY_HAVE_MOVABLE_CHILDREN, MAY_SWITCH_MEASUREMENT_MODE,
            FOLDABLE, EXTERNAL_LABEL, KEYBOARD_TRAVERSABLE),

    /**
     * An error term in the CB-SEM.
     */
    CBSEM_ERROR_TERM(true, ERROR_TERM, CALCULATION_MODEL_ERROR_TERM, MOVE_WITH_MV, MOVE_WITH_LV, FOLD_WITH_MV,
            STATIC_MODEL_LABEL, STATIC_REPORT_LABEL),

    /**
     * A manifest variable in the CB-SEM.
     */
    CBSEM_STANDARD_MANIFEST_VARIABLE(true, MV, CALCULATION_MODEL_MV, MOVE_WITH_LV, FOLD_WITH_LV,
            MAY_HAVE_MOVABLE_CHILDREN, KEYBOARD_TRAVERSABLE),

    /**
     * The <quote>Moderation</quote> connection in the CB-SEM model builder.
     */
    CBSEM_CONNECTION_FOR_MODERATION(true, REFERENCES_OTHER_CONNECTIONS),

    /**
     * A <quote>Regression</quote> connection in the CB-SEM model.
     */
    CBSEM_CONNECTION_BETWEEN_LV_AND_LV(true, INVERTABLE_CONNECTION, USES_CONSTRAINTS, USES_START_VALUES),
    /**
     * A <quote>Loading</quote> connection in the CB-SEM model.
     */
    CBSEM_CONNECTION_BETWEEN_LV_AND_MV(true, INVERTABLE_CONNECTION, USES_CONSTRAINTS, USES_START_VALUES),

    /**
     * This constant has no CORRELATION in its name, so isRegularConnection treats it as a regular
     * connection. It opens a CbsemConnectionDialog like the other CB-SEM connections.
     */
    CBSEM_CONNECTION_BETWEEN_MV_AND_MV(true, INVERTABLE_CONNECTION, USES_CONSTRAINTS, USES_START_VALUES),

    /**
     * A error variance connection between
     * {@link com.solrirel.api.enums.ModelType#CBSEM_STANDARD_MANIFEST_VARIABLE} and
     * {@link com.solrirel.api.enums.ModelType#CBSEM_ERROR_TERM} in the CB-SEM model.
     */
    CBSEM_CONNECTION_BETWEEN_MV_AND_ERROR_TERM(true),

    /**
     * An error variance connection between {@link com.solrirel.api.enums.ModelType#CBSEM_LATENT_VARIABLE}
     * and {@link com.solrirel.api.enums.ModelType#CBSEM_ERROR_TERM} in the CB-SEM model.
     */
    CBSEM_CONNECTION_BETWEEN_LV_AND_ERROR_TERM(true),

    /**
     * A <quote>Correlation</quote> connection between a CB-SEM model element and a CB-SEM model element.
     */
    CBSEM_CORRELATION_CONNECTION_BETWEEN_LV_AND_LV(true, INVERTABLE_CONNECTION, USES_CONSTRAINTS, USES_START_VALUES),

    /**
     * A <quote>Correlation</quote> connection between a CB-SEM model element and a CB-SEM model element.
     */
    CBSEM_CORRELATION_CONNECTION_BETWEEN_LV_AND_MV(true, INVERTABLE_CONNECTION, USES_CONSTRAINTS, USES_START_VALUES),

    /**
     * A <quote>Correlation</quote> connection between a CB-SEM model element and a CB-SEM model element.
     */
    CBSEM_CORRELATION_CONNECTION_BETWEEN_MV_AND_MV(true, INVERTABLE_CONNECTION, USES_CONSTRAINTS, USES_START_VALUES),

    /**
     * A error covariance connection in the CB-SEM model between a {@link com.solrirel.api.enums.ModelType
     * #CBSEM_ERROR_TERM} and a {@link com.solrirel.api.enums.ModelType#CBSEM_ERROR_TERM}.
     */
    CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_ERROR_TERM(true, INVERTABLE_CONNECTION, USES_CONSTRAINTS,
        USES_START_VALUES),

    /**
     * A error covariance connection in the CB-SEM model between a {@link com.solrirel.api.enums.ModelType
     * #CBSEM_ERROR_TERM} and a {@link com.solrirel.api.enums.ModelType#CBSEM_LATENT_VARIABLE}.
     */
    CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_LV(true, INVERTABLE_CONNECTION, USES_CONSTRAINTS,
        USES_START_VALUES),

    /**
     * A error covariance connection in the CB-SEM model between a {@link com.solrirel.api.enums.ModelType
     * #CBSEM_ERROR_TERM} and a {@link com.solrirel.api.enums.ModelType#CBSEM_STANDARD_MANIFEST_VARIABLE}.
     */
    CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_MV(true, INVERTABLE_CONNECTION, USES_CONSTRAINTS,
        USES_START_VALUES),

    /**
     * A latent variable in a GSCA model.
     */
    GSCA_LATENT_VARIABLE(true, LV, CALCULATION_MODEL_LV, MAY_HAVE_MOVABLE_CHILDREN, MAY_SWITCH_MEASUREMENT_MODE,
            FOLDABLE, EXTERNAL_LABEL, KEYBOARD_TRAVERSABLE),

    /**
     * An indicator (= manifest variable) in a GSCA model.
     */
    GSCA_STANDARD_MANIFEST_VARIABLE(true, MV, CALCULATION_MODEL_MV, MOVE_WITH_LV, FOLD_WITH_LV, MAY_HAVE_MOVABLE_CHILDREN, KEYBOARD_TRAVERSABLE),

    /**
     * The connection between two latent variables in a GSCA analysis.
     */
    GSCA_CONNECTION_BETWEEN_LV_AND_LV(true, INVERTABLE_CONNECTION),

    /**
     * The connection between a latent and a manifest variable in a GSCA analysis.
     */
    GSCA_CONNECTION_BETWEEN_LV_AND_MV(true, INVERTABLE_CONNECTION),

    /**
     * A label for a connection.
     */
    CONNECTION_LABEL(true),

    /**
     * A label for a node that is displayed outside the node itself.
     */
    NODE_EXTERNAL_LABEL(true);

    /**
     * Fixed per constant by the constructor. It is false for ROOT, for the connections from a
     * latent or control variable to a manifest variable and for the two regression connections.
     */
    private boolean selectable;
    /**
     * Holds an empty array for constants declared with only the selectable flag. Only membership
     * is ever tested, so the order of the characteristics does not matter.
     */
    private NodeCharacteristic[] nodeCharacteristics;

    /**
     * The node shapes that are used to visualize nodes of a corresponding model
     * type.
     */
    public enum NodeShape {
        /**
         * Each constant needs a case in both getIcon and getTranslationKey. A constant without one
         * makes that method throw.
         */
        CIRCLE, RECTANGLE, HEXAGON, OCTAGON;

        public SmartIcon getIcon() {
            switch (this) {
                case CIRCLE:
                    return SmartIcon.circleOutline;
                case RECTANGLE:
                    return SmartIcon.squareShape;
                case HEXAGON:
                    return SmartIcon.hexagonShape;
                case OCTAGON:
                    return SmartIcon.octagonShape;
            }

            // Reached only for a constant with no case in the switch above. Java still demands a
            // return or throw after a switch statement over an enum, because it does not treat
            // that statement as exhaustive.
            throw new IllegalArgumentException();
        }

        public ITranslationKey getTranslationKey() {
            switch (this) {
                case CIRCLE:
                    return Messages.Shape_circle;
                case RECTANGLE:
                    return Messages.Shape_rectangle;
                case HEXAGON:
                    return Messages.Shape_hexagon;
                case OCTAGON:
                    return Messages.Shape_octagon;
            }

            // Same fallback as in getIcon; only a constant without a case lands here.
            throw new IllegalArgumentException();
        }
    }

    /**
     * The characteristics may be left out. Varargs then yields an empty array, never null, so
     * hasCharacteristic simply answers false.
     */
    ModelType(boolean selectable, NodeCharacteristic... nodeCharacteristics) {
        this.selectable = selectable;
        this.nodeCharacteristics = nodeCharacteristics;
    }

    /**
     * The order of the checks matters. REGRESSION_DEPENDENT_VARIABLE carries both DEPENDENT and LV
     * and must yield MOVE_WITH_DEPENDENT, which is what REGRESSION_INTERCEPT and
     * REGRESSION_INDEPENDENT_VARIABLE carry. CBSEM_STANDARD_MANIFEST_VARIABLE has MV and yields
     * MOVE_WITH_MV, which CBSEM_ERROR_TERM carries. The result depends only on DEPENDENT, LV and
     * MV, not on MAY_HAVE_MOVABLE_CHILDREN: QUADRATIC_EFFECT still yields MOVE_WITH_LV. Types with
     * none of the three get an empty Optional.
     */
    public Optional<NodeCharacteristic> getCharacteristicOfMovableChildren() {
        if (hasCharacteristic(DEPENDENT)) {
            return Optional.of(MOVE_WITH_DEPENDENT);
        }
        if (hasCharacteristic(LV)) {
            return Optional.of(MOVE_WITH_LV);
        }
        if (hasCharacteristic(MV)) {
            return Optional.of(MOVE_WITH_MV);
        }
        return Optional.empty();
    }

    /**
     * A linear scan over the few characteristics given to the constructor. Identity comparison is
     * exact for enum constants, and a null argument matches nothing and returns false.
     */
    public boolean hasCharacteristic(NodeCharacteristic characteristic) {
        return Arrays.stream(nodeCharacteristics).anyMatch(it -> it == characteristic);
    }

    /**
     * This method returns a human readable description of the model type.
     *
     * @return A human readable description.
     */
    public ITranslationKey getDescription() {
        // Only node types that carry data have a description, and several families share one key.
        // For example, the four latent variable types all map to ModelType_LATENT_VARIABLE. Every
        // other type throws, including all connections, ROOT, DONGLE, POSTIT, the labels and the
        // deprecated types, so callers must check the type before asking.
        switch (this) {
            case LATENT_VARIABLE:
            case PROCESS_MODEL_LATENT_VARIABLE:
            case CBSEM_LATENT_VARIABLE:
            case GSCA_LATENT_VARIABLE:
                return Messages.ModelType_LATENT_VARIABLE;
            case GAUSSIAN_COPULA:
                return Messages.ModelType_GAUSSIAN_COPULA;
            case QUADRATIC_EFFECT:
            case PROCESS_MODEL_QUADRATIC_EFFECT:
                return Messages.ModelType_QUADRATIC_EFFECT;
            case STANDARD_MANIFEST_VARIABLE:
            case PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE:
            case CBSEM_STANDARD_MANIFEST_VARIABLE:
            case GSCA_STANDARD_MANIFEST_VARIABLE:
                return Messages.ModelType_MANIFEST_VARIABLE;
            case REGRESSION_INTERCEPT:
                return Messages.ModelType_INTERCEPT;
            case REGRESSION_INDEPENDENT_VARIABLE:
                return Messages.ModelType_INDEPENDENT_VARIABLE;
            case REGRESSION_DEPENDENT_VARIABLE:
                return Messages.ModelType_DEPENDENT_VARIABLE;
            case PROCESS_MODEL_CONTROL_VARIABLE:
                return Messages.ModelType_PROCESS_MODEL_CONTROL_VARIABLE;
            case CBSEM_ERROR_TERM:
                return Messages.ModelType_ERROR_TERM;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * This method can be used to get a dialog corresponding to the model type. This can be used by
     * controllers for context menu entries or other mechanisms that allow accessing the elements configuration based
     * on the elements model type.
     *
     * @param node     The node instance to manipulate.
     * @param readOnly <code>true</code>, if the contained data must be viewable only. <code>false</code> if changing
     *                 data is allowed.
     * @param expanded <code>true</code>, if the dialog should be expanded from the start on.
     * @return The dialog to be used, or <code>null</code> if there is none for this model type.
     */
    public AbstractDialog<EditDialog> getNewEditDialog(Node node, boolean readOnly,
                                                       boolean expanded) {
        // Node types not listed get null, which callers must handle. This covers ROOT, DONGLE, the
        // labels, the deprecated types and every connection type. hasSettings lists every type
        // handled here except POSTIT.
        switch (this) {
            case LATENT_VARIABLE:
                return new StandardManifestVariableDialog(node, readOnly, expanded);
            case QUADRATIC_EFFECT:
            case GAUSSIAN_COPULA:
            case STANDARD_MANIFEST_VARIABLE:
            case REGRESSION_INTERCEPT:
            case REGRESSION_INDEPENDENT_VARIABLE:
            case REGRESSION_DEPENDENT_VARIABLE:
            case PROCESS_MODEL_CONTROL_VARIABLE:
            case PROCESS_MODEL_LATENT_VARIABLE:
            case PROCESS_MODEL_QUADRATIC_EFFECT:
            case PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE:
            case GSCA_STANDARD_MANIFEST_VARIABLE:
                return new ModelOptionsDialog(node, readOnly, expanded);
            case POSTIT:
                return new ServerLicenseState(node);
            case CBSEM_LATENT_VARIABLE:
                return new CbsemLatentVariableDialog(node, readOnly, expanded);
            case CBSEM_ERROR_TERM:
                return new CbsemErrorTermDialog(node, readOnly, expanded);
            case CBSEM_STANDARD_MANIFEST_VARIABLE:
                return new CbsemStandardManifestVariableDialog(node, readOnly, expanded);
            case GSCA_LATENT_VARIABLE:
                return new GscaManifestVariableDialog(node, readOnly, expanded);
            default:
                return null;
        }
    }

    /**
     * This method can be used to get a dialog corresponding to the model type. This can be used by controllers for
     * context menu entries or other mechanisms that allow accessing the elements configuration based on the elements
     * model type.
     *
     * @param connection The connection instance to manipulate.
     * @param readOnly   <code>true</code>, if the contained data must be viewable only. <code>false</code> if changing
     *                   data is allowed.
     * @param expanded   <code>true</code>, if the dialog should be expanded from the start on.
     * @return The dialog to be used, or <code>null</code> if there is none for this model type.
     */
    public AbstractDialog<AbstractConnectionDialog.ConnectionDialogData> getNewEditDialog(Connection connection,
                                                                      boolean readOnly, boolean expanded) {
        // Only CB-SEM connections have an edit dialog. PLS, process, GSCA and regression
        // connections get null. So do the two CB-SEM error-term connections whose names lack
        // CORRELATION.
        switch (this) {
            case CBSEM_CONNECTION_FOR_MODERATION:
                return new CbsemModerationConnectionDialog(connection, readOnly, expanded);
            case CBSEM_CONNECTION_BETWEEN_LV_AND_LV:
            case CBSEM_CONNECTION_BETWEEN_LV_AND_MV:
            case CBSEM_CONNECTION_BETWEEN_MV_AND_MV:
            case CBSEM_CORRELATION_CONNECTION_BETWEEN_LV_AND_LV:
            case CBSEM_CORRELATION_CONNECTION_BETWEEN_LV_AND_MV:
            case CBSEM_CORRELATION_CONNECTION_BETWEEN_MV_AND_MV:
            case CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_ERROR_TERM:
            case CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_LV:
            case CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_MV:
                return new CbsemConnectionDialog(connection, readOnly, expanded);
            default:
                return null;
        }
    }

    /**
     * This method can be used to identify whether a node type has configurable elements that should be shown in dialogs
     * on the elements own options configuration dialog.
     *
     * @return <code>true</code>, if there are extensive options associated to the currently evaluated node model type.
     */
    public boolean hasSettings() {
        // The listed types are exactly those for which one of the getNewEditDialog overloads
        // returns a dialog, except POSTIT. POSTIT gets a dialog but reports no settings. Every
        // unlisted constant falls out of the switch and returns false.
        switch (this) {
            case LATENT_VARIABLE:
            case QUADRATIC_EFFECT:
            case GAUSSIAN_COPULA:
            case STANDARD_MANIFEST_VARIABLE:
            case REGRESSION_INTERCEPT:
            case REGRESSION_INDEPENDENT_VARIABLE:
            case REGRESSION_DEPENDENT_VARIABLE:
            case PROCESS_MODEL_CONTROL_VARIABLE:
            case PROCESS_MODEL_LATENT_VARIABLE:
            case PROCESS_MODEL_QUADRATIC_EFFECT:
            case PROCESS_MODEL_STANDARD_MANIFEST_VARIABLE:
            case CBSEM_LATENT_VARIABLE:
            case CBSEM_ERROR_TERM:
            case CBSEM_STANDARD_MANIFEST_VARIABLE:
            case CBSEM_CONNECTION_FOR_MODERATION:
            case CBSEM_CONNECTION_BETWEEN_LV_AND_LV:
            case CBSEM_CONNECTION_BETWEEN_LV_AND_MV:
            case CBSEM_CONNECTION_BETWEEN_MV_AND_MV:
            case CBSEM_CORRELATION_CONNECTION_BETWEEN_LV_AND_LV:
            case CBSEM_CORRELATION_CONNECTION_BETWEEN_LV_AND_MV:
            case CBSEM_CORRELATION_CONNECTION_BETWEEN_MV_AND_MV:
            case CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_ERROR_TERM:
            case CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_LV:
            case CBSEM_CORRELATION_CONNECTION_BETWEEN_ERROR_TERM_AND_MV:
            case GSCA_LATENT_VARIABLE:
            case GSCA_STANDARD_MANIFEST_VARIABLE:
                return true;
        }

        return false;
    }

    /**
     * Returns <code>true</code> if this is a connection type.
     *
     * @return <code>true</code> if this is a connection type.
     */
    public boolean isConnectionType() {
        // Classification rests on the constant name alone: any constant whose name contains
        // CONNECTION is a connection type. Renaming a constant therefore changes how it is treated
        // here and in the three checks below.
        return name().contains("CONNECTION"); //$NON-NLS-1$
    }
    
    /**
     * Returns <code>true</code> if this is a correlation connection.
     * 
     * @return <code>true</code> if this is a correlation connection.
     */
    public boolean isCorrelationConnection() {
        // Connection types split into two disjoint groups by name: those whose name contains
        // CORRELATION are handled here, and the rest by isRegularConnection.
        return isConnectionType() && name().contains("CORRELATION"); //$NON-NLS-1$
    }

    /**
     * Returns <code>true</code> if it is a node. Not a connection.
     *
     * @return <code>true</code> if it is a node. Not a connection.
     */
    public boolean isNodeType() {
        // The exact complement of isConnectionType, so ROOT, DONGLE and POSTIT count as nodes.
        return !name().contains("CONNECTION"); //$NON-NLS-1$
    }

    /**
     * Returns <code>true</code> if it is a non correlation connection.
     *
     * @return <code>true</code> if it is a non correlation connection.
     */
    public boolean isRegularConnection() {
        // For example, CBSEM_CONNECTION_BETWEEN_MV_AND_MV is regular, while
        // CBSEM_CORRELATION_CONNECTION_BETWEEN_MV_AND_MV is not.
        return isConnectionType() && !name().contains("CORRELATION"); //$NON-NLS-1$
    }
    
    /**
     * If <code>false</code>, this element is not selectable.
     */
    public boolean isSelectable() {
        return selectable;
    }
}
