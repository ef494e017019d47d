/*
 * A manifest variable node holding a name, a data source and an availability flag. It reports
 * itself enabled exactly when it is available.
 */
package com.solrirel.legacy.importer;

import com.solrirel.api.enums.ModelType;

final class StandardManifestVariable extends ModelNode {

    public static final String DATA_COLUMN_KEY = "ManifestVariable.DataColumn";

    public static final String DATA_COLUMN_AVAILABLE_KEY = "ManifestVariable.DataColumnAvailable";

    private String name;

    private DataSource dataSource;

    /**
     * Starts true, so a new variable counts as available and enabled until setAvailable(false) is
     * called.
     */
    private boolean available = true;

    StandardManifestVariable() {
        super(ModelType.STANDARD_MANIFEST_VARIABLE);
    }

    /**
     * parent must not be null because its fold state is read. The name serves as both caption and
     * name, and the node starts hidden when the parent is folded.
     */
    StandardManifestVariable(String name, LatentVariable parent) {
        super(ModelType.STANDARD_MANIFEST_VARIABLE);
        setLatentVariable(parent);
        setCaption(name);
        setName(name);
        setVisible(!parent.isFolded());
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isAvailable() {
        return available;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ModelType getModelType() {
        return ModelType.STANDARD_MANIFEST_VARIABLE;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public boolean isEnabled() {
        return isAvailable();
    }
}
