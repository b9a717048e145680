/*
 * Adapts one installed plugin to the component-update flow of AbstractComponentUpdate. The key,
 * display name and version come from the wrapped plugin, and the channel comes from the
 * constructor. Updates are auto-confirmed, skip validation, keep no persistent state and cannot be
 * rolled back. Applying an update copies the single downloaded patch archive to a temporary file,
 * hands that file to the plugin's update method, and then deletes it.
 */
package com.valdador.autoupdate.plusworkflow.update.plugin;

import com.google.common.base.Preconditions;
import com.valdador.autoupdate.plusworkflow.update.Changelog;
import com.valdador.autoupdate.plusworkflow.update.download.DownloadQueue;
import com.valdador.autoupdate.plusworkflow.update.download.Downloads;
import com.valdador.autoupdate.plusworkflow.update.engine.UpdateEngine;
import com.valdador.autoupdate.plusworkflow.update.support.AbstractComponentUpdate;
import com.valdador.autoupdate.plusworkflow.update.support.StateSummaryMapper;
import com.valdador.autoupdate.plusworkflow.update.system.Rollback;
import com.valdador.autoupdate.server.client.api.Patch;
import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginStoreResource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import lombok.SneakyThrows;
import org.apache.commons.io.IOUtils;

public class PluginUpdate extends AbstractComponentUpdate {

    private final Plugin plugin;
    private final String channel;

    /**
     * Two plugins are involved here: plugin is the one being updated, while auPlugin only goes to
     * the superclass.
     */
    public PluginUpdate(final Plugin plugin, final Plugin auPlugin, final String channel, final UpdateEngine engine, final DownloadQueue downloadQueue,
            final StateSummaryMapper summaryMapper) {
        super(auPlugin, engine, downloadQueue, summaryMapper);
        this.plugin = plugin;
        this.channel = channel;
        check();
    }

    @Override
    protected boolean autoConfirm() {
        return true;
    }

    @Override
    protected boolean needsValidation() {
        return false;
    }

    @Override
    protected boolean persistentState() {
        return false;
    }

    @Override
    protected boolean validate(final List<Patch> toApply, final Downloads download) {
        return true;
    }

    @Override
    public String key() {
        return plugin.getKey();
    }

    @Override
    protected String getProjectName() {
        return key();
    }

    @Override
    protected String getProjectDisplayName() {
        return plugin.getName();
    }

    @Override
    protected String getChannelName() {
        return channel;
    }

    @Override
    protected String getVersion() {
        return plugin.getVersion();
    }

    @Override
    public Changelog getPendingChangelog() {
        return Changelog.none();
    }

    @Override
    @SneakyThrows
    protected boolean applyUpdates(final List<Patch> toApply, final Downloads download) {
        // Exactly one patch is accepted per apply; an empty list or a list of several patches
        // throws IllegalArgumentException.
        Preconditions.checkArgument(toApply.size() == 1);
        final Patch patch = toApply.get(0);
        final PluginStoreResource patchArchive = download.patchArchive(patch);
        // The plugin key is used as the temp-file prefix, and File.createTempFile rejects prefixes
        // shorter than three characters.
        final File patchFile = File.createTempFile(key(), ".update");
        try {
            // Both streams close before plugin.update runs, so the file is fully written and
            // flushed when the plugin reads it.
            try (InputStream input = patchArchive.getInputStream()) {
                try (OutputStream output = new FileOutputStream(patchFile)) {
                    IOUtils.copy(input, output);
                }
            }
            plugin.update(patchFile);

        } finally {
            // The finally block deletes the temp file whether the update succeeds or throws; the
            // boolean result of delete is ignored.
            patchFile.delete();
        }
        return false;
    }

    @Override
    protected void applyRollback(final Rollback rollback) {
        // Any call throws, which matches having no persistent state to roll back to.
        throw new UnsupportedOperationException();
    }

}
