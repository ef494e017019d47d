/*
 * A project file whose display name is just its file name; everything else is inherited from
 * Project2.
 */
package com.solrirel.activation;

import java.io.File;

public class GenericFile extends Project2 {

    GenericFile(File file, Project context) {
        super(file, context);
    }

    @Override
    public String getDisplayName() {
        return getFileName();
    }
}
