// Stand-in for the host system's plugin: a jar holding plugin.properties (key, name, version).
package com.valdador.plugin.framework;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;

public class Plugin {

    private final File jar;
    private final File storesFolder;
    private final Properties properties = new Properties();

    /**
     * A jar of null is the plugin on the host's class path; each plugin's store is the folder
     * named by its key under storesFolder.
     */
    public Plugin(File jar, File storesFolder) throws IOException {
        this.jar = jar;
        this.storesFolder = storesFolder;
        read();
    }

    private void read() throws IOException {
        properties.clear();
        try (InputStream inputStream = getResource("plugin.properties").getInputStream()) {
            properties.load(inputStream);
        }
    }

    public String getKey() {
        return properties.getProperty("key");
    }

    public String getName() {
        return properties.getProperty("name");
    }

    public String getVersion() {
        return properties.getProperty("version");
    }

    public PluginStore getPluginStore() {
        return new PluginStore(new File(storesFolder, getKey()));
    }

    public Resource getResource(String name) throws IOException {
        return jar == null ? new ClassPathResource(name) : new UrlResource("jar:" + jar.toURI() + "!/" + name);
    }

    /**
     * Installs the given jar in place of this plugin's and reads it again.
     */
    public void update(File file) throws IOException {
        Files.copy(file.toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
        read();
    }
}
