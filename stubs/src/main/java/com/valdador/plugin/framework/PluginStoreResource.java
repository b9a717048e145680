// Stand-in for the host system's plugin store entry: a file in the store's folder.
package com.valdador.plugin.framework;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class PluginStoreResource {

    private final File file;

    PluginStoreResource(File file) {
        this.file = file;
    }

    public InputStream getInputStream() throws IOException {
        return Files.newInputStream(file.toPath());
    }
}
