// Stand-in for the update server's patch download: streams the patch's file from the server folder.
package com.valdador.autoupdate.server.client.api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class Patches {

    private final File serverFolder;

    public Patches(File serverFolder) {
        this.serverFolder = serverFolder;
    }

    public void download(Patch patch, PatchStreamConsumer consumer) throws IOException {
        try (InputStream inputStream = Files.newInputStream(new File(serverFolder, patch.path()).toPath())) {
            consumer.accept(inputStream);
        }
    }

    public interface PatchStreamConsumer {

        void accept(InputStream inputStream) throws IOException;
    }
}
