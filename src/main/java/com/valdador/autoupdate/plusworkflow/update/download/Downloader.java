/*
 * Fetches a patch's bytes into the plugin store under "downloads/<patch id>", reusing a copy
 * already stored there. The asynchronous download method checks the store first and streams from
 * the update server only when nothing is stored. It then reads the stored resource back and wraps
 * it in a Future. If the server stream fails, the partly written entry is deleted before the error
 * is rethrown.
 */
package com.valdador.autoupdate.plusworkflow.update.download;

import com.valdador.autoupdate.server.client.UpdateServerClient;
import com.valdador.autoupdate.server.client.api.Patch;
import com.valdador.autoupdate.server.client.api.Patches;
import com.valdador.plugin.framework.PluginStore;
import com.valdador.plugin.framework.PluginStoreResource;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Future;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.AsyncResult;
import org.springframework.stereotype.Component;

@Component
public class Downloader {

    private static final Logger log = LoggerFactory.getLogger(Downloader.class);

    @Autowired
    private PluginStore store;

    @Async
    public Future<PluginStoreResource> download(final Patch patch, final UpdateServerClient client) {
        final String path = patchPath(patch);
        // A null result counts as "not yet downloaded"; any non-null resource is returned as is,
        // without contacting the server.
        PluginStoreResource downloaded = store.read(path);
        if (downloaded == null) {
            log.info("Downloading patch {} from server and storing in {}", patch, path);
            downloadFromServer(client, path, patch);
            // The store is read again after writing, so the Future carries the freshly stored
            // resource rather than the server stream.
            downloaded = store.read(path);
        }
        log.info("Patch {} has been downloaded", patch);
        return new AsyncResult<>(downloaded);
    }

    @SneakyThrows
    private void downloadFromServer(final UpdateServerClient client, final String path, final Patch patch) {
        try {
            client.patches().download(patch, new Patches.PatchStreamConsumer() {
                @Override
                public void accept(final InputStream inputStream) throws IOException {
                    log.info("Storing patch {} in plugin store under {}", patch, path);
                    store.store(path, inputStream);
                    log.info("Patch {} stored under {}", patch, path);
                }
            });
        } catch (final IOException e) {
            // Removing the partial entry keeps a later download call from finding it and returning
            // it as a finished patch.
            store.delete(path);
            throw e;
        }
    }

    private String patchPath(final Patch patch) {
        // For example, a patch with id 42 is stored under "downloads/42".
        return "downloads/" + patch.getId();
    }

}
