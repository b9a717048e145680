// Stand-in for the patcher's context: the system root and the version its .autoupdate holds.
package com.valdador.autoupdate.patcher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import lombok.SneakyThrows;

public class Context {

    private final File root;

    public Context(File root) {
        this.root = root;
    }

    public File getRoot() {
        return root;
    }

    @SneakyThrows
    public String getCurrentVersion() {
        return Files.readString(new File(root, ".autoupdate").toPath(), StandardCharsets.UTF_8);
    }
}
