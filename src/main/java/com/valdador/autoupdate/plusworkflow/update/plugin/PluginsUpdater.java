/*
 * Gives the update engine one PluginUpdate per installed plugin, all on the release channel. Each
 * getComponents call first reconciles a concurrent cache keyed by plugin key. It adds entries for
 * newly listed plugins and drops entries whose plugin is no longer installed. It then returns a
 * copied list.
 */
package com.valdador.autoupdate.plusworkflow.update.plugin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdador.autoupdate.plusworkflow.update.download.DownloadQueue;
import com.valdador.autoupdate.plusworkflow.update.engine.ComponentUpdate;
import com.valdador.autoupdate.plusworkflow.update.engine.ComponentUpdater;
import com.valdador.autoupdate.plusworkflow.update.engine.UpdateEngine;
import com.valdador.autoupdate.plusworkflow.update.support.StateSummaryMapper;
import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginFramework;

import java.util.Collection;
import java.util.concurrent.ConcurrentMap;

import lombok.AllArgsConstructor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class PluginsUpdater implements ComponentUpdater {

    public static final String RELEASE_CHANNEL = "release";

    /**
     * This plugin is passed as the auPlugin argument to every PluginUpdate created here.
     */
    private final Plugin plugin;
    private final PluginFramework plugins;
    private final UpdateEngine engine;
    private final DownloadQueue downloadQueue;
    private final StateSummaryMapper summaryMapper;
    /**
     * Entries survive across calls, so a plugin keeps the same PluginUpdate instance for as long
     * as it stays installed.
     */
    private final ConcurrentMap<String, PluginUpdate> pluginUpdates = Maps.newConcurrentMap();

    @Override
    public Collection<ComponentUpdate> getComponents() {
        sync();
        // The copy gives callers a list that later syncs do not change.
        return Lists.<ComponentUpdate> newArrayList(pluginUpdates.values());
    }

    private void sync() {
        for (final Plugin plugin : plugins.getPlugins()) {
            if (!pluginUpdates.containsKey(plugin.getKey())) {
                // If another thread adds the key between the check and the put, putIfAbsent keeps
                // that first instance and the newly built one is discarded.
                pluginUpdates.putIfAbsent(plugin.getKey(), new PluginUpdate(plugin, this.plugin, RELEASE_CHANNEL, engine, downloadQueue, summaryMapper));
            }
        }
        // Removing during iteration over a ConcurrentMap key set is allowed; its iterator is
        // weakly consistent and does not throw ConcurrentModificationException.
        for (final String key : pluginUpdates.keySet()) {
            if (!plugins.isInstalled(key)) {
                pluginUpdates.remove(key);
            }
        }
    }

}
