/*
 * Drives the plusworkflow system component through its update states against a server folder
 * holding two chained patches for project proj on channel stable, 3.0 to 3.1 and 3.1 to 3.2, on a
 * root at version 3.0. Each step calls check, download, apply, confirm or cancel on a component
 * taken from a Spring context started on the temporary root. It then asserts the resulting state,
 * the published properties and the files left under .patcher. Several tests close one context and
 * start another on the same root, so whatever must survive a restart is read back from disk.
 */
package com.valdador.autoupdate.plusworkflow.update.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.autoupdate.patch.plusworkflow.ValidationResult;
import com.valdador.autoupdate.patcher.Context;
import com.valdador.autoupdate.patcher.PatcherPlan;
import com.valdador.autoupdate.plusworkflow.TestSystem;
import com.valdador.autoupdate.plusworkflow.update.Changelog;
import com.valdador.autoupdate.plusworkflow.update.UpdateState;
import com.valdador.autoupdate.plusworkflow.update.Updates;
import com.valdador.autoupdate.plusworkflow.update.engine.ComponentUpdate;
import com.valdador.autoupdate.server.client.api.Patch;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class SystemUpdateJobTest {

    @TempDir
    File folder;

    private TestSystem system;

    /**
     * Runs before every test, so each test gets a fresh root and server. lib/a.txt must exist
     * because the changelog assertions show the 3.0 to 3.1 patch updating it and the 3.1 to 3.2
     * patch deleting it. This means the three lists are added, deleted, updated, in that order.
     */
    @BeforeEach
    void serverWithTwoPatches() throws Exception {
        system = new TestSystem(folder, "3.0");
        Files.createDirectories(new File(system.root, "lib").toPath());
        Files.writeString(new File(system.root, "lib/a.txt").toPath(), "a");
        system.patch("proj", "stable", "3.0", "3.1", List.of("lib/b.txt"), List.of(), List.of("lib/a.txt"));
        system.patch("proj", "stable", "3.1", "3.2", List.of("lib/c.txt"), List.of("lib/a.txt"), List.of());
    }

    /**
     * Configures proj on the given channel and runs one check, so the returned component's state
     * and updates already reflect the server.
     */
    private ComponentUpdate configuredSystem(AnnotationConfigApplicationContext context, String channel) throws Exception {
        system.configure(context, "proj", channel);
        ComponentUpdate component = TestSystem.component(context, "plusworkflow");
        component.check();
        return component;
    }

    /**
     * Download builds on a check of stable, which found both patches.
     */
    private ComponentUpdate downloadedSystem(AnnotationConfigApplicationContext context) throws Exception {
        ComponentUpdate component = configuredSystem(context, "stable");
        component.download();
        return component;
    }

    @Test
    void checkReportsEachOutcome() throws Exception {
        try (AnnotationConfigApplicationContext context = system.start()) {
            Updates updates = configuredSystem(context, "stable").getUpdates();
            assertEquals(UpdateState.UPDATES_AVAILABLE, updates.getState());
            assertEquals("3.2", updates.getNewestVersion());
            assertEquals("3.0", updates.getCurrentVersion());
            assertEquals("3.0", updates.getProperties().get("systemVersion"));
            // The chain follows from the current version: 3.0_3.1 starts at 3.0, its target 3.1
            // starts 3.1_3.2, and nothing starts at 3.2, so the newest version is 3.2.
            assertEquals(List.of("3.1", "3.2"), updates.getUpdates().stream().map(Patch::getToVersion).collect(Collectors.toList()));
            assertEquals("Version 3.2 is available.", updates.getStateSummary());
            assertNotNull(updates.getLastCheck());
            // beta has no folder on the server, so this check finds no patches at all.
            assertEquals(UpdateState.NO_UPDATES, configuredSystem(context, "beta").state());
        }
        // Each start reads the root afresh, so the next check starts from 3.2, where no patch
        // begins.
        Files.writeString(new File(system.root, ".autoupdate").toPath(), "3.2");
        try (AnnotationConfigApplicationContext context = system.start()) {
            assertEquals(UpdateState.UP_TO_DATE, configuredSystem(context, "stable").state());
        }
        // Without .autoupdate the root has no version to check from, and the component reports
        // ERROR instead of throwing.
        new File(system.root, ".autoupdate").delete();
        try (AnnotationConfigApplicationContext context = system.start()) {
            assertEquals(UpdateState.ERROR, configuredSystem(context, "stable").state());
        }
    }

    @Test
    void updateIsPostponedKeptAcrossARestartAndCancelled() throws Exception {
        // Context only keeps the root, so it can be made before any start and still sees the files
        // written later.
        Context patcher = new Context(system.root);
        File pending = new File(system.root, ".patcher/pending");
        Date applyAfter = new Date(System.currentTimeMillis() + 3_600_000);
        try (AnnotationConfigApplicationContext context = system.start()) {
            ComponentUpdate component = downloadedSystem(context);
            assertEquals(UpdateState.DOWNLOADED, component.state());
            // Asking for 3.2 picks both patches, 3.0 to 3.1 and then 3.1 to 3.2.
            component.apply("3.2");
            assertEquals(UpdateState.READY, component.state());
            // The result is valid although the second patch starts at 3.1 while the root is still
            // at 3.0. With the Validator shown, checking that patch would fail the version test,
            // so only the first picked patch is validated.
            assertTrue(((ValidationResult) component.getUpdates().getProperties().get("validationResult")).valid());
            // The changelog merges both patches: b added by the first and c by the second, a
            // deleted by the second and updated by the first.
            Changelog changelog = component.getPendingChangelog();
            assertEquals(List.of("lib/b.txt", "lib/c.txt"), changelog.getAdded());
            assertEquals(List.of("lib/a.txt"), changelog.getDeleted());
            assertEquals(List.of("lib/a.txt"), changelog.getUpdated());
            // Confirming with a date postpones instead of applying: a plan is written for the
            // patcher.
            component.confirm(applyAfter);
            assertEquals(UpdateState.POSTPONED_UPDATE, component.state());
            assertEquals(applyAfter, component.getUpdates().getProperties().get("applyAfter"));
            List<Patch> patches = component.getUpdates().getUpdates();
            PatcherPlan plan = PatcherPlan.load(patcher).get();
            // Patch ids are listed in apply order.
            assertEquals(List.of(patches.get(0).getId(), patches.get(1).getId()), plan.getPatches());
            assertEquals(system.server.toURI(), plan.getServerURI());
            assertEquals("t0k3n", plan.getClient().getToken().getToken());
            assertEquals("test", plan.getClient().getEnvironment().getEnv());
            // The plan keeps the version the root has before patching, not the target.
            assertEquals("3.0", plan.getVersion());
            // PatcherPlan's plain ObjectMapper writes a Date as epoch milliseconds, so it reads
            // back equal.
            assertEquals(applyAfter, plan.getApplyAfter());
            // One pending file per picked patch.
            assertEquals(2, pending.list().length);
            assertTrue(new File(system.root, ".patcher/patcher.jar").isFile());
        }
        // The new context finds the postponed update from the plan and pending files alone, with
        // no check run.
        try (AnnotationConfigApplicationContext context = system.start()) {
            ComponentUpdate component = TestSystem.component(context, "plusworkflow");
            assertEquals(UpdateState.POSTPONED_UPDATE, component.state());
            assertEquals(List.of("lib/b.txt", "lib/c.txt"), component.getPendingChangelog().getAdded());
            component.cancel();
            assertEquals(0, pending.list().length);
            assertFalse(PatcherPlan.load(patcher).isPresent());
            assertEquals(UpdateState.UPDATES_AVAILABLE, component.state());
        }
    }

    @Test
    void postponedUpdateWhosePlanIsGoneIsCancelledAtStart() throws Exception {
        try (AnnotationConfigApplicationContext context = system.start()) {
            ComponentUpdate component = downloadedSystem(context);
            // Asking for 3.1 picks only the first patch, hence one pending file; a null date sets
            // no time to apply after.
            component.apply("3.1");
            component.confirm(null);
            assertEquals(1, new File(system.root, ".patcher/pending").list().length);
        }
        // Deleting only the plan leaves a pending patch with nothing to run it, which the next
        // start must cancel.
        new File(system.root, ".patcher/patcher.plan").delete();
        try (AnnotationConfigApplicationContext context = system.start()) {
            assertEquals(UpdateState.UPDATES_AVAILABLE, TestSystem.component(context, "plusworkflow").state());
            assertEquals(0, new File(system.root, ".patcher/pending").list().length);
        }
    }

    @Test
    void applyValidatesTheFirstPickedPatch() throws Exception {
        try (AnnotationConfigApplicationContext context = system.start()) {
            ComponentUpdate component = downloadedSystem(context);
            // No patch reaches 4.0.
            component.apply("4.0");
            assertEquals(UpdateState.ERROR, component.state());
        }
        // The 3.0 to 3.1 patch adds lib/b.txt, so an existing file there makes that patch not fit
        // the root.
        Files.writeString(new File(system.root, "lib/b.txt").toPath(), "already there");
        try (AnnotationConfigApplicationContext context = system.start()) {
            ComponentUpdate component = downloadedSystem(context);
            component.apply("3.1");
            // A failed validation does not block the flow: the state is VALIDATED_ERROR, and
            // confirm still postpones the update.
            assertEquals(UpdateState.VALIDATED_ERROR, component.state());
            assertFalse(((ValidationResult) component.getUpdates().getProperties().get("validationResult")).valid());
            component.confirm(null);
            assertEquals(UpdateState.POSTPONED_UPDATE, component.state());
        }
    }
}
