package com.valdador.autoupdate.plusworkflow.update.download;

import com.valdador.plugin.framework.PluginStoreResource;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import lombok.SneakyThrows;
import lombok.Value;

/**
 * The downloads of one set of patches, running in the background.
 */
@Value
public class Download {

    List<Future<PluginStoreResource>> patches;

    /**
     * Returns when every patch is stored; throws what the first failed download threw.
     */
    @SneakyThrows
    public void await() {
        for (Future<PluginStoreResource> patch : patches) {
            try {
                patch.get();
            } catch (ExecutionException e) {
                throw e.getCause();
            }
        }
    }
}
