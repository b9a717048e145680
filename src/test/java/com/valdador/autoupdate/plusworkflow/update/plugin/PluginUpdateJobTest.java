/*
 * Checks updates of installed plugins. Each jar under plugins/ becomes a component next to the
 * system, is matched against patches served under its key, and is replaced by the downloaded jar
 * with no confirm step. Every test starts with alpha 1.0 and beta 2.0. Only alpha gets patches,
 * and each patch is itself a plugin jar whose version is the target version.
 */
package com.valdador.autoupdate.plusworkflow.update.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valdador.autoupdate.plusworkflow.TestSystem;
import com.valdador.autoupdate.plusworkflow.update.UpdateState;
import com.valdador.autoupdate.plusworkflow.update.Updates;
import com.valdador.autoupdate.plusworkflow.update.engine.ComponentUpdate;
import com.valdador.plugin.framework.Plugin;
import com.valdador.pwfl.Host;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class PluginUpdateJobTest {

    @TempDir
    File folder;

    private TestSystem system;
    private File alphaJar;

    @BeforeEach
    void twoInstalledPlugins() throws Exception {
        system = new TestSystem(folder, "3.0");
        alphaJar = new File(system.root, "plugins/alpha.jar");
        TestSystem.plugin(alphaJar, "alpha", "1.0");
        TestSystem.plugin(new File(system.root, "plugins/beta.jar"), "beta", "2.0");
    }

    private void serve(String from, String to) throws Exception {
        // The patch is served as alpha/release/from_to.zip and is a plugin jar that reports
        // version to.
        TestSystem.plugin(new File(system.server, "alpha/release/" + from + "_" + to + ".zip"), "alpha", to);
    }

    private static List<ComponentUpdate> configuredComponents(TestSystem system, AnnotationConfigApplicationContext context) throws Exception {
        // Configures for proj and stable and returns every component the host lists at that
        // moment.
        system.configure(context, "proj", "stable");
        return Host.components(context);
    }

    @Test
    void pluginIsListedDownloadedAndUpdatedWithoutConfirm() throws Exception {
        serve("1.0", "1.1");
        try (AnnotationConfigApplicationContext context = system.start()) {
            List<ComponentUpdate> components = configuredComponents(system, context);
            // There are three keys: plusworkflow for the system, plus one per jar taken from the
            // key in its plugin.properties.
            assertEquals(Set.of("plusworkflow", "alpha", "beta"), components.stream().map(ComponentUpdate::key).collect(Collectors.toSet()));
            Updates alpha = TestSystem.component(context, "alpha").getUpdates();
            assertEquals("Plugin alpha", alpha.getDisplayName());
            assertEquals("1.0", alpha.getCurrentVersion());
            assertEquals(PluginsUpdater.RELEASE_CHANNEL, alpha.getChannel());
            // alpha's only patch starts at its current 1.0, so it is offered right after
            // configuring, without a check call.
            assertEquals(UpdateState.UPDATES_AVAILABLE, alpha.getState());
            assertEquals(UpdateState.NO_UPDATES, TestSystem.component(context, "beta").state());

            ComponentUpdate component = TestSystem.component(context, "alpha");
            component.download();
            // apply reaches UP_TO_DATE with no confirm call, and the jar on disk then reports 1.1.
            component.apply("1.1");
            assertEquals(UpdateState.UP_TO_DATE, component.state());
            assertEquals("1.1", component.getUpdates().getCurrentVersion());
            assertEquals("1.1", new Plugin(alphaJar, folder).getVersion());
            // No file whose name starts with alpha and ends with .update may remain in the system
            // temp folder once apply is done.
            File[] temporary = new File(System.getProperty("java.io.tmpdir")).listFiles((dir, name) -> name.startsWith("alpha") && name.endsWith(".update"));
            assertEquals(0, temporary.length);

            // Once beta's jar is deleted, the next lookup no longer finds its component.
            new File(system.root, "plugins/beta.jar").delete();
            assertNull(TestSystem.component(context, "beta"));
        }
    }

    @Test
    void onePatchIsAppliedAtATime() throws Exception {
        // These are two chained patches: 1.0 to 1.1, then 1.1 to 1.2.
        serve("1.0", "1.1");
        serve("1.1", "1.2");
        try (AnnotationConfigApplicationContext context = system.start()) {
            configuredComponents(system, context);
            ComponentUpdate component = TestSystem.component(context, "alpha");
            component.download();
            // Reaching 1.2 from 1.0 would take both patches. That apply ends in ERROR and alpha
            // stays at 1.0.
            component.apply("1.2");
            assertEquals(UpdateState.ERROR, component.state());
            assertEquals("1.0", component.getUpdates().getCurrentVersion());
            // After a fresh check, applying only 1.1 succeeds. The state returns to
            // UPDATES_AVAILABLE because the 1.1 to 1.2 patch is still offered.
            component.check();
            component.download();
            component.apply("1.1");
            assertEquals(UpdateState.UPDATES_AVAILABLE, component.state());
            assertEquals("1.1", component.getUpdates().getCurrentVersion());
        }
    }
}
