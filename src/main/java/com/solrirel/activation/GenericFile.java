package com.solrirel.activation;

import java.io.File;

public class GenericFile extends BaseFile implements Link {

    GenericFile(File file, FileContext context) {
        super(file, context);
    }

    @Override
    public String getDisplayName() {
        return getFileName();
    }
}
