// Stand-in for the host system's plugin framework: the plugin jars in one folder.
package com.valdador.plugin.framework;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

public class PluginFramework {

    private final File pluginsFolder;
    private final File storesFolder;

    public PluginFramework(File pluginsFolder, File storesFolder) {
        this.pluginsFolder = pluginsFolder;
        this.storesFolder = storesFolder;
    }

    @SneakyThrows
    public List<Plugin> getPlugins() {
        List<Plugin> plugins = new ArrayList<>();
        File[] jars = pluginsFolder.listFiles((folder, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            plugins.add(new Plugin(jar, storesFolder));
        }
        return plugins;
    }

    public boolean isInstalled(String key) {
        return getPlugins().stream().anyMatch(plugin -> plugin.getKey().equals(key));
    }
}
