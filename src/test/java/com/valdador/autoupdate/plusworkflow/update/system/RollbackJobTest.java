/*
 * Checks how the system component finds and applies backups in .patcher/backups under the root.
 * Rollbacks.discover chains backups starting at the current version, and resolve gives the backups
 * needed to reach a chosen one. A rollback is not run at once: it is written as a patcher plan for
 * the next restart, and cancel removes that plan. Every test starts with the root at 3.2 and a mix
 * of matching, competing, unrelated and unreadable backups.
 */
package com.valdador.autoupdate.plusworkflow.update.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.autoupdate.patcher.Context;
import com.valdador.autoupdate.patcher.PatcherPlan;
import com.valdador.autoupdate.plusworkflow.TestSystem;
import com.valdador.autoupdate.plusworkflow.update.UpdateState;
import com.valdador.autoupdate.plusworkflow.update.engine.ComponentUpdate;
import com.valdador.pwfl.Host;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class RollbackJobTest {

    @TempDir
    File folder;

    private TestSystem system;
    private File backups;

    @BeforeEach
    void rootAtThreeTwoWithBackups() throws Exception {
        // Two backups lead from 3.2 to 3.1 with different times, and one leads from 3.1 to 3.0.
        // One starts at an unrelated 2.0, and one file is not a zip at all.
        system = new TestSystem(folder, "3.2");
        Files.writeString(new File(system.root, "app.txt").toPath(), "3.2");
        backups = new File(system.root, ".patcher/backups");
        backup("older.backup", "3.2", "3.1", 1_000_000L);
        backup("newer.backup", "3.2", "3.1", 2_000_000L);
        backup("second.backup", "3.1", "3.0", 1_000_000L);
        backup("other.backup", "2.0", "1.9", 3_000_000L);
        Files.writeString(new File(backups, "broken.backup").toPath(), "not a zip");
        // The server gets an empty proj/stable folder, so the configured project and channel exist
        // but offer no patches.
        new File(system.server, "proj/stable").mkdirs();
    }

    private void backup(String name, String from, String to, long applied) throws Exception {
        File file = new File(backups, name);
        TestSystem.archive(file, from, to, List.of(), List.of(), List.of("app.txt"));
        // Discovery picks between backups with the same versions by this time. newer.backup, at
        // 2,000,000 ms, therefore wins over older.backup at 1,000,000 ms.
        file.setLastModified(applied);
    }

    private ComponentUpdate checkedSystem(AnnotationConfigApplicationContext context) throws Exception {
        system.configure(context, "proj", "stable");
        ComponentUpdate component = TestSystem.component(context, "plusworkflow");
        component.check();
        return component;
    }

    private static List<String> names(List<Rollback> rollbacks) {
        return rollbacks.stream().map(Rollback::getFileName).collect(Collectors.toList());
    }

    @Test
    void discoverChainsTheNewestBackupsFromTheCurrentVersion() throws Exception {
        try (AnnotationConfigApplicationContext context = system.start()) {
            Rollbacks rollbacks = context.getBean(Rollbacks.class);
            // From 3.2 the chain is newer.backup to 3.1, then second.backup to 3.0. other.backup
            // starts at 2.0 and is never reached, and broken.backup does not appear.
            List<Rollback> chain = rollbacks.discover();
            assertEquals(List.of("newer.backup", "second.backup"), names(chain));
            // resolve returns the chain up to and including the chosen backup: one entry for the
            // first, two for the second.
            assertEquals(List.of("newer.backup"), names(rollbacks.resolve(chain.get(0))));
            assertEquals(List.of("newer.backup", "second.backup"), names(rollbacks.resolve(chain.get(1))));
            // older.backup has the same versions and applied time as the chain's first entry but
            // is not on the chain, so resolve throws IllegalStateException.
            Rollback older = Rollback.builder().from("3.2").to("3.1").fileName("older.backup").applied(chain.get(0).getApplied()).build();
            assertThrows(IllegalStateException.class, () -> rollbacks.resolve(older));
        }
        // With the backups folder gone, discover returns an empty list instead of failing.
        FileUtils.deleteDirectory(backups);
        try (AnnotationConfigApplicationContext context = system.start()) {
            assertTrue(context.getBean(Rollbacks.class).discover().isEmpty());
        }
        // A backup from 3.2 to 3.2 leads back to the current version. The timeout requires
        // discovery to stop after it instead of following it forever.
        backup("same.backup", "3.2", "3.2", 1_000_000L);
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            try (AnnotationConfigApplicationContext context = system.start()) {
                assertEquals(List.of("same.backup"), names(context.getBean(Rollbacks.class).discover()));
            }
        });
    }

    @Test
    void rollbackIsPostponedKeptAcrossARestartAndCancelled() throws Exception {
        Context patcher = new Context(system.root);
        try (AnnotationConfigApplicationContext context = system.start()) {
            ComponentUpdate component = checkedSystem(context);
            // Rolling back to second.backup needs both backups in order. The plan records them
            // with no patches and the current version 3.2, and patcher.jar is placed under
            // .patcher.
            Host.run(context, new String[] {"rollback", "plusworkflow", "second.backup"});
            assertEquals(UpdateState.POSTPONED_BACKUP, component.state());
            PatcherPlan plan = PatcherPlan.load(patcher).get();
            assertEquals(List.of("newer.backup", "second.backup"), plan.getRollbacks());
            assertTrue(plan.getPatches().isEmpty());
            assertEquals("3.2", plan.getVersion());
            assertTrue(new File(system.root, ".patcher/patcher.jar").isFile());
        }
        // After a restart the postponed rollback is still found. cancel deletes the plan and the
        // system returns to UP_TO_DATE.
        try (AnnotationConfigApplicationContext context = system.start()) {
            ComponentUpdate component = TestSystem.component(context, "plusworkflow");
            assertEquals(UpdateState.POSTPONED_BACKUP, component.state());
            component.cancel();
            assertFalse(PatcherPlan.load(patcher).isPresent());
            assertEquals(UpdateState.UP_TO_DATE, component.state());
        }
    }

    @Test
    void rollbackThatFailsValidationLeavesNoPlan() throws Exception {
        // Without app.txt, which every backup updates, the rollback fails validation. It ends in
        // ERROR and writes no plan.
        new File(system.root, "app.txt").delete();
        try (AnnotationConfigApplicationContext context = system.start()) {
            ComponentUpdate component = checkedSystem(context);
            Host.run(context, new String[] {"rollback", "plusworkflow", "newer.backup"});
            assertEquals(UpdateState.ERROR, component.state());
            assertFalse(PatcherPlan.load(new Context(system.root)).isPresent());
        }
    }
}
