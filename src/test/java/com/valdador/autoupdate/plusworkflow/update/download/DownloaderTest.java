/*
 * Checks how Downloader uses the plugin store. A patch already stored under downloads/ plus its id
 * is returned without reading the server, and a download that fails while storing leaves no entry
 * behind. The component first checks and downloads so that a stored patch exists, then the
 * Downloader bean is called directly.
 */
package com.valdador.autoupdate.plusworkflow.update.download;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valdador.autoupdate.plusworkflow.TestSystem;
import com.valdador.autoupdate.plusworkflow.update.UpdateState;
import com.valdador.autoupdate.plusworkflow.update.engine.ComponentUpdate;
import com.valdador.autoupdate.plusworkflow.update.engine.UpdateEngine;
import com.valdador.autoupdate.server.client.api.Patch;
import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginStoreResource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class DownloaderTest {

    @TempDir
    File folder;

    @Test
    void storedPatchIsReusedAndFailedOneIsDropped() throws Exception {
        TestSystem system = new TestSystem(folder, "3.0");
        // There is one patch, from 3.0 to 3.1. Its bytes are kept to compare with what the store
        // returns later.
        File archive = system.patch("proj", "stable", "3.0", "3.1", List.of("lib/b.txt"), List.of(), List.of());
        byte[] bytes = Files.readAllBytes(archive.toPath());
        try (AnnotationConfigApplicationContext context = system.start()) {
            system.configure(context, "proj", "stable");
            ComponentUpdate component = TestSystem.component(context, "plusworkflow");
            component.check();
            component.download();
            // The component's download leaves this patch in the store, which the reuse check below
            // relies on.
            assertEquals(UpdateState.DOWNLOADED, component.state());
            Patch patch = component.getUpdates().getUpdates().get(0);
            Downloads downloads = new Downloads(context.getBean(Plugin.class).getPluginStore());
            Downloader downloader = context.getBean(Downloader.class);
            UpdateEngine engine = context.getBean(UpdateEngine.class);

            // With the server's archive gone, the download can only succeed by returning the
            // stored copy, whose bytes must equal the original.
            archive.delete();
            PluginStoreResource reused = downloader.download(patch, engine.getClient()).get();
            try (InputStream inputStream = reused.getInputStream()) {
                assertArrayEquals(bytes, inputStream.readAllBytes());
            }

            // A folder in the patch's place fails while its stream is read, after storing began.
            archive.mkdir();
            // Deleting the stored copy forces this download to read from the server, where a
            // folder now stands in the archive's place.
            context.getBean(Plugin.class).getPluginStore().delete("downloads/" + patch.getId());
            assertThrows(ExecutionException.class, () -> downloader.download(patch, engine.getClient()).get());
            // The failed download must leave nothing readable for the patch, so patchArchive
            // returns null.
            assertNull(downloads.patchArchive(patch));
        }
    }
}
