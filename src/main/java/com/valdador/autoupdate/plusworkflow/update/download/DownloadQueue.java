/*
 * Starts one download per available patch and gathers their futures into a Download, which a
 * caller can later await. schedule itself never waits on any future, so it returns once every
 * patch has been handed to the downloader.
 */
package com.valdador.autoupdate.plusworkflow.update.download;

import com.valdador.autoupdate.server.client.UpdateServerClient;
import com.valdador.autoupdate.server.client.api.AvailableUpdates;
import com.valdador.autoupdate.server.client.api.Patch;
import com.valdador.plugin.framework.PluginStoreResource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import lombok.AllArgsConstructor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class DownloadQueue {

    private final Downloader downloader;

    /**
     * Hands every available patch to the downloader, which fetches them in the background.
     */
    public Download schedule(AvailableUpdates updates, UpdateServerClient client) {
        List<Future<PluginStoreResource>> patches = new ArrayList<>();
        // Futures keep the order the server lists the patches in, so Download.await rethrows the
        // failure of the earliest listed patch that failed, even if a later one failed first. An
        // empty patch list gives a Download whose await returns at once.
        for (Patch patch : updates.getPatches()) {
            patches.add(downloader.download(patch, client));
        }
        return new Download(patches);
    }
}
