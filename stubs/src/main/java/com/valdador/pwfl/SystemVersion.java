// Stand-in for the host system's own version: what the root's .autoupdate held when the host started.
package com.valdador.pwfl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class SystemVersion {

    private static volatile String version;

    private SystemVersion() {
    }

    public static String getVersion() {
        return version;
    }

    static void read(File root) throws IOException {
        File file = new File(root, ".autoupdate");
        version = file.isFile() ? Files.readString(file.toPath(), StandardCharsets.UTF_8) : null;
    }
}
