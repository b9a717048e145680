/*
 * Builds a throwaway installation for tests. It has a root folder with a plugins folder and an
 * optional .autoupdate version file, and a sibling server folder holding patch archives laid out
 * by project, channel and version pair. start boots the host on the root, configure points the
 * plugin at the server folder through the host's configure command, and component finds a
 * component by key. Patch, backup and plugin archives are small zip files built from in-memory
 * text entries.
 */
package com.valdador.autoupdate.plusworkflow;

import com.valdador.autoupdate.plusworkflow.update.engine.ComponentUpdate;
import com.valdador.pwfl.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * A system root and an update server folder on disk, with the host program started on the root.
 */
public class TestSystem {

    public final File root;
    public final File server;

    public TestSystem(File folder, String version) throws IOException {
        root = new File(folder, "root");
        server = new File(folder, "server");
        new File(root, "plugins").mkdirs();
        server.mkdirs();
        // A null version writes no .autoupdate file, so the root has no recorded version.
        if (version != null) {
            Files.writeString(new File(root, ".autoupdate").toPath(), version);
        }
    }

    public AnnotationConfigApplicationContext start() throws IOException {
        return Host.start(root);
    }

    /**
     * Configures the started plugin for project and channel of this server, through the host's
     * configure command.
     */
    public void configure(AnnotationConfigApplicationContext context, String project, String channel) throws IOException {
        // The config file is written to the folder given to the constructor, beside root and
        // server, so it lies outside the system root.
        File config = new File(root.getParentFile(), "config.json");
        // Values are pasted into the JSON without escaping, so project and channel must not
        // contain quotes or backslashes. serverUrl is the file URI of the server folder that patch
        // writes archives into.
        Files.writeString(config.toPath(), "{\"systemProject\":\"" + project + "\",\"systemChannel\":\"" + channel
                + "\",\"serverUrl\":\"" + server.toURI() + "\",\"apiToken\":{\"token\":\"t0k3n\"},\"environment\":{\"env\":\"test\"}}");
        Host.run(context, new String[] {"configure", config.getPath()});
    }

    public static ComponentUpdate component(AnnotationConfigApplicationContext context, String key) {
        // Returns null when no component has the key, which is how tests check that a component
        // has gone.
        return Host.components(context).stream().filter(component -> component.key().equals(key)).findFirst().orElse(null);
    }

    public File patch(String project, String channel, String from, String to, List<String> added, List<String> deleted,
            List<String> updated) throws IOException {
        // For example proj, stable, 3.0 and 3.1 give server/proj/stable/3.0_3.1.zip.
        File file = new File(server, project + "/" + channel + "/" + from + "_" + to + ".zip");
        archive(file, from, to, added, deleted, updated);
        return file;
    }

    public static void archive(File file, String from, String to, List<String> added, List<String> deleted, List<String> updated)
            throws IOException {
        // meta.json carries the from and to versions, and index.json lists the added, deleted and
        // updated paths.
        zip(file, Map.of("meta.json", "{\"fromVersion\":\"" + from + "\",\"toVersion\":\"" + to + "\"}",
                "index.json", "{\"added\":" + json(added) + ",\"deleted\":" + json(deleted) + ",\"updated\":" + json(updated) + "}"));
    }

    /**
     * A plugin jar, as the host reads it.
     */
    public static void plugin(File jar, String key, String version) throws IOException {
        zip(jar, Map.of("plugin.properties", "key=" + key + "\nname=Plugin " + key + "\nversion=" + version + "\n"));
    }

    private static String json(List<String> paths) {
        // Paths are quoted but not escaped, so List.of("a", "b") becomes ["a","b"]. An empty list
        // needs its own case, since the join alone would give [""].
        return paths.isEmpty() ? "[]" : "[\"" + String.join("\",\"", paths) + "\"]";
    }

    private static void zip(File file, Map<String, String> entries) throws IOException {
        // Missing parent folders, such as server/proj/stable, are created before writing.
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
