package com.solrirel.licensecheck;

/**
 * A report item shown as a group of tables (a report section lists them as its groups).
 */
public interface TableItem extends ChartDescriptor {
}
