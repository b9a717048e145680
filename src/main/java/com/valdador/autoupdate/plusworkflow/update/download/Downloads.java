package com.valdador.autoupdate.plusworkflow.update.download;

import com.valdador.autoupdate.server.client.api.Patch;
import com.valdador.plugin.framework.PluginStore;
import com.valdador.plugin.framework.PluginStoreResource;

/**
 * The patch archives that Downloader has stored in the plugin store.
 */
public class Downloads {

    private final PluginStore store;

    public Downloads(PluginStore store) {
        this.store = store;
    }

    /**
     * Null when the patch has not been downloaded.
     */
    public PluginStoreResource patchArchive(Patch patch) {
        return store.read("downloads/" + patch.getId());
    }
}
