/*
 * A file-backed model entry: its file, path and names, its FileContext, a Project from getFileType
 * and a URL, plus name checking, renaming and refreshing.
 */
package com.solrirel.activation;

import java.io.File;
import java.net.URL;

public interface ModelFile extends FileEntity {
    boolean isAllowedName(String newFileName);

    void refresh();


    File getFile();

    String getFilePath();

    String getName();

    String getDisplayName();

    FileContext getFileContext();

    Project getFileType();

    URL getUrl();

    void rename(String newFileName);
}
