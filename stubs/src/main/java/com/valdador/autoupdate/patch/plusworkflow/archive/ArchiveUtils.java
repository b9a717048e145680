// Stand-in for the patch library's archive helpers: reads a patch zip given as a stream.
package com.valdador.autoupdate.patch.plusworkflow.archive;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ArchiveUtils {

    static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private ArchiveUtils() {
    }

    public static Index readIndex(InputStream inputStream) throws IOException {
        ZipInputStream zip = new ZipInputStream(inputStream);
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            if (entry.getName().equals("index.json")) {
                return OBJECT_MAPPER.readValue(zip.readAllBytes(), Index.class);
            }
        }
        throw new IOException("The archive has no index.json");
    }
}
