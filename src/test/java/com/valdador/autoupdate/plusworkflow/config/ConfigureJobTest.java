/*
 * Checks that a configuration given to the host's configure command is stored and read back after
 * a restart, for both a properties file and a JSON file. Each test starts the host twice on the
 * same root, configuring in the first context and reading UpdateEngine's config in the second.
 * What is checked is therefore what the plugin store kept.
 */
package com.valdador.autoupdate.plusworkflow.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.valdador.autoupdate.plusworkflow.TestSystem;
import com.valdador.autoupdate.plusworkflow.update.engine.UpdateEngine;
import com.valdador.autoupdate.server.client.ApiToken;
import com.valdador.autoupdate.server.client.Environment;
import com.valdador.pwfl.Host;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class ConfigureJobTest {

    @TempDir
    File folder;

    @Test
    void propertiesConfigIsKeptAcrossARestart() throws Exception {
        TestSystem system = new TestSystem(folder, "3.0");
        File settings = new File(folder, "settings.properties");
        // The asserts below show the key mapping: update.project to systemProject, update.channel
        // to systemChannel, update.client.env to the environment and update.client.apiToken to the
        // token. No server URL is given.
        Files.writeString(settings.toPath(), "update.project=proj\nupdate.channel=stable\nupdate.client.env=prod\nupdate.client.apiToken=secret\n");
        try (AnnotationConfigApplicationContext context = system.start()) {
            // A fresh root has no stored config, so the engine starts unconfigured.
            assertFalse(context.getBean(UpdateEngine.class).isConfigured());
            Host.run(context, new String[] {"configure", settings.getPath()});
        }
        try (AnnotationConfigApplicationContext context = system.start()) {
            Config config = context.getBean(UpdateEngine.class).getConfig();
            assertEquals("proj", config.getSystemProject());
            assertEquals("stable", config.getSystemChannel());
            assertEquals(ApiToken.of("secret"), config.getApiToken());
            assertEquals(Environment.builder().env("prod").build(), config.getEnvironment());
            // With no server URL in the file, the default address is used, and this test requires
            // that default to use https.
            assertEquals(URI.create(Config.DEFAULT_ADDR), config.getServerUrl());
            assertEquals("https", config.getServerUrl().getScheme());
            // The system component's updates take their name from the configured project.
            assertEquals("proj", TestSystem.component(context, "plusworkflow").getUpdates().getName());
        }
    }

    @Test
    void jsonConfigKeepsItsServerUrlOrFallsBackToTheDefault() throws Exception {
        TestSystem system = new TestSystem(folder, "3.0");
        File json = new File(folder, "settings.json");
        try (AnnotationConfigApplicationContext context = system.start()) {
            // configure writes a serverUrl pointing at the server folder, and that URL is kept.
            system.configure(context, "proj", "stable");
            assertEquals(system.server.toURI(), context.getBean(UpdateEngine.class).getConfig().getServerUrl());
            // The second JSON file has no serverUrl. Reconfiguring with it replaces the earlier
            // URL with the default instead of keeping it, as the restarted context shows.
            Files.writeString(json.toPath(), "{\"systemProject\":\"proj\",\"systemChannel\":\"stable\"}");
            Host.run(context, new String[] {"configure", json.getPath()});
        }
        try (AnnotationConfigApplicationContext context = system.start()) {
            assertEquals(URI.create(Config.DEFAULT_ADDR), context.getBean(UpdateEngine.class).getConfig().getServerUrl());
        }
    }
}
