/*
 * Keeps the update configuration that every component shares. The constructor loads it from the
 * plugin store entry "config", setConfig writes it back there, and getClient builds an update
 * server client from it. The config field stays null until a configuration has been stored, and
 * getClient refuses to work before then.
 */
package com.valdador.autoupdate.plusworkflow.update.engine;

import com.google.common.base.Preconditions;
import com.valdador.autoupdate.plusworkflow.config.Config;
import com.valdador.autoupdate.server.client.UpdateServerClient;
import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginStore;
import com.valdador.plugin.framework.PluginStoreResource;

import java.io.InputStream;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Holds the configuration that every component update uses, kept in the plugin's store so a
 * restart finds it again.
 */
@Component
public class UpdateEngine {

    private static final Logger log = LoggerFactory.getLogger(UpdateEngine.class);
    /**
     * The constructor reads this entry and setConfig writes it, so both must use the same path or
     * a stored configuration is not found on the next start.
     */
    private static final String CONFIG_PATH = "config";

    private final PluginStore store;
    /**
     * Null means unconfigured. It is volatile so that a config set on one thread is seen by
     * getConfig and getClient on other threads.
     */
    private volatile Config config;

    @Autowired
    @SneakyThrows
    public UpdateEngine(Plugin plugin) {
        this.store = plugin.getPluginStore();
        PluginStoreResource stored = store.read(CONFIG_PATH);
        // A missing entry leaves config null. A stored entry that Config.load cannot read makes
        // construction fail, because SneakyThrows passes the exception on.
        if (stored != null) {
            try (InputStream inputStream = stored.getInputStream()) {
                this.config = Config.load(inputStream);
            }
        }
    }

    public boolean isConfigured() {
        return config != null;
    }

    public Config getConfig() {
        return config;
    }

    public void setConfig(Config config) {
        // The configuration is saved before the field is set, so if save throws, the field keeps
        // the previous configuration and nothing is logged.
        config.save(inputStream -> store.store(CONFIG_PATH, inputStream, true));
        this.config = config;
        log.info("Configured {}", config);
    }

    public UpdateServerClient getClient() {
        // Callers before configuration get IllegalStateException here. Otherwise a new client is
        // built on each call from the current config.
        Preconditions.checkState(isConfigured(), "The update engine is not configured");
        return new UpdateServerClient(config.getServerUrl(), config.getApiToken(), config.getEnvironment());
    }
}
