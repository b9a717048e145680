// Stand-in for the patch library's archive: a zip holding meta.json and index.json.
package com.valdador.autoupdate.patch.plusworkflow.archive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Archive implements AutoCloseable {

    private final File file;
    private ZipFile zip;

    public Archive(File file) {
        this.file = file;
    }

    public void open() throws IOException {
        zip = new ZipFile(file);
    }

    public Meta getMeta() throws IOException {
        return read("meta.json", Meta.class);
    }

    public Index getIndex() throws IOException {
        return read("index.json", Index.class);
    }

    private <T> T read(String name, Class<T> type) throws IOException {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) {
            throw new IOException("The archive " + file + " has no " + name);
        }
        try (InputStream inputStream = zip.getInputStream(entry)) {
            return ArchiveUtils.OBJECT_MAPPER.readValue(inputStream, type);
        }
    }

    @Override
    public void close() throws IOException {
        if (zip != null) {
            zip.close();
        }
    }
}
