// Stand-in for the host system's per-plugin storage: a folder, one file an entry.
package com.valdador.plugin.framework;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class PluginStore {

    private final File folder;

    public PluginStore(File folder) {
        this.folder = folder;
    }

    /**
     * Null when nothing is stored under path.
     */
    public PluginStoreResource read(String path) {
        File file = new File(folder, path);
        return file.isFile() ? new PluginStoreResource(file) : null;
    }

    /**
     * Throws FileAlreadyExistsException when something is stored under path.
     */
    public void store(String path, InputStream inputStream) throws IOException {
        store(path, inputStream, false);
    }

    public void store(String path, InputStream inputStream, boolean overwrite) throws IOException {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        if (overwrite) {
            Files.copy(inputStream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.copy(inputStream, file.toPath());
        }
    }

    public void delete(String path) {
        new File(folder, path).delete();
    }
}
